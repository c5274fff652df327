package com.example.pregen.terrain;

import com.example.pregen.mixin.BiomeManagerAccessor;

import java.util.Arrays;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Function;

import net.minecraft.class_1923;
import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_2791;
import net.minecraft.class_4543;
import net.minecraft.class_6880;

/**
 * The biomes of the chunk being surfaced, read once from the biome storage of
 * the chunk and its eight neighbours and answered without touching the noise
 * biome source. The zoom pick mirrors the biome manager's distance-based pick;
 * positions outside the read grid fall back to the manager.
 */
public final class SurfaceBiomes implements Function<class_2338, class_6880<class_1959>> {

    /** -Dfastpregen.surfaceShortcuts=false turns the surface shortcuts off. */
    public static volatile boolean enabled =
            Boolean.parseBoolean(System.getProperty("fastpregen.surfaceShortcuts", "true"));

    /** Diagnostics: chunks whose biomes were read successfully. */
    public static final LongAdder READ_CHUNKS = new LongAdder();

    /**
     * Per-thread handoff from beginSurface to forContext, so each worker thread sees only its own
     * pending pass.
     */
    private static final ThreadLocal<Pending> PENDING = ThreadLocal.withInitial(Pending::new);
    private static final int ROW = 6;
    private static final int LAYER = 36;

    private static final class Pending {
        class_4543 manager;
        class_2791 chunk;
    }

    private class_4543 manager;
    private long zoomSeed;

    // distinct biomes among the columns; a single entry short-circuits lookup
    private class_6880<class_1959>[] biomes = new class_6880[8];
    private int biomeCount;
    private class_6880<class_1959> single;

    private SurfaceBiomes() {
    }

    public static void beginSurface(class_4543 manager, class_2791 chunk) {
        Pending pending = PENDING.get();
        pending.manager = manager;
        pending.chunk = chunk;
    }

    public static void endSurface() {
        Pending pending = PENDING.get();
        pending.manager = null;
        pending.chunk = null;
    }

    /** Non-null when a surface pass is pending for this chunk and its biomes could be read. */
    public static SurfaceBiomes forContext(class_2791 chunk) {
        Pending pending = PENDING.get();

        class_4543 manager = pending.manager;
        // Identity match: a context built for any other chunk, or after endSurface, gets no
        // biomes.
        if (manager == null || pending.chunk != chunk) {
            return null;
        }
        // Cleared before reading, so the pass is consumed once. A second forContext for the same
        // chunk returns null even if this read fails.
        pending.manager = null;
        pending.chunk = null;
        SurfaceBiomes result = new SurfaceBiomes();
        return result.read(manager, chunk) ? result : null;
    }

    private int originX;
    private int originY;
    private int originZ;
    private int layers;       // quart layer count, one past the chunk's top
    private class_6880<class_1959>[] cells;

    private boolean read(class_4543 manager, class_2791 chunk) {
        BiomeManagerAccessor accessor = (BiomeManagerAccessor) manager;
        if (accessor.pregen$getNoiseBiomeSource() instanceof BiomeChunkSource source) {
            class_1923 pos = chunk.method_12004();

            // quart layers of the zoom grid, from the chunk's bottom to one past its top
            int minLayer = (chunk.method_31607() - 2) >> 2;
            // Quart layers use the same -2 offset as the zoom. With min Y -64 and height 384,
            // minLayer = -66 >> 2 = -17 and maxLayer = 317 >> 2 = 79. That gives layers = 81 + 17
            // = 98, one layer past maxLayer for the upper corners.
            int maxLayer = (chunk.method_31607() + chunk.method_31605() - 1 - 2) >> 2;
            // The grid starts one quart west of the chunk. Chunk x 3 gives quarts 11..16: 11 comes
            // from the west neighbour and 16 from the east one.
            int originX = (pos.field_9181 << 2) - 1;
            int originZ = (pos.field_9180 << 2) - 1;

            // 6x6 quart cells per layer: the chunk's 4x4 plus a one-cell border from the neighbours
            int side = 5;
            int size = side + 1;
            layers = (maxLayer + 2) - minLayer;

            class_2791[] region = new class_2791[9];
            try {
                for (int dz = -1; dz <= 1; dz++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        // Any missing neighbour abandons the read, so forContext returns null.
                        class_2791 neighbor = source.pregen$getBiomeChunk(pos.field_9181 + dx, pos.field_9180 + dz);
                        if (neighbor == null) {
                            return false;
                        }
                        // Row-major by z, then x; index 4 is the chunk itself.
                        region[(dz + 1) * 3 + (dx + 1)] = neighbor;
                    }
                }

                class_6880<class_1959>[] grid = new class_6880[size * size * layers];
                this.cells = grid;
                // Consecutive equal cells skip the linear scan in addBiome. Duplicates further
                // apart are still filtered there.
                class_6880<class_1959> run = null;
                int g = 0;
                for (int layer = 0; layer < layers; layer++) {
                    int qy = minLayer + layer;
                    for (int qz = 0; qz < size; qz++) {
                        int rz = originZ + qz;
                        // Border cell 0 reads from the -z neighbour row, cell 5 from the +z row,
                        // and cells 1..4 from the chunk's own row.
                        int rowz = (qz == 0 ? 0 : qz == side ? 2 : 1) * 3;
                        for (int qx = 0; qx < size; qx++) {
                            int dxChunk = (qx == 0 ? 0 : qx == side ? 2 : 1);
                            class_2791 owner = region[rowz + dxChunk];
                            class_6880<class_1959> biome = owner.method_16359(originX + qx, qy, rz);
                            grid[g++] = biome;
                            if (biome != run) {
                                addBiome(biome);
                                run = biome;
                            }
                        }
                    }
                }
            } catch (RuntimeException unloading) {
                // a neighbour's biomes are unavailable: the caller falls back to the manager
                return false;
            }

            // Assigned only after every cell was read.
            this.originX = originX;
            this.originY = minLayer;
            this.originZ = originZ;
            this.manager = manager;
            this.zoomSeed = accessor.pregen$getBiomeZoomSeed();
            // With one distinct biome, apply skips the grid entirely.
            this.single = biomeCount == 1 ? biomes[0] : null;


            READ_CHUNKS.increment();
            return true;
        }

