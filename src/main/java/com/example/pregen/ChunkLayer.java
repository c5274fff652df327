/*
 * DynamicBatchPreGen runs the first three layers in prepare, possibly ahead of time for the next
 * tile, and the last two in complete.
 */
package com.example.pregen;

/**
 * The layers an {@link InMemoryChunkGrid} runs, in order: STRUCTURES, TERRAIN_PIPELINE and
 * CARVERS through executeLayer, FEATURES and LIGHTING through executePhased.
 */
public enum ChunkLayer {
    STRUCTURES,
    TERRAIN_PIPELINE,
    CARVERS,
    FEATURES,
    LIGHTING
}
