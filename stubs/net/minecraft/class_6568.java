// Stand-in for Minecraft's class_6568 (noise chunk: cell geometry, interpolators, caches), written for this project's callers.
package net.minecraft;

import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class class_6568 implements class_6910.class_6911, class_6910.class_6912 {
    final int field_34603;
    final int field_34604;
    private final int field_34601;
    private final int field_34602;
    final int field_36590;
    private final int field_34599;
    final int field_36591;
    private final int field_34600;
    private final int cellCountY;
    final List<class_5917> field_34605 = new ArrayList<>();
    private final List<class_6910> field_36581 = new ArrayList<>();
    private final class_6569 field_36584;
    private final class_6916.class_7050 field_37113;
    private final class_6748 field_35487;
    private final class_6953 router;
    private final class_6910 finalDensity;
    private final class_6350 aquifer;
    private final Map<class_6910, class_6910> wrapped = new IdentityHashMap<>();
    private int field_36594;
    private int field_36572;
    private int field_36573;
    private int inCellX;
    private int field_36575;
    private int inCellZ;
    private int field_36579;
    private long field_36577;
    private long field_36578;
    private boolean interpolating;

    public class_6568(int cellCountXZ, class_7138 randomState, int firstCellX, int firstCellZ, class_5309 noiseSettings,
            class_6916.class_7050 beardifier, class_5284 settings, class_6350.class_6565 fluidPicker, class_6748 blender) {
        field_36590 = noiseSettings.cellWidth();
        field_36591 = noiseSettings.method_39545();
        field_34599 = cellCountXZ;
        field_34601 = firstCellX;
        field_34602 = firstCellZ;
        field_34603 = firstCellX * field_36590 >> 2;
        field_34604 = firstCellZ * field_36590 >> 2;
        field_34600 = Math.floorDiv(noiseSettings.comp_173(), field_36591);
        cellCountY = noiseSettings.comp_174() / field_36591;
        field_37113 = beardifier;
        // The blender is kept but never applied in this stub; Minecraft's noise chunk feeds it
        // into the blend alpha, offset and density functions.
        field_35487 = blender;
        router = randomState.method_42370().method_41544(this::method_40529);
        finalDensity = randomState.method_42370().comp_487().method_40469(this::method_40529);
        aquifer = new class_6350.class_5832(firstCellX * field_36590, field_34600 * field_36591, firstCellZ * field_36590,
                cellCountXZ * field_36590, cellCountY * field_36591, fluidPicker, randomState.aquiferRandom());
        // Only the aquifer decides the block here; Minecraft's chain also tries its ore-vein
        // sampler and caches the sum of final density and beardifier for the whole cell.
        field_36584 = context -> aquifer.method_38317(context, finalDensity.method_40464(context) + field_37113.method_40464(context));
    }

    @Override
    public int comp_371() {
        return field_36594 + inCellX;
    }

    @Override
    public int comp_372() {
        return field_36572 + field_36575;
    }

    @Override
    public int comp_373() {
        return field_36573 + inCellZ;
    }

    /** Moves to the corner at level index of the current column. */
    @Override
    public class_6910.class_6912 method_40477(int index) {
        field_36572 = (index + field_34600) * field_36591;
        field_36577++;
        field_36575 = 0;
        field_36579 = index;
        return this;
    }

    @Override
    public void method_40478(double[] values, class_6910 function) {
        field_36578++;
        for (int i = 0; i < values.length; i++) values[i] = function.method_40464(method_40477(i));
    }

    /** The cache or interpolator that stands in for a marked function, made once per function. */
    private class_6910 method_40529(class_6910 function) {
        class_6910 known = wrapped.get(function);
        if (known == null) wrapped.put(function, known = method_40533(function));
        return known;
    }

    private class_6910 method_40533(class_6910 function) {
        if (!(function instanceof class_6916.class_7052 marker)) return function;
        class_6910 inner = marker.wrapped();
        switch (marker.kind()) {
            case INTERPOLATED: class_5917 interpolator = new class_5917(inner); field_34605.add(interpolator); return interpolator;
            case FLAT_CACHE: return new class_6951(inner);
            case CACHE_2D: return new class_6948(inner);
            default: class_6950 once = new class_6950(inner); field_36581.add(once); return once;
        }
    }

    /** The block the terrain has at the current position, or null for the default block. */
    private class_2680 method_40536() {
        return field_36584.calculate(this);
    }

    /** Fills one slice of corner columns of every interpolator at the cell boundary cellX. */
    private void method_40532(boolean first, int cellX) {
        field_36594 = cellX * field_36590;
        inCellX = 0;
        for (int z = 0; z <= field_34599; z++) {
            field_36573 = (field_34602 + z) * field_36590;
            inCellZ = 0;
            for (class_5917 interpolator : field_34605) interpolator.method_40470((first ? interpolator.field_29227 : interpolator.field_29228)[z], this);
        }
    }

    /** A climate sampler over this chunk's own caches. */
    public ClimateSampler method_40531() {
        // Built from one router entry, the one also used as final density here; Minecraft's
        // sampler is made of the router's six climate functions and its spawn targets.
        return new ClimateSampler(router.comp_487().method_40469(this::method_40529));
    }

    /** The highest cell corner with positive density in the column, or the bottom. */
    private int method_39899(long column) {
        int x = class_1923.method_8325(column), z = class_1923.method_8332(column);
        for (int y = (field_34600 + cellCountY) * field_36591; y > field_34600 * field_36591; y -= field_36591) {
            // Tests the final-density entry against 0 and keeps no per-column cache; Minecraft's
            // estimate tests the initial density without jaggedness against a positive threshold
            // and memoizes each column.
            if (router.comp_487().method_40464(new class_6910.class_6914(x, y, z)) > 0) return y;
        }
        return field_34600 * field_36591;
    }

    int surfaceLevel(int x, int z) {
        return method_39899(class_1923.method_8331(x, z));
    }

    /** Writes every block of the cells in [minCellY, minCellY + cellCount) that is not air. */
    void fill(class_2791 chunk, int minCellY, int cellCount, class_2680 defaultBlock) {
        class_2680 air = class_2246.field_10124.method_9564();
        method_40532(true, field_34601);
        for (int cx = 0; cx < field_34599; cx++) {
            method_40532(false, field_34601 + cx + 1);
            interpolating = true;
            for (int cz = 0; cz < field_34599; cz++) {
                for (int cy = minCellY - field_34600; cy < minCellY - field_34600 + cellCount; cy++) {
                    for (class_5917 interpolator : field_34605) interpolator.method_34289(cy, cz);
                    for (int i = 0; i < field_36591 * field_36590 * field_36590; i++) {
                        field_36594 = (field_34601 + cx) * field_36590;
                        field_36572 = (field_34600 + cy) * field_36591;
                        field_36573 = (field_34602 + cz) * field_36590;
                        field_36575 = i / (field_36590 * field_36590);
                        inCellX = i / field_36590 % field_36590;
                        inCellZ = i % field_36590;
                        field_36577++;
                        class_2680 state = method_40536();
                        if (state == null) state = defaultBlock;
                        if (state != air) chunk.method_12010(new class_2338(comp_371(), comp_372(), comp_373()), state, false);
                    }
                }
            }
            interpolating = false;
            for (class_5917 interpolator : field_34605) interpolator.swap();
        }
    }

    public interface class_6569 {
        class_2680 calculate(class_6910.class_6912 context);
    }

    /** Interpolates its function between the corners of the current cell while the chunk fills. */
    public class class_5917 implements class_6910.Simple {
        private double[][] field_29227;
        private double[][] field_29228;
        private final class_6910 field_34623;
        private final double[] corners = new double[8];

        class_5917(class_6910 filler) {
            field_34623 = filler;
            field_29227 = new double[field_34599 + 1][cellCountY + 1];
            field_29228 = new double[field_34599 + 1][cellCountY + 1];
        }

        /** Copies the eight corners of cell (cellY, cellZ) between the two slices. */
        void method_34289(int cellY, int cellZ) {
            for (int i = 0; i < 8; i++) corners[i] = ((i & 4) == 0 ? field_29227 : field_29228)[cellZ + (i >> 1 & 1)][cellY + (i & 1)];
        }

        void swap() {
            double[][] old = field_29227;
            field_29227 = field_29228;
            field_29228 = old;
        }

        @Override
        public double method_40464(class_6910.class_6912 context) {
            if (!interpolating || context != class_6568.this) return field_34623.method_40464(context);
            double fx = inCellX / (double) field_36590, fy = field_36575 / (double) field_36591, fz = inCellZ / (double) field_36590;
            double low = lerp(lerp(corners[0], corners[1], fy), lerp(corners[2], corners[3], fy), fz);
            double high = lerp(lerp(corners[4], corners[5], fy), lerp(corners[6], corners[7], fy), fz);
            return lerp(low, high, fx);
        }

        private static double lerp(double from, double to, double t) {
            return from + (to - from) * t;
        }

        @Override
        public void method_40470(double[] values, class_6910.class_6911 provider) {
            field_34623.method_40470(values, provider);
        }

        @Override
        public double comp_377() {
            return field_34623.comp_377();
        }

        @Override
        public double comp_378() {
            return field_34623.comp_378();
        }
    }

    /** Base of the chunk's caches: bounds and arrays come from the cached function. */
    abstract static class Cache implements class_6910.Simple {
        final class_6910 function;

        Cache(class_6910 function) {
            this.function = function;
        }

        @Override
        public double comp_377() {
            return function.comp_377();
        }

        @Override
        public double comp_378() {
            return function.comp_378();
        }
    }

    /** One value per quarter-column of four by four blocks, taken at its corner. */
    class class_6951 extends Cache {
        private final Long2DoubleOpenHashMap values = new Long2DoubleOpenHashMap();

        class_6951(class_6910 function) {
            super(function);
        }

        @Override
        public double method_40464(class_6910.class_6912 c) {
            int x = c.comp_371() & ~3, z = c.comp_373() & ~3;
            long key = class_1923.method_8331(x, z);
            if (values.containsKey(key)) return values.get(key);
            double value = function.method_40464(new class_6910.class_6914(x, 0, z));
            values.put(key, value);
            return value;
        }
    }

    /** The value of the last column asked for. */
    class class_6948 extends Cache {
        private long column = Long.MIN_VALUE;
        private double value;

        class_6948(class_6910 function) {
            super(function);
        }

        @Override
        public double method_40464(class_6910.class_6912 c) {
            long key = class_1923.method_8331(c.comp_371(), c.comp_373());
            if (key != column) {
                value = function.method_40464(c);
                column = key;
            }
            return value;
        }
    }

    /** The value at the chunk's current position, computed once per move. */
    class class_6950 extends Cache {
        private long counter = -1;
        private double value;

        class_6950(class_6910 function) {
            super(function);
        }

        @Override
        public double method_40464(class_6910.class_6912 c) {
            if (c != class_6568.this) return function.method_40464(c);
            if (counter != field_36577) {
                value = function.method_40464(c);
                counter = field_36577;
            }
            return value;
        }
    }
}
