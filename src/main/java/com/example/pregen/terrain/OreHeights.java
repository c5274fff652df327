package com.example.pregen.terrain;

import java.util.concurrent.atomic.LongAdder;

import net.minecraft.class_2791;
import net.minecraft.class_2902;
import net.minecraft.class_5281;

/**
 * Whether a square area lies wholly above the highest heightmap value of the chunks it touches.
 *
 * <p>The highest value of up to 16 chunks is kept per instance.
 */
public final class OreHeights {
    /** Switched off with {@code -Dfastpregen.oreHeights=false}. */
    public static volatile boolean enabled =
            Boolean.parseBoolean(System.getProperty("fastpregen.oreHeights", "true"));

    /** Shortcut answers since startup. */
    public static final LongAdder ANSWERED = new LongAdder();

    private final class_5281 level;
    private final long[] chunks = new long[16];
    private final int[] highest = new int[16];
    private int count;

    public OreHeights(class_5281 level) {
        this.level = level;
    }

    /**
     * No chunk containing part of the x/z square [minX, minX+size] has anything at {@code y} or
     * above.
     */
    public boolean noneAtOrAbove(int minX, int minZ, int size, int y) {
        // The far edge minX + size is inclusive: minX = 0 and size = 16 check chunks 0 and 1. The
        // shift floors negatives, so -1 lies in chunk -1.
        for (int cz = minZ >> 4; cz <= (minZ + size) >> 4; cz++) {
            for (int cx = minX >> 4; cx <= (minX + size) >> 4; cx++) {
                // A y equal to the highest value counts as occupied.
                if (y <= highest(cx, cz)) {
                    return false;
                }
            }
        }
        // Counts only the true answers.
        ANSWERED.increment();
        return true;
    }

    private int highest(int cx, int cz) {
        // cx fills the high 32 bits and cz the low 32. The mask stops a negative cz from filling
        // the high half with ones.
        long key = (long) cx << 32 | (cz & 0xFFFFFFFFL);
        for (int i = 0; i < count; i++) {
            if (chunks[i] == key) {
                return highest[i];
            }
        }
        int value = compute(cx, cz);
        // After 16 chunks, further values are not kept and are computed on every ask.
        if (count < chunks.length) {
            chunks[count] = key;
            highest[count++] = value;
        }
        return value;
    }

    private int compute(int cx, int cz) {
        class_2791 chunk = level.method_8392(cx, cz);
        if (chunk.method_12009().method_12160().contains(class_2902.class_2903.field_13195)
                && chunk.method_39295(class_2902.class_2903.field_13195)) {
            class_2902 heightmap = chunk.method_12032(class_2902.class_2903.field_13195);
            // The highest value over all 256 columns of the chunk.
            int max = Integer.MIN_VALUE;
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    max = Math.max(max, heightmap.method_12603(x, z));
                }
            }
            return max;
        }
        // No heightmap: never skip.
        return Integer.MAX_VALUE;
    }

    /** A region that offers its {@code OreHeights}. */
    public interface Region {
        OreHeights pregen$oreHeights();
    }
}
