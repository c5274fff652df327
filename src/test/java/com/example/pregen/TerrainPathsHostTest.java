/*
 * Generates the same nether area twice, in fresh directories, once per terrain_pipeline setting,
 * and requires the block states read back from the region files to be identical. blocks writes the
 * config before the host starts. It then waits for the line naming the pipeline, which confirms
 * the setting is in use, and flattens every section of every chunk into one list.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_2246;
import net.minecraft.class_2680;
import net.minecraft.class_2841;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs on the host: the nether's noise-based terrain through Minecraft's steps and through the fused path. */
class TerrainPathsHostTest {
    @TempDir
    Path dir;

    @Test
    void theFusedPathWritesTheBlocksOfMinecraftsSteps() throws Exception {
        List<List<class_2680>> vanilla = blocks("vanilla", "Terrain: Minecraft's steps");
        // Guards against a trivially equal comparison: the vanilla output must contain the lava
        // state.
        assertTrue(vanilla.stream().anyMatch(states -> states.contains(class_2246.field_10164.method_9564())), "the nether has its lava sea");
        // The seed and area are the same, so any difference comes from the pipeline.
        assertEquals(vanilla, blocks("fused", "Terrain: fused"));
    }

    /** The block states of every section of the 6 by 6 chunks a radius of 40 blocks writes into the nether. */
    private List<List<class_2680>> blocks(String pipeline, String terrainLine) throws Exception {
        // Each pipeline gets its own world directory.
        Path run = dir.resolve(pipeline);
        Files.createDirectories(run.resolve("config"));
        Files.writeString(run.resolve("config/ultrafastpregen.conf"), "terrain_pipeline=" + pipeline + "\n");
        try (HostConsole host = new HostConsole(run, "host.seed=5")) {
            host.run("pregen world minecraft:the_nether", "generates in minecraft:the_nether");
            host.run("pregen radius 40", "generates 80 blocks x 80 blocks");
            host.send("pregen start");
            host.await(terrainLine);
            host.await("Pre-generation finished");
        }
        Path region = run.resolve("world/DIM-1/region");
        List<List<class_2680>> sections = new ArrayList<>();
        // Radius 40 covers chunks -3..2, a grid of 6 x 6.
        for (int x = -3; x <= 2; x++) {
            for (int z = -3; z <= 2; z++) {
                for (class_2841<class_2680> section : SeamWrites.finalFromStored(HostConsole.chunk(region, x, z), 0, 16).states()) {
                    List<class_2680> states = new ArrayList<>(4096);
                    // i & 15 is x, i >> 8 is y and i >> 4 & 15 is z, so the 4096 indices visit
                    // each block once, in a fixed order.
                    for (int i = 0; i < 4096; i++) states.add(section.method_12321(i & 15, i >> 8, i >> 4 & 15));
                    sections.add(states);
                }
            }
        }
        return sections;
    }
}
