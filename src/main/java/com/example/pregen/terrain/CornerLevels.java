/*
 * Evaluates a density function at a NoiseChunkCells chunk's corner levels, filling one output slot
 * per level; first sets how many levels the next fill covers.
 */
package com.example.pregen.terrain;

import net.minecraft.class_6910;

/**
 * Reusable batch provider over the corner levels of {@link NoiseChunkCells}.
 */
public final class CornerLevels implements class_6910.class_6911 {

    private final NoiseChunkCells chunk;
    /**
     * Zero until first is called, so a fill before that writes nothing.
     */
    private int count;

    public CornerLevels(NoiseChunkCells chunk) {
        this.chunk = chunk;
    }

    public CornerLevels first(int count) {
        this.count = count;
        return this;
    }

    public class_6910.class_6912 method_40477(int level) {
        return this.chunk.pregen$atCornerLevel(level);
    }

    @Override
    public void method_40478(double[] output, class_6910 function) {
        for (int level = 0; level < this.count; level++) {
            output[level] = function.method_40464(this.chunk.pregen$atCornerLevel(level));
        }
    }
}
