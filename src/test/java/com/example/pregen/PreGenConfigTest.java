/*
 * Checks the config file round trip and the heap sizing helpers. Each test points
 * PreGenMod.configDirectory at its own temporary folder, so PreGenConfig.load reads only the file
 * written there. set rewrites one key, keeps the rest and lets a later value win. A value that
 * cannot be read falls back to its default, while a readable one is kept.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PreGenConfigTest {
    @TempDir
    Path dir;

    @Test
    void setValuesReadBackAndKeepTheOthers() throws IOException {
        PreGenMod.configDirectory = dir;
        // batch_size is set twice; the later 4096 must replace the 2048 without touching threads
        // or depth.
        PreGenConfig.set(dir, "batch_size", "2048");
        PreGenConfig.set(dir, "threads", "3");
        PreGenConfig.set(dir, "depth", "terrain");
        PreGenConfig.set(dir, "batch_size", "4096");
        PreGenConfig config = PreGenConfig.load();
        assertEquals(4096, config.batchSizeBlocks);
        assertEquals(3, config.threads);
        // An explicit thread count is recorded as not coming from the CPU count.
        assertFalse(config.threadsFromCpuCount);
        assertEquals(PreGenConfig.Depth.TERRAIN, config.depth);
    }

    @Test
    void unreadableValuesKeepTheirDefaults() throws IOException {
        PreGenMod.configDirectory = dir;
        Files.writeString(dir.resolve("ultrafastpregen.conf"),
                "batch_size=100\nthreads=max\nskip_existing_chunks=maybe\nterrain_pipeline=fused\n");
        PreGenConfig config = PreGenConfig.load();
        PreGenConfig defaults = new PreGenConfig();
        assertEquals(defaults.batchSizeBlocks, config.batchSizeBlocks);
        // threads=max is not a number, so the count comes from the CPU count.
        assertEquals(Runtime.getRuntime().availableProcessors(), config.threads);
        assertTrue(config.threadsFromCpuCount);
        assertTrue(config.skipExistingChunks);
        assertEquals(PreGenConfig.TerrainPipeline.FUSED, config.terrainPipeline);
    }

    @Test
    void batchIsLoweredOnlyWhenTheHeapIsShort() {
        long need = PreGenConfig.batchBytes(2048);
        // With exactly the bytes a 2048 batch needs it stays 2048. One byte short lowers it by one
        // 16-block step to 2032, and with no heap it bottoms out at 16.
        assertEquals(2048, PreGenConfig.fitBatchToHeap(2048, need));
        assertEquals(2032, PreGenConfig.fitBatchToHeap(2048, need - 1));
        assertEquals(16, PreGenConfig.fitBatchToHeap(2048, 0));
    }

    @Test
    void overlapNeedsTwoBatches() {
        long need = PreGenConfig.batchBytes(1024);
        // Overlap needs room for two batches at once, so 2 * need fits and one byte less does not.
        assertTrue(PreGenConfig.overlapFits(1024, 2 * need));
        assertFalse(PreGenConfig.overlapFits(1024, 2 * need - 1));
    }
}
