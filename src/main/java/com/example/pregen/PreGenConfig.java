/*
 * Reads key=value settings into a fresh object on each load, falling back key by key to the field
 * defaults, and rewrites single keys for commands. It also sizes batches against the heap:
 * batchBytes prices a batch's padded chunk grid, fitBatchToHeap shrinks a requested side until
 * that price fits, and overlapFits checks room for two batches at once.
 */
package com.example.pregen;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The settings in config/ultrafastpregen.conf, one key=value a line. A missing file gives the
 * defaults, and a value that does not read keeps its key's default.
 */
public final class PreGenConfig {
    static final String FILE_NAME = "ultrafastpregen.conf";

    /** Heap a batch needs per chunk of its grid, the chunk and the work on it together. */
    private static final long BYTES_PER_GRID_CHUNK = 192L * 1024;
    /** Chunks a grid reaches past a batch's side on each side: the ring and InMemoryChunkGrid.PADDING (9). */
    private static final int GRID_MARGIN_CHUNKS = 10;

    public enum Depth {
        FULL, FEATURES, TERRAIN
    }

    public enum TerrainPipeline {
        AUTO, VANILLA, FUSED
    }

    int batchSizeBlocks = 1024;
    int threads = Runtime.getRuntime().availableProcessors();
    boolean threadsFromCpuCount = true;
    boolean alwaysParallelFeatures = false;
    boolean skipExistingChunks = true;
    boolean resumeAfterRestart = true;
    Depth depth = Depth.FULL;
    TerrainPipeline terrainPipeline = TerrainPipeline.AUTO;
    boolean parallelSteps = true;
    boolean releaseMemoryEachBatch = false;

    static PreGenConfig load() {
        PreGenConfig config = new PreGenConfig();
        Path file = PreGenMod.configDirectory.resolve(FILE_NAME);
        // A missing file is not an error, and the field defaults stand.
        if (!Files.isRegularFile(file)) {
            return config;
        }
        Map<String, String> values = new HashMap<>();
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                int equals = line.indexOf('=');
                // A line starting with '=' or '#' is skipped. Keys keep their case while values
                // are lowercased, and a repeated key keeps its last value.
                if (equals > 0 && !line.startsWith("#")) {
                    values.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim().toLowerCase(Locale.ROOT));
                }
            }
        } catch (IOException failure) {
            PreGenMod.LOGGER.warn("[PreGen] Could not read {}; using the defaults", file, failure);
            return config;
        }
        // A batch_size outside 512 to 10000 keeps 1024.
        config.batchSizeBlocks = number(values.get("batch_size"), 512, 10000, config.batchSizeBlocks);
        // "max", like any value that does not read, keeps the processor count.
        int threads = number(values.get("threads"), 1, 128, 0);
        // Zero is the no-value result, so only an explicit 1 to 128 replaces the processor count
        // and marks it as set by hand.
        if (threads > 0) {
            config.threads = threads;
            config.threadsFromCpuCount = false;
        }
        // The first word means true and the second false, while anything else or a missing key
        // keeps the default, so parallel_features=sometimes leaves it false.
        config.alwaysParallelFeatures = choice(values.get("parallel_features"), "always", "auto", config.alwaysParallelFeatures);
        config.skipExistingChunks = choice(values.get("skip_existing_chunks"), "true", "false", config.skipExistingChunks);
        config.resumeAfterRestart = choice(values.get("resume_after_restart"), "true", "false", config.resumeAfterRestart);
        config.parallelSteps = choice(values.get("parallel_steps"), "true", "false", config.parallelSteps);
        config.releaseMemoryEachBatch = choice(values.get("release_memory_each_batch"), "true", "false", config.releaseMemoryEachBatch);
        config.depth = named(Depth.class, values.get("depth"), config.depth);
        config.terrainPipeline = named(TerrainPipeline.class, values.get("terrain_pipeline"), config.terrainPipeline);
        return config;
    }

    /** Writes one key into the file in {@code directory}, keeping its other lines. */
    static void set(Path directory, String key, String value) throws IOException {
        Path file = directory.resolve(FILE_NAME);
        List<String> lines = new ArrayList<>();
        if (Files.isRegularFile(file)) {
            lines.addAll(Files.readAllLines(file, StandardCharsets.UTF_8));
        }
        // Drops every line with this exact key, so duplicates collapse. A "#key=" line stays
        // because its trimmed key differs, and the new line goes at the end.
        lines.removeIf(line -> line.indexOf('=') > 0 && line.substring(0, line.indexOf('=')).trim().equals(key));
        lines.add(key + "=" + value);
        Files.createDirectories(directory);
        Files.write(file, lines, StandardCharsets.UTF_8);
    }

    private static int number(String text, int min, int max, int otherwise) {
        try {
            // A missing key passes null, which parseInt rejects with NumberFormatException, so it
            // falls back too.
            int value = Integer.parseInt(text);
            return value >= min && value <= max ? value : otherwise;
        } catch (NumberFormatException unreadable) {
            return otherwise;
        }
    }

    private static boolean choice(String text, String yes, String no, boolean otherwise) {
        return yes.equals(text) || (!no.equals(text) && otherwise);
    }

    private static <E extends Enum<E>> E named(Class<E> type, String text, E otherwise) {
        for (E constant : type.getEnumConstants()) {
            // Compares against the lowercased constant name, which matches because load lowercased
            // the value, so "Fused" becomes fused and picks FUSED.
            if (constant.name().toLowerCase(Locale.ROOT).equals(text)) {
                return constant;
            }
        }
        return otherwise;
    }

    /** The heap the JVM can still use: its maximum minus what is in use. */
    static long freeHeapBytes() {
        Runtime runtime = Runtime.getRuntime();
        return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
    }

    /** The heap one batch of this side needs. */
    static long batchBytes(int batchBlocks) {
        // Rounds the side up to whole chunks and adds the margin on both sides. For 1024 blocks
        // that is 64 + 20 = 84 chunks, and 84 × 84 × 196608 = 1,387,266,048 bytes.
        long side = ((batchBlocks + 15) >> 4) + 2L * GRID_MARGIN_CHUNKS;
        return side * side * BYTES_PER_GRID_CHUNK;
    }

    /** The largest batch up to {@code wanted} whose grid fits in {@code free}; at least one chunk. */
    static int fitBatchToHeap(int wanted, long free) {
        int chunks = (wanted + 15) >> 4;
        // Steps down one chunk at a time and stops at one chunk, which is returned even when it
        // still does not fit.
        while (chunks > 1 && batchBytes(chunks << 4) > free) {
            chunks--;
        }
        // The min keeps a side that is not a chunk multiple from rounding up: wanted 1000 gives 63
        // chunks, which is 1008 blocks, so the result is 1000.
        return Math.min(wanted, chunks << 4);
    }

    /** Whether two batches of this side fit in {@code free} at once. */
    static boolean overlapFits(int batch, long free) {
        return 2 * batchBytes(batch) <= free;
    }
}
