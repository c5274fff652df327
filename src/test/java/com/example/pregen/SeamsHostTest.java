/*
 * Host runs checking that a feature crossing the border between two runs, or between tiles of one
 * run, ends up whole in the saved region files. Both tests pick the world seed through
 * HostConsole's extra argument. Each then checks a ball of blocks around a known point with
 * assertBoulder.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;
import net.minecraft.class_2246;
import net.minecraft.class_2806;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs on the host: a feature across the border of two adjacent runs. */
class SeamsHostTest {
    @TempDir
    Path dir;

    @Test
    void aBoulderOfOneRunsRingIsWholeInTheChunkTheNextRunGenerates() throws Exception {
        // The first run covers chunks -3..2. The second, at (80, 0), covers blocks 40..119, which
        // are chunks 2..7.
        try (HostConsole host = new HostConsole(dir, "host.seed=6")) {
            host.run("pregen radius 40", "generates 80 blocks x 80 blocks");
            host.send("pregen start");
            host.await("Pre-generation finished");
            host.run("pregen center 80 0", "centered on block \\[80, 0\\]");
            host.send("pregen start");
            host.await("Pre-generation finished");
        }
        // Seed 6 puts a boulder at 63 64 41 in chunk 3, 2, the first run's ring; its east side lies in chunk 4, 2,
        // beyond that ring, which only the second run generates.
        assertBoulder(dir.resolve("world/region"), 63, 64, 41);
    }

    @Test
    void aBoulderIntoAChunkALaterTileKeepsIsMergedIntoIt() throws Exception {
        try (HostConsole host = new HostConsole(dir, "host.seed=3")) {
            host.run("pregen center 0 264", "centered on block \\[0, 264\\]");
            host.run("pregen radius 40", "generates 80 blocks x 80 blocks");
            host.send("pregen start");
            host.await("Pre-generation finished");
            // The second run saves chunks with their features and works in 512-block tiles.
            host.run("pregen set depth features", "depth=features saved");
            host.run("pregen set batch_size 512", "batch_size=512 saved");
            host.run("pregen center 0 0", "centered on block \\[0, 0\\]");
            host.run("pregen radius 300", "generates 600 blocks x 600 blocks");
            host.send("pregen start");
            host.await("Pre-generation finished");
        }
        // Seed 3 puts a boulder at 23 61 207 in chunk 1, 12 of the second run's first tile; its south side lies in
        // chunk 1, 13, the first run's ring, saved with its features, which the second run's third tile keeps.
        assertBoulder(dir.resolve("world/region"), 23, 61, 207);
    }

    /** The boulder around the block is whole in the region files, its chunks saved at least with their features. */
    private static void assertBoulder(Path region, int cx, int cy, int cz) throws Exception {
        // Visits each offset with dx² + dy² + dz² ≤ 4, a ball of radius 2.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -2; dz <= 2; dz++) {
                    if (dx * dx + dy * dy + dz * dz > 4) continue;
                    int x = cx + dx, y = cy + dy, z = cz + dz;
                    // x >> 4 and z >> 4 pick the chunk that holds the block, so a ball crossing a
                    // border checks both chunks.
                    SeamWrites.Final chunk = SeamWrites.finalFromStored(HostConsole.chunk(region, x >> 4, z >> 4), -4, 24, class_2806.field_12795);
                    // (y >> 4) + 4 turns the section y into an array index, putting section -4 at
                    // index 0. The & 15 masks give the position within the section.
                    assertSame(class_2246.field_10445.method_9564(), chunk.states()[(y >> 4) + 4].method_12321(x & 15, y & 15, z & 15),
                            "block " + x + " " + y + " " + z);
                }
            }
        }
    }
}
