/*
 * Hands a surface rules context the value of getter for the current column, looked up lazily and
 * at most once per position. The caller moves it with reset(x, y, z) for each new position. Only
 * then may get() call getter, passing the context's shared cursor after method_10103(x, y, z). The
 * cached value stays until the next reset.
 */
package com.example.pregen.terrain;

import com.google.common.base.Supplier;

import java.util.function.Function;

import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_6880;

/**
 * One supplier per surface rules context in place of a new memoized supplier per block: the
 * biome is looked up at most once per {@link #reset}, at the position given there.
 */
public final class ReusableBiomeSupplier implements Supplier<class_6880<class_1959>> {
    /** Switched off with {@code -Dfastpregen.reusableBiomeSupplier=false}. */
    public static volatile boolean enabled =
            Boolean.parseBoolean(System.getProperty("fastpregen.reusableBiomeSupplier", "true"));

    /**
     * Called at most once between resets, and only from get().
     */
    private final Function<class_2338, class_6880<class_1959>> getter;
    /** The context's own cursor, moved only when the biome is looked up, as the original does. */
    private final class_2338.class_2339 pos;
    /**
     * The position of the latest reset; they reach the cursor only when get() runs.
     */
    private int x;
    private int y;
    private int z;
    /** Null until looked up since the last reset. */
    private class_6880<class_1959> biome;

    public ReusableBiomeSupplier(Function<class_2338, class_6880<class_1959>> getter, class_2338.class_2339 pos) {
        this.getter = getter;
        this.pos = pos;
    }

    /**
     * Must come before get() at each position; without it get() returns the value cached for the
     * previous position.
     */
    public void reset(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.biome = null;
    }

    @Override
    public class_6880<class_1959> get() {
        // Reads the field once into a local so the null check and the return use the same value.
        // If getter returns null, the next get() calls it again.
        class_6880<class_1959> biome = this.biome;
        if (biome == null) {
            biome = this.biome = getter.apply(pos.method_10103(x, y, z));
        }
        return biome;
    }
}
