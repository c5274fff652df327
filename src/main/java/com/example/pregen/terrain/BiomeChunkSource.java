package com.example.pregen.terrain;

import net.minecraft.class_2791;

/** gives the chunk to read biomes from at a chunk position */
public interface BiomeChunkSource {
    /**
     * In the region mixin the lookup never requires the chunk and may be served by the grid.
     */
    class_2791 pregen$getBiomeChunk(int chunkX, int chunkZ);
}