        return false;
    }

    private void addBiome(class_6880<class_1959> biome) {
        for (int i = 0; i < biomeCount; i++) {
            if (biomes[i] == biome) {
                return;
            }
        }
        if (biomeCount == biomes.length) {
            biomes = Arrays.copyOf(biomes, biomeCount * 2);
        }
        biomes[biomeCount++] = biome;
    }

    /** @return 1 if every biome matches, -1 if none does, 0 if mixed */
    public int decide(SurfaceRulePruning.BiomeTest test) {
        boolean any = false;
        boolean all = true;
        for (int i = 0; i < biomeCount; i++) {
            if (test.pregen$matches(biomes[i])) {
                any = true;
            } else {
                all = false;
            }
        }
        // Example: three distinct biomes of which two match gives 0.
        return all ? 1 : any ? 0 : -1;
    }

    @Override
    public class_6880<class_1959> apply(class_2338 pos) {
        // A single biome answers every position, including ones outside the read grid.
        class_6880<class_1959> only = single;
        if (only != null) {
            return only;
        }

        // replicate BiomeManager#getBiome: parent quart and the fraction within it
        int px = pos.method_10263() - 2;
        int py = pos.method_10264() - 2;
        int pz = pos.method_10260() - 2;
        // Arithmetic shifts floor for negatives. y -3 gives py -5, qy -2 and fraction (py & 3) =
        // 3.
        int qx = px >> 2;
        int qy = py >> 2;
        int qz = pz >> 2;

        // when the eight cells around the position agree, the zoom pick cannot change the result
        int x = qx - originX;
        int y = qy - originY;
        int z = qz - originZ;
        // x and z stop at 4, and y at layers - 2, so the +1 corners still lie in the grid.
        if (x >= 0 && x < 5 && z >= 0 && z < 5 && y >= 0 && y < layers - 1) {
            class_6880<class_1959>[] grid = cells;
            // Strides are 1 per x, 6 per z row and 36 per layer.
            int g = (y * ROW + z) * ROW + x;
            class_6880<class_1959> base = grid[g];
            if (base != grid[g + 1] || base != grid[g + ROW] || base != grid[g + ROW + 1]
                    || base != grid[g + LAYER] || base != grid[g + LAYER + 1]
                    || base != grid[g + LAYER + ROW] || base != grid[g + LAYER + ROW + 1]) {
                // disagreeing corners -> the manager's distance-based pick
                double fx = (px & 3) / 4d;
                double fy = (py & 3) / 4d;
                double fz = (pz & 3) / 4d;
                int best = 0;
                double bestDistance = Double.POSITIVE_INFINITY;
                // Bit 4 picks x, bit 2 picks y and bit 1 picks z, the same corner order the
                // manager walks.
                for (int i = 0; i < 8; i++) {
                    boolean x0 = (i & 4) == 0;
                    boolean y0 = (i & 2) == 0;
                    boolean z0 = (i & 1) == 0;
                    double distance = BiomeManagerAccessor.pregen$fiddledDistance(
                            zoomSeed,
                            x0 ? qx : qx + 1,
                            y0 ? qy : qy + 1,
                            z0 ? qz : qz + 1,
                            x0 ? fx : fx - 1,
                            y0 ? fy : fy - 1,
                            z0 ? fz : fz - 1);
                    // Strict comparison keeps the first corner on ties, as the manager does.
                    if (bestDistance > distance) {
                        best = i;
                        bestDistance = distance;
                    }
                }
                // The same bit mapping becomes grid offsets: x +1, y +36, z +6.
                base = grid[g + ((best & 4) == 0 ? 0 : 1) + ((best & 2) == 0 ? 0 : LAYER) + ((best & 1) == 0 ? 0 : ROW)];
            }
            return base;
        }
        // Outside the grid, the manager answers from the noise biome source.
        return manager.method_22393(pos);
    }
}
