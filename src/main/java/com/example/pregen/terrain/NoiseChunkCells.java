package com.example.pregen.terrain;

import net.minecraft.class_6910;

/**
 * What the cell loop of the chunk builder talks to on the noise chunk.
 */
public interface NoiseChunkCells {
    void pregen$selectCorners(int bx, int bz);

    void pregen$setExactLevels(int[] levels);

    /**
     * Plain in the sense SkyColumns relies on: no structure pieces near the chunk and no older
     * chunks blended in.
     */
    boolean pregen$plain();

    class_6910.class_6912 pregen$atCornerLevel(int level);
}
