package com.example.pregen.terrain;

import com.example.pregen.mixin.FlatCacheMarker;
import com.example.pregen.mixin.ShiftedNoiseAccessor;

import net.minecraft.class_5216;
import net.minecraft.class_6880;
import net.minecraft.class_6910;
import net.minecraft.class_6916;
import net.minecraft.class_7243;

/**
 * Caches a wrapped density function's value at 16 (x, z) positions of a chunk,
 * laid out on a 4-block grid, so that each of them is only evaluated once.
 *
 * <p>This wrapper is only installed on shifted noise that ignores Y and whose
 * X and Z shifts are flat caches, so its value depends on the column alone.
 */
public final class ColumnCachedDensity implements class_6910 {

    /**
     * The class of a sample shifted noise built once; wrapIfColumnConstant compares exact classes
     * against it, so subclasses never match.
     */
    private static final Class<?> SHIFTED_NOISE = class_6916.method_40487(
            class_6916.method_40479(), class_6916.method_40479(), 1.0,
            class_6880.method_40223(new class_5216.class_5487(0, 1.0, new double[0]))
    ).getClass();

    /**
     * Likewise, the exact class of a constant density, used to recognise a constant Y shift.
     */
    private static final Class<?> CONSTANT = class_6916.method_40480(1.0).getClass();

    private final class_6910 delegate;
    private final int minBlockX;
    private final int minBlockZ;
    private final double[] values = new double[16];
    /**
     * Bit i is set once values[i] holds the delegate's result; zero means nothing is cached yet.
     */
    private int filled;

    private ColumnCachedDensity(class_6910 delegate, int minBlockX, int minBlockZ) {
        this.delegate = delegate;
        this.minBlockX = minBlockX;
        this.minBlockZ = minBlockZ;
    }

    /** Wraps the density only when it is constant in Y. */
    public static class_6910 wrapIfColumnConstant(class_6910 density, int minBlockX, int minBlockZ) {
        if (density.getClass() != SHIFTED_NOISE) {
            return density;
        }
        ShiftedNoiseAccessor noise = (ShiftedNoiseAccessor) density;
        if (noise.pregen$getYScale() != 0.0
                || noise.pregen$getShiftY().getClass() != CONSTANT
                || !isFlatCache(noise.pregen$getShiftX())
                || !isFlatCache(noise.pregen$getShiftZ())) {
            return density;
        }
        return new ColumnCachedDensity(density, minBlockX, minBlockZ);
    }

    private static boolean isFlatCache(class_6910 density) {
        return density instanceof FlatCacheMarker;
    }

    @Override
    public double method_40464(class_6910.class_6912 context) {
        // Only the 16 positions on the 4-block grid of this chunk are cached;
        // any other position goes straight to the original function.
        int dx = context.comp_371() - this.minBlockX;
        int dz = context.comp_373() - this.minBlockZ;
        // Each offset must be 0, 4, 8 or 12. Any other bit, including the sign bits of a negative
        // offset, sends the call through, so dx = 5 or dx = -4 is not cached.
        if (((dx | dz) & ~0x0c) != 0) {
            return this.delegate.method_40464(context);
        }
        // Shift binds tighter than OR, so this is dx | (dz >> 2). dx fills bits 2–3 and dz / 4
        // fills bits 0–1, giving 0 to 15; dx = 8, dz = 4 gives index 9.
        int index = dx | dz >> 2;
        int bit = 1 << index;
        if ((this.filled & bit) != 0) {
            return this.values[index];
        }
        double value = this.delegate.method_40464(context);
        this.values[index] = value;
        this.filled |= bit;
        return value;
    }

    @Override
    public void method_40470(double[] values, class_6910.class_6911 provider) {
        // The provider calls back into this wrapper for each entry, so batch fills also go through
        // the cache.
        provider.method_40478(values, this);
    }

    @Override
    public class_6910 method_40469(class_6910.class_6915 visitor) {
        return visitor.apply(this);
    }

    @Override
    public double comp_377() {
        return this.delegate.comp_377();
    }

    @Override
    public double comp_378() {
        return this.delegate.comp_378();
    }

    @Override
    public class_7243<? extends class_6910> method_41062() {
        return this.delegate.method_41062();
    }
}
