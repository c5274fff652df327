/*
 * Drives the example mod's console commands against one shared server process and checks the
 * output lines. Because the server is shared, each test undoes the settings it changes and leaves
 * no run going. Every line that HostConsole.await reads is kept in console.seen. mark() and line()
 * therefore let a test match a line that arrived while it was waiting for another. The listener
 * test runs last because it closes the server.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.class_2507;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The API's jobs through the example mod's console command, in one server; each test leaves no run going. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ApiExampleTest {
    @TempDir
    static Path dir;
    static HostConsole console;
    int mark;

    @BeforeAll
    static void start() throws IOException {
        // Seed 4242 is fixed so the facts test can look for it; the example mod is loaded through
        // host.mods.
        console = new HostConsole(dir, "host.mods=example/fabric.mod.json", "host.seed=4242");
        // Stored chunks at chunks 65..69 of the end (fully generated) and the nether (terrain only).
        console.run("example start square 1080 1080 40 minecraft:the_end", "Started\\.");
        console.await("Run finished: .*the_end: COMPLETED");
        // Depth terrain makes the nether run store chunks that are not fully generated. The later
        // read and write tests rely on that contrast.
        console.run("pregen set depth terrain", "depth=terrain saved");
        console.run("pregen world minecraft:the_nether", "generates in");
        console.run("pregen radius 40", "generates");
        console.run("pregen center 1080 1080", "centered on");
        // Sent without awaiting a reply; the next line waits for the run to finish instead.
        console.send("pregen start");
        console.await("Run finished: .*the_nether: COMPLETED");
        // Restores full depth so later runs store fully generated chunks.
        console.run("pregen set depth full", "depth=full saved");
    }

    @AfterAll
    static void stop() throws InterruptedException {
        console.close();
    }

    @BeforeEach
    void mark() {
        // await moves every line it reads into seen, so recording the size here lets line() skip
        // output from earlier tests.
        mark = console.seen.size();
    }

    /** The first line since the test began that matches, awaited if it has not come yet. */
    String line(String regex) {
        Pattern pattern = Pattern.compile(regex);
        // Looks first at lines already consumed since the mark. run() may have read past this line
        // while waiting for its own pattern.
        for (String seen : console.seen.subList(mark, console.seen.size())) {
            if (pattern.matcher(seen).find()) return seen;
        }
        return console.await(regex);
    }

    /** How many chunks of the square of radius r around chunk (x, z) the region files in a folder hold fully generated. */
    static int full(Path regions, int x, int z, int r) throws IOException {
        int count = 0;
        // Walks the (2r + 1) squared chunks, for example 25 for r = 2.
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) if ("minecraft:full".equals(HostConsole.status(regions, x + dx, z + dz))) count++;
        }
        return count;
    }

    @Test
    void squareStartTakesItsCentreBatchAndKeep() {
        // Turned off so that only the request's keep flag can explain the kept chunks.
        console.run("pregen set skip_existing_chunks false", "skip_existing_chunks=false saved");
        // Chunks -2..1 around the centre: the 3x3 full spawn chunks are kept, the held proto ring's 7 generated.
        console.run("example start square 0 0 24 600 keep", "Started\\. SQUARE radius 24 at \\[0, 0\\] in minecraft:overworld: RUNNING");
        // Radius 24 at block 0 covers blocks -24..23, which are chunks -2..1, so 16 chunks: 9 kept
        // and 7 generated.
        line("Run finished: SQUARE radius 24 at \\[0, 0\\] in minecraft:overworld: COMPLETED, 16 of 16 chunks \\(9 kept\\)");
        // Restored for later tests, which expect existing chunks to be skipped.
        console.run("pregen set skip_existing_chunks true", "skip_existing_chunks=true saved");
        line("centered on \\[0, 0\\] \\| Batch: 600 x 600 blocks .*\\| Existing chunks: kept");
    }

    @Test
    void runningCircleRefusesASecondStartAndStops() {
        // Far from spawn with a batch of 32, so the run is still going when the refused second
        // start is sent.
        String started = console.run("example start circle 20000 0 2000 32", "Started\\. CIRCLE radius 2000 at \\[20000, 0\\]");
        Matcher total = Pattern.compile("of (\\d+) chunks").matcher(started);
        assertTrue(total.find());
        // 2000 blocks is 125 chunks, so a circle holds about pi times 125 squared, about 49087
        // chunks. The tolerance of 500 separates it clearly from the 62500 of a 250 by 250 square.
        assertEquals(Math.PI * 125 * 125, Integer.parseInt(total.group(1)), 500); // a square would be 62500
        console.run("example start square 0 0 16", "A pre-generation task is already currently running!");
        console.run("example running", "A run is going\\.");
        console.run("example status", "CIRCLE radius 2000 at \\[20000, 0\\] in minecraft:overworld: RUNNING");
        console.run("example stop", "The run stops after its current batch\\.");
        line("Run finished: CIRCLE radius 2000 .*: STOPPED");
        console.run("example running", "No run is going\\.");
        console.run("example status", "CIRCLE radius 2000 at \\[20000, 0\\] in minecraft:overworld: STOPPED");
    }

    @Test
    void startInAnUnknownDimensionIsRefused() {
        // The refused start must not leave a run behind.
        console.run("example start square 0 0 16 minecraft:nowhere", "Dimension minecraft:nowhere is not loaded\\.");
        console.run("example running", "No run is going\\.");
    }

    @Test
    void resumeFinishesTheStoppedRun() {
        // Stopped right after starting, so part of the area is left for the resume to finish.
        console.run("example start square 2000 2000 96 32 minecraft:the_end", "Started\\.");
        console.run("example stop", "The run stops after its current batch\\.");
        line("Run finished: SQUARE radius 96 at \\[2000, 2000\\] in minecraft:the_end: STOPPED");
        console.run("example resume minecraft:the_end", "Started\\. SQUARE radius 96 at \\[2000, 2000\\] in minecraft:the_end: RUNNING");
        // Radius 96 at block 2000 covers blocks 1904..2095, which are chunks 119..130, so 12 by 12
        // = 144 chunks.
        line("Run finished: SQUARE radius 96 at \\[2000, 2000\\] in minecraft:the_end: COMPLETED, 144 of 144 chunks");
    }

    @Test
    void declarationsLeaveAPlainGeneratorOnMinecraftsSteps() {
        console.run("example mixin com.example.SafeMixin", "Declared com\\.example\\.SafeMixin safe");
        console.run("example vanilla its own noise", "Asked for Minecraft's own terrain path");
        console.run("example start square -500 -500 16 minecraft:the_end", "Started\\.");
        // The host's generator is not noise-based, so the run reports Minecraft's own steps
        // whatever the declarations asked.
        line("Terrain: Minecraft's steps \\(generator host\\.server\\.HostGenerator is not noise-based\\)");
        line("Run finished: SQUARE radius 16 at \\[-500, -500\\]");
    }

    @Test
    void versions() {
        // Anchored at both ends so extra text on the line fails the match.
        console.run("example apiversion", "^API version 2$");
        console.run("example modversion", "^Mod version 1\\.0\\.0$");
    }

    @Test
    void foldersAndDimensions() {
        Path world = dir.resolve("world").toAbsolutePath();
        // The pattern only waits for a reply starting with "/"; the assert compares the whole
        // path.
        assertEquals(world.toString(), console.run("example folder world", "^/"));
        assertEquals(world.resolve("DIM-1").toString(), console.run("example folder minecraft:the_nether", "^/"));
        // A dimension that is not loaded still gets a path, under dimensions/namespace/path.
        assertEquals(world.resolve("dimensions/pregenexample/copy").toString(),
                console.run("example folder minecraft:overworld pregenexample:copy", "^/"));
        console.run("example dimensions", "^minecraft:overworld, minecraft:the_nether, minecraft:the_end$");
        // The folder holding world/ and config/.
        assertEquals(dir.toAbsolutePath().toString(), console.run("example folder server", "^/"));
    }

    @Test
    void factsLeaveOutSeparateWorlds() {
        console.run("example open minecraft:overworld pregenexample:facts", "Opened pregenexample:facts");
        String facts = console.run("example facts", "ServerFacts\\[");
        console.run("example close pregenexample:facts", "Closed");
        assertTrue(facts.contains("seed=4242,"), facts);
        assertTrue(facts.contains("pregenexample=1.0.0") && facts.contains("ultrafastpregen=1.0.0"), facts);
        // SHA-256 hashes print as 64 hex digits. Facts list the dimensions in sorted order, unlike
        // the dimensions command.
        Matcher dimension = Pattern.compile("([a-z_]+:[a-z_]+)=DimensionFacts\\[generatorHash=\\p{XDigit}{64}, probeHash=\\p{XDigit}{64}]").matcher(facts);
        List<String> ids = new ArrayList<>();
        while (dimension.find()) ids.add(dimension.group(1));
        assertEquals(List.of("minecraft:overworld", "minecraft:the_end", "minecraft:the_nether"), ids);
    }

    @Test
    void readKeepsStoredChunksAndTellsFullFromPartGenerated() {
        // Radius 2 around chunk 67 is chunks 65..69, the end's 25 fully generated chunks from
        // start().
        console.run("example read minecraft:the_end 67 67 2", "^Stored 25 of 25 chunks, 25 fully generated, [1-9]\\d* bytes$");
        // The nether chunks were stored at depth terrain, so none counts as fully generated.
        console.run("example read minecraft:the_nether 67 67 2", "^Stored 25 of 25 chunks, 0 fully generated");
        // Chunks 299..301 were never generated, so nothing is read and the size is 0.
        console.run("example read minecraft:the_end 300 300 1", "^Stored 0 of 9 chunks, 0 fully generated, 0 bytes$");
    }

    @Test
    void heldChunksAreTheSpawnChunksAndTheirRing() {
        // Radius 3 asks about 49 chunks; only the 5 by 5 around spawn are held.
        console.run("example held minecraft:overworld 0 0 3", "^Held 25 of 49 chunks$");
    }

    @Test
    void entityStoreWriteLandsUnderEntitiesAndReadsBackTheSame() throws IOException {
        // Region chunks are written into the entities store, which holds nothing there yet, so all
        // 9 are written.
        console.run("example write minecraft:the_end minecraft:the_end 67 67 1 absent entities", "^Wrote 9 ");
        Path end = dir.resolve("world/DIM1");
        ByteArrayOutputStream chunks = new ByteArrayOutputStream(), entities = new ByteArrayOutputStream();
        // Both stored chunks are serialised with method_10628 and compared as bytes, so any
        // difference in the copy fails the test.
        class_2507.method_10628(HostConsole.chunk(end.resolve("region"), 67, 67), new DataOutputStream(chunks));
        class_2507.method_10628(HostConsole.chunk(end.resolve("entities"), 67, 67), new DataOutputStream(entities));
        assertArrayEquals(chunks.toByteArray(), entities.toByteArray());
    }

    @Test
    void separateWorldOpensOnceAndIsSavedOnClose() throws IOException {
        console.run("example open minecraft:overworld pregenexample:copy", "Opened pregenexample:copy");
        // A second open with the same id is refused rather than opening the world twice.
        console.run("example open minecraft:overworld pregenexample:copy", "The world pregenexample:copy is open\\.");
        console.run("example dimensions", "minecraft:the_end, pregenexample:copy$");
        // The new world has nothing stored, so all 25 are written with none replaced or kept.
        console.run("example write minecraft:the_end pregenexample:copy 67 67 2 absent", "^Wrote 25 of 25 chunks read \\(0 replaced, 0 kept\\)");
        console.run("example close pregenexample:copy", "Closed pregenexample:copy");
        console.run("example dimensions", "^minecraft:overworld, minecraft:the_nether, minecraft:the_end$");
        // Reads the region files after close, which shows that close saved the chunks.
        assertEquals(25, full(dir.resolve("world/dimensions/pregenexample/copy/region"), 67, 67, 2));
    }

    @Test
    void absentRuleKeepsStoredChunks() {
        console.run("example open minecraft:the_end pregenexample:absent", "Opened");
        // Seeds chunks 66..68 with the nether's terrain-only chunks.
        console.run("example write minecraft:the_nether pregenexample:absent 67 67 1 absent", "^Wrote 9 ");
        // The 9 stored chunks are kept under ABSENT, even though they are only partly generated.
        console.run("example write minecraft:the_end pregenexample:absent 67 67 2 absent", "^Wrote 16 of 25 chunks read \\(0 replaced, 9 kept\\)");
        // The 9 kept nether chunks are the ones that are not fully generated: 25 - 9 = 16.
        console.run("example read pregenexample:absent 67 67 2", "^Stored 25 of 25 chunks, 16 fully generated");
        console.run("example close pregenexample:absent", "Closed");
    }

    @Test
    void partGeneratedRuleReplacesOnlyPartGeneratedChunks() {
        console.run("example open minecraft:the_end pregenexample:partial", "Opened");
        console.run("example write minecraft:the_nether pregenexample:partial 67 67 1 absent", "^Wrote 9 ");
        // Seeds one fully generated end chunk at 69, 69 beside the 9 partial nether chunks.
        console.run("example write minecraft:the_end pregenexample:partial 69 69 0 absent", "^Wrote 1 ");
        // 24 written = 15 absent + 9 partial replaced; the fully generated chunk at 69, 69 is
        // kept.
        console.run("example write minecraft:the_end pregenexample:partial 67 67 2 absent_or_part_generated",
                "^Wrote 24 of 25 chunks read \\(9 replaced, 1 kept\\)");
        console.run("example read pregenexample:partial 67 67 2", "^Stored 25 of 25 chunks, 25 fully generated");
        console.run("example close pregenexample:partial", "Closed");
    }

    @Test
    void unchangedRuleReplacesOnlyChunksStillAsTheirBase() {
        console.run("example open minecraft:the_end pregenexample:unchanged", "Opened");
        console.run("example write minecraft:the_end pregenexample:unchanged 67 67 1 absent", "^Wrote 9 ");
        // The 9 stored end chunks do not match the nether chunks' base hash, so they are kept and
        // only the 16 absent chunks are written.
        console.run("example write minecraft:the_nether pregenexample:unchanged 67 67 2 absent_or_unchanged",
                "^Wrote 16 of 25 chunks read \\(0 replaced, 9 kept\\)");
        // The stored 3 by 3 still equals the end chunks' base, so those 9 would be replaced. The
        // 16 nether chunks differ and are kept. Dry run reports this without writing, so the next
        // call sees the same state.
        console.run("example write minecraft:the_end pregenexample:unchanged 67 67 2 absent_or_unchanged dry",
                "^Would write 9 .*of 25 chunks read \\(9 replaced, 16 kept\\)");
        console.run("example write minecraft:the_end pregenexample:unchanged 67 67 2 absent_or_unchanged",
                "^Wrote 9 .*of 25 chunks read \\(9 replaced, 16 kept\\)");
        console.run("example close pregenexample:unchanged", "Closed");
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void listenerHearsEveryEventAndSavedChunksLandInTheRegionFile() throws Exception {
        // Radius 24 at block (-3000, 3000) covers blocks -3024..-2977 and 2976..3023, which are
        // chunks -189..-187 and 186..188, so 9 chunks.
        console.run("example start square -3000 3000 24", "Started\\."); // chunks -189..-187 x 186..188
        line("pregenexample - Run finished: SQUARE radius 24 at \\[-3000, 3000\\] in minecraft:overworld: COMPLETED, 9 of 9");
        // The finish line was awaited first. The earlier started, progress and saved lines are
        // already in seen, and line() finds them there.
        line("pregenexample - Run started: SQUARE radius 24 at \\[-3000, 3000\\] in minecraft:overworld: RUNNING");
        line("pregenexample - Progress: SQUARE radius 24 at \\[-3000, 3000\\]");
        line("pregenexample - Saved 9 chunks in minecraft:overworld");
        // The 3 by 3 around chunk (-188, 187) is the whole area of the run.
        assertEquals(9, full(dir.resolve("world/region"), -188, 187, 1));
        // A removed listener hears no run; added again, it hears the server stop.
        int removed = console.seen.size();
        console.run("example unlisten", "^Removed the listener\\.$");
        console.run("example start square -3000 3000 24", "Started\\.");
        // The mod's own log line marks the end, because the removed listener prints nothing.
        console.await("\\[PreGen\\] Pre-generation finished");
        assertTrue(console.seen.subList(removed, console.seen.size()).stream().noneMatch(seen -> seen.contains("pregenexample - Run started")));
        console.run("example listen", "^Added the listener\\.$");
        // Closing stdin ends the server; lines printed while it stops stay queued, so await still
        // finds them afterwards.
        console.close();
        console.await("pregenexample - Server stopping");
        // The server-started event came long before, so it is searched in every line seen since
        // launch.
        assertTrue(console.seen.stream().anyMatch(seen -> seen.contains("pregenexample - Server started")));
    }
}
