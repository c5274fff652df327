/*
 * Drives the /pregen commands through a HostConsole rooted in the temp directory, then reads the
 * region files and the save record it left behind. The expected text given to host.run is a
 * regular expression, so dots, brackets and pipes are escaped. Each try-with-resources closes the
 * host before the files are read. Expected chunk ranges follow from the block area: a square of
 * side 2r centered on (cx, cz) spans blocks cx-r..cx+r-1, and a chunk index is the block
 * coordinate >> 4.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import net.minecraft.class_2487;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /pregen commands that choose the next run, each followed through to the region files it writes. */
class PregenCommandsTest {
    static final String FULL = "minecraft:full";

    @TempDir
    Path dir;

    /**
     * Checks that every chunk of the inclusive rectangle has status FULL, naming the failing chunk
     * in the message.
     */
    static void assertFull(Path region, int minX, int minZ, int maxX, int maxZ) throws IOException {
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) assertEquals(FULL, HostConsole.status(region, x, z), "chunk " + x + ", " + z);
        }
    }

    @Test
    void startAfterRadiusWritesTheSquareAndRecordsTheRun() throws Exception {
        try (HostConsole host = new HostConsole(dir)) {
            // No size has been chosen yet, so start is refused before anything runs.
            host.run("pregen start", "Choose the size first with /pregen radius <blocks>");
            // 0 is below the accepted range of 1..50000 blocks.
            host.run("pregen radius 0", "Integer must be between 1 and 50000, found 0");
            host.run("pregen radius 40", "Next /pregen start generates 80 blocks x 80 blocks\\.$");
            // Radius 40 covers blocks -40..39, which are chunks -3..2, so 6 x 6 = 36 chunks.
            host.run("pregen start", "Pre-generation finished: 36 of 36 chunks");
        }
        Path region = dir.resolve("world/region");
        assertFull(region, -3, -3, 2, 2);
        // Chunk 3 is one past the area's last chunk, 2.
        assertNotEquals(FULL, HostConsole.status(region, 3, 0));
        // The seed passed here must match the world's, or the record's progress would be ignored.
        PreGenSaveFile saved = PreGenSaveFile.load(dir.resolve("world/data/ultrafastpregen.dat"), 8675309L);
        assertTrue(saved.lastCompleted());
        assertEquals(80, saved.lastSizeBlocks());
        // Both corner chunks of the area are recorded as done.
        assertTrue(saved.isDone(-3, -3) && saved.isDone(2, 2));
    }

    @Test
    void shapeCircleLeavesTheCornersOut() throws Exception {
        try (HostConsole host = new HostConsole(dir)) {
            host.run("pregen shape circle", "Next /pregen start generates a circle\\.$");
            host.run("pregen radius 40", "generates a circle of radius 40 blocks");
            // The \1 backreference matches only when the finished count equals the total, whatever
            // that total is for a circle.
            host.run("pregen start", "Pre-generation finished: (\\d+) of \\1 chunks");
        }
        Path region = dir.resolve("world/region");
        // The four chunks around the center, blocks -16..15, lie inside the radius.
        assertFull(region, -1, -1, 0, 0);
        // Corner chunks (-3, -3) and (2, 2) lie beyond the 40-block radius, so the circle leaves
        // them out.
        for (int corner : new int[] {-3, 2}) assertNotEquals(FULL, HostConsole.status(region, corner, corner));
    }

    @Test
    void worldborderTakesTheBordersSquare() throws Exception {
        try (HostConsole host = new HostConsole(dir)) {
            host.run("worldborder center 1024 2048", "Set the center of the world border");
            host.run("worldborder set 64", "Set the world border");
            // A 64-block side around (1024, 2048) gives blocks 992..1055 and 2016..2079.
            host.run("pregen worldborder", "From the world border: center \\[1024, 2048\\], 64 blocks x 64 blocks\\.");
            host.run("pregen start", "Pre-generation finished: 16 of 16 chunks");
        }
        // Blocks 992..1055 are chunks 62..65 and blocks 2016..2079 are chunks 126..129, giving 16
        // chunks.
        assertFull(dir.resolve("world/region"), 62, 126, 65, 129);
    }

    @Test
    void spawnCentersTheAreaOnTheWorldSpawn() throws Exception {
        try (HostConsole host = new HostConsole(dir)) {
            host.run("setworldspawn 512 70 -320", "Set the world spawn point");
            host.run("pregen radius 16", "generates 32 blocks x 32 blocks");
            // The spawn's y is dropped; only x and z center the area.
            host.run("pregen spawn", "centered on the world spawn \\[512, -320\\]\\.");
            host.run("pregen start", "Pre-generation finished: 4 of 4 chunks");
        }
        // Blocks 496..527 and -336..-305 are chunks 31..32 and -21..-20.
        assertFull(dir.resolve("world/region"), 31, -21, 32, -20);
    }

    @Test
    void worldChoosesTheDimension() throws Exception {
        try (HostConsole host = new HostConsole(dir)) {
            // An unknown id is refused, and the dimension stays the overworld.
            host.run("pregen world minecraft:nowhere", "Unknown dimension: minecraft:nowhere");
            host.run("pregen world minecraft:the_nether", "Next /pregen start generates in minecraft:the_nether\\.");
            host.run("pregen radius 16", "generates 32 blocks x 32 blocks");
            host.run("pregen start", "Pre-generation finished: 4 of 4 chunks");
        }
        // The nether's chunks go to DIM-1/region and its record to DIM-1/data, and no overworld
        // record is made.
        assertFull(dir.resolve("world/DIM-1/region"), -1, -1, 0, 0);
        assertTrue(Files.exists(dir.resolve("world/DIM-1/data/ultrafastpregen.dat")));
        assertFalse(Files.exists(dir.resolve("world/data/ultrafastpregen.dat")));
    }

    @Test
    void centerMovesTheAreaWithinTheWorldLimit() throws Exception {
        try (HostConsole host = new HostConsole(dir)) {
            host.run("pregen radius 16", "generates 32 blocks x 32 blocks");
            // Setting the center is accepted; the limit is checked only at start.
            host.run("pregen center 29999990 0", "centered on block \\[29999990, 0\\]");
            // 29999990 + 16 passes the limit of 29999984, so nothing runs.
            host.run("pregen start", "32 blocks x 32 blocks centered on \\[29999990, 0\\] reaches past the world limit of ±29999984\\.");
            host.run("pregen center 320 -160", "Next /pregen start is centered on block \\[320, -160\\]\\.");
            host.run("pregen start", "Pre-generation finished: 4 of 4 chunks");
        }
        // Blocks 304..335 and -176..-145 are chunks 19..20 and -11..-10.
        assertFull(dir.resolve("world/region"), 19, -11, 20, -10);
        // Away from the spawn, chunk 18, -12 is in the ring, left unlit but a light source of the area: its top section is open sky.
        byte[] sky = new byte[2048];
        // A 2048-byte array with every byte -1, which the section's SkyLight bytes must equal
        // exactly.
        Arrays.fill(sky, (byte) -1);
        assertTrue(HostConsole.chunk(dir.resolve("world/region"), 18, -12).method_10554("sections", 10).stream()
                .anyMatch(section -> ((class_2487) section).method_10571("Y") == 19
                        && Arrays.equals(sky, ((class_2487) section).method_10547("SkyLight"))));
    }

    @Test
    void partTogglesAndUfpOffRefusesStart() throws Exception {
        try (HostConsole host = new HostConsole(dir)) {
            // A second off reports that nothing changed.
            host.run("pregen ufp off", "ufp is now off\\.");
            host.run("pregen ufp off", "ufp is already off\\.");
            // Even with a size argument, start is refused while ufp is off.
            host.run("pregen start 1", "Ultra Fast Pregen is off\\. Turn it on with /pregen ufp on\\.");
            host.run("pregen link off", "link is now off\\.");
            host.run("pregen manager off", "manager is now off\\.");
            host.run("pregen manager on", "manager is now on\\.");
            // The bare part name lists every part's current state.
            host.run("pregen ufp", "Parts: ufp off, link off, manager on \\(change with /pregen <part> on\\|off\\)");
        }
    }

    @Test
    void setSavesEachKeyInTheConfigFile() throws Exception {
        List<String> settings = List.of("batch_size=2048", "threads=3", "parallel_features=always",
                "skip_existing_chunks=false", "resume_after_restart=false", "depth=terrain");
        try (HostConsole host = new HostConsole(dir)) {
            for (String setting : settings) {
                // replace turns "key=value" into the "key value" command form, and each reply
                // echoes the key=value form.
                host.run("pregen set " + setting.replace('=', ' '), setting + " saved in config/ultrafastpregen.conf \\(used from the next");
            }
            // With no key, set lists every setting separated by " | ".
            host.run("pregen set", "batch_size=2048 \\| threads=3 \\| parallel_features=always \\| skip_existing_chunks=false"
                    + " \\| resume_after_restart=false \\| depth=terrain ");
        }
        // The file holds one key=value line per setting, in the order they were set.
        assertEquals(settings, Files.readAllLines(dir.resolve("config/ultrafastpregen.conf")));
    }
}
