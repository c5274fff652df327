/*
 * Checks ChunkBatchPlan's geometry with plain numbers. The first argument is the side in blocks,
 * and the second and third are the centre block. A square covers the chunks of its blocks. A
 * circle covers chunks whose centre lies within half the side. Tiles cover each generated chunk
 * exactly once, and containsChunk adds a one-chunk ring.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ChunkBatchPlanTest {

    @Test
    void squareGeneratesTheChunksOfItsBlocks() {
        // Blocks -40..39: chunks -3..2.
        ChunkBatchPlan plan = new ChunkBatchPlan(80, ChunkBatchPlan.Shape.SQUARE, 0, 0, 512);
        // Side 80 around block 0 covers blocks -40..39, which are chunks -3..2, so 6 by 6 = 36.
        assertTrue(plan.generates(-3, 2));
        assertFalse(plan.generates(-4, 0));
        assertFalse(plan.generates(0, 3));
        assertEquals(36, plan.totalChunks());
    }

    @Test
    void circleGeneratesTheChunksWhoseCentreIsInside() {
        // Radius 40 around block 8, 8, the centre of chunk 0, 0.
        ChunkBatchPlan plan = new ChunkBatchPlan(80, ChunkBatchPlan.Shape.CIRCLE, 8, 8, 512);
        assertTrue(plan.generates(2, 0)); // centre 32 blocks away
        assertTrue(plan.generates(-2, -1)); // sqrt(32² + 16²) < 40
        assertFalse(plan.generates(-2, -2)); // sqrt(2) * 32 > 40
        // Chunk centres sit 16 * sqrt(i squared + j squared) blocks away, and below 40 needs i
        // squared + j squared <= 6. That gives 1 + 4 + 4 + 4 + 8 = 21 chunks.
        assertEquals(21, plan.totalChunks());
    }

    @Test
    void tilesCoverTheAreaOnceAndReachOneChunkBeyond() {
        for (ChunkBatchPlan.Shape shape : ChunkBatchPlan.Shape.values()) {
            ChunkBatchPlan plan = new ChunkBatchPlan(3000, shape, -700, 300, 512);
            int covered = 0;
            // The loop bounds enclose the area plus its ring: x -139..50, z -76..113 for the
            // square.
            for (int x = -150; x < 80; x++) {
                for (int z = -90; z < 130; z++) {
                    int tiles = 0;
                    for (ChunkBatchPlan.Tile tile : plan.tiles()) {
                        // A tile's core starts at the chunk of its minimum block and spans coreX
                        // by coreZ chunks.
                        int dx = x - (tile.minBlockX() >> 4);
                        int dz = z - (tile.minBlockZ() >> 4);
                        tiles += dx >= 0 && dx < tile.coreX() && dz >= 0 && dz < tile.coreZ() ? 1 : 0;
                    }
                    // Overlapping cores would make a chunk belong to two tiles.
                    assertTrue(tiles <= 1);
                    boolean nearArea = false;
                    for (int n = 0; n < 9; n++) {
                        // Visits the 3 by 3 neighbourhood: n % 3 - 1 and n / 3 - 1 each run over
                        // -1..1. So a chunk is near the area when it or a neighbour is generated.
                        nearArea |= plan.generates(x + n % 3 - 1, z + n / 3 - 1);
                    }
                    assertEquals(nearArea, plan.containsChunk(x, z));
                    if (plan.generates(x, z)) {
                        assertEquals(1, tiles);
                        covered++;
                    }
                }
            }
            // Every generated chunk was counted once, so the tiles miss none of the area.
            assertEquals(plan.totalChunks(), covered);
        }
        // Blocks -2200..799 are chunks -138..49; the ring is -139 and 50.
        ChunkBatchPlan square = new ChunkBatchPlan(3000, ChunkBatchPlan.Shape.SQUARE, -700, 300, 512);
        // -2200 >> 4 = -138 (with flooring) and 799 >> 4 = 49, so the ring reaches -139 and 50 and
        // no further.
        assertTrue(square.containsChunk(-139, 18));
        assertFalse(square.containsChunk(-140, 18));
        assertTrue(square.containsChunk(50, 18));
        assertFalse(square.containsChunk(51, 18));
    }
}
