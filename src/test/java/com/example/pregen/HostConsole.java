/*
 * Launches the host server, host.Main, in a separate JVM and talks to it through stdin and merged
 * stdout. A daemon thread queues every output line. await drains that queue into seen until a line
 * matches, so seen keeps the whole history for later searches. The static helpers read chunks
 * straight from region files. Each file starts with a 4096-byte location table, and a chunk is
 * found by its sector offset and read as a length-prefixed, compressed frame.
 */
package com.example.pregen;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;
import net.minecraft.class_2487;
import net.minecraft.class_2507;

/** The host stand-in's server in its own process, driven through its console as a user would. */
final class HostConsole implements AutoCloseable {
    private final Process process;
    private final PrintWriter in;
    /**
     * Filled only by the reader thread and drained only by await.
     */
    private final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
    /**
     * Every line await has consumed, matching or not, in arrival order.
     */
    final List<String> seen = new ArrayList<>();

    HostConsole(Path dir, String... properties) throws IOException {
        // The class path is this build's classes plus the dependency list kept in
        // target/classpath.txt.
        String cp = "target/classes" + java.io.File.pathSeparator + Files.readString(Path.of("target/classpath.txt")).trim();
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dhost.dir=" + dir));
        for (String property : properties) command.add("-D" + property);
        command.addAll(List.of("-cp", cp, "host.Main"));
        // Stderr is merged so exceptions from the server also reach await and its failure message.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        in = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
        // Reading on a daemon thread keeps the process from blocking on a full pipe. It also lets
        // the test JVM exit even if the server never ends.
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = out.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        // Commands are only accepted once the server reports it has finished starting.
        await("Done!");
    }

    void send(String line) {
        in.println(line);
    }

    /** The next output line that contains a match of the pattern; fails after 120 s. */
    String await(String regex) {
        Pattern pattern = Pattern.compile(regex);
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(120);
        try {
            while (System.nanoTime() < end) {
                // Polls in 100 ms steps so the 120 s deadline is checked even while the server is
                // silent.
                String line = lines.poll(100, TimeUnit.MILLISECONDS);
                if (line == null) continue;
                seen.add(line);
                if (pattern.matcher(line).find()) return line;
            }
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set and falls through to the failure with everything seen
            // so far.
            Thread.currentThread().interrupt();
        }
        throw new AssertionError("No line matching " + regex + " in:\n" + String.join("\n", seen));
    }

    /** Sends a command and returns the first line matching the pattern. */
    String run(String command, String regex) {
        send(command);
        return await(regex);
    }

    @Override
    public void close() throws InterruptedException {
        // Closing stdin ends the console input, and the server shuts down on that. A process still
        // alive after 60 s is killed.
        in.close();
        if (!process.waitFor(60, TimeUnit.SECONDS)) process.destroyForcibly();
    }

    /** A chunk's entry in its region file's location table (table 0) or timestamps (table 4096); 0 when absent. */
    static int header(Path region, int x, int z, int table) throws IOException {
        Path file = region.resolve("r." + (x >> 5) + "." + (z >> 5) + ".mca");
        // Region r.(x >> 5).(z >> 5) holds 32 by 32 chunks, and each entry is 4 bytes at (x & 31)
        // + 32 * (z & 31). Chunk -188 lies in region -6 at local 4. A missing file counts as
        // absent.
        return Files.exists(file) ? ByteBuffer.wrap(Files.readAllBytes(file)).getInt(table + 4 * ((x & 31) + (z & 31) * 32)) : 0;
    }

    /** The status a chunk is stored with (e.g. "minecraft:full"); null when absent. */
    static String status(Path region, int x, int z) throws IOException {
        class_2487 chunk = chunk(region, x, z);
        return chunk == null ? null : chunk.method_10558("Status");
    }

    /** A chunk as stored, read from its zlib frame; null when absent. */
    static class_2487 chunk(Path region, int x, int z) throws IOException {
        int entry = header(region, x, z, 0);
        if (entry == 0) return null;
        byte[] bytes = Files.readAllBytes(region.resolve("r." + (x >> 5) + "." + (z >> 5) + ".mca"));
        // The top 24 bits of the entry are the frame's offset in 4096-byte sectors.
        int at = (entry >>> 8) * 4096;
        // The byte after the 4-byte length is the compression type. Only 2, zlib, is read, and any
        // other type fails the test.
        if (bytes[at + 4] != 2) throw new AssertionError("Compression " + bytes[at + 4] + " of chunk " + x + ", " + z);
        try (DataInputStream in = new DataInputStream(new InflaterInputStream(
                new ByteArrayInputStream(bytes, at + 5, ByteBuffer.wrap(bytes).getInt(at) - 1)))) {
            return class_2507.method_10627(in);
        }
    }
}
