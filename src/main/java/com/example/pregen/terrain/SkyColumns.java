package com.example.pregen.terrain;

import com.example.pregen.PreGenMod;
import com.example.pregen.mixin.NoiseChunkAccessor;
import com.example.pregen.mixin.NoiseInterpolatorAccessor;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.class_6568;

/**
 * The corner levels of a noise chunk that are proven to be sky, so they need not be computed.
 *
 * <p>A cell is sky from the level at which both the aquifer answers air for non-positive density
 * and the upper bound of the terrain function stays below {@link #BELOW} at all four of its corner
 * columns.
 */
public final class SkyColumns {
    /** Switched off with {@code -Dfastpregen.skyColumns=false}. */
    public static volatile boolean enabled =
            Boolean.parseBoolean(System.getProperty("fastpregen.skyColumns", "true"));

    /** Set with {@code -Dfastpregen.skyColumns.verify}. */
    public static final boolean VERIFY = Boolean.getBoolean("fastpregen.skyColumns.verify");

    /** The bound below which a terrain value counts as sky. */
    static final double BELOW = -0.01;

    /** Reasons already logged, so each is told once. */
    private static final Set<String> REASONS = ConcurrentHashMap.newKeySet();

    /**
     * Logs each distinct reason once and returns null, so callers can write return none(...).
     */
    private static SkyColumns none(String reason) {
        if (REASONS.add(reason)) {
            PreGenMod.LOGGER.info("[PreGen] Sky corners: some chunks compute all of them ({})", reason);
        }
        return null;
    }

    /** Per corner column, laid out [x][z]: the number of levels that are computed exactly. */
    final int[] exactLevels;

    /** Per cell, laid out [cx][cz]: the cell level from which the cell is sky. */
    final int[] skyFrom;

    private SkyColumns(int[] exactLevels, int[] skyFrom) {
        this.exactLevels = exactLevels;
        this.skyFrom = skyFrom;
    }

    /**
     * The sky levels of one noise chunk, or null when nothing can be proven here.
     */
    static SkyColumns of(
            NoiseChunkAccessor access, NoiseChunkCells cells, DensityBounds bounds, AquiferAirProof proof,
            int blockX, int blockZ, int cellMinY, int cellCountY, int cellCountXZ,
            int cellWidth, int cellHeight) {
        if (!cells.pregen$plain()) {
            return none("structure pieces near the chunk, or older chunks blended in");
        }
        // Per cell: the lowest level from which the aquifer answers air down from the top.
        int[] airFrom = new int[cellCountXZ * cellCountXZ];
        boolean byY = proof.pregen$fluidByYOnly();
        int lowestAir = cellCountY;
        for (int cx = 0; cx < cellCountXZ; cx++) {
            for (int cz = 0; cz < cellCountXZ; cz++) {
                int from = cellCountY;
                // A fluid that depends on y only answers every column like the first one.
                if (!byY || (cx | cz) == 0) {
                    // Walks down from the top level while the aquifer answers air; level 0 is
                    // never tested. from ends at the lowest level of that unbroken run, or stays
                    // at cellCountY when the top level is not air.
                    for (int level = cellCountY - 1; level > 0
                            && proof.pregen$airAtNonPositiveDensity(
                            blockX + cx * cellWidth, (cellMinY + level) * cellHeight,
                            blockZ + cz * cellWidth, cellWidth, cellHeight); level--) {
                        from = level;
                    }
                } else {
                    from = airFrom[0];
                }
                airFrom[cx * cellCountXZ + cz] = from;
                lowestAir = Math.min(lowestAir, from);
            }
        }
        if (lowestAir >= cellCountY) {
            return none("the aquifer answers no level with air");
        }
        // The first interpolated function that alone is non-positive whenever its bound is.
        class_6568.class_5917 deflator = null;
        // The block range of the chunk's cells: cellMinY = -8, cellHeight = 8 and cellCountY = 48
        // give bottom -64 and top 319.
        int bottom = cellMinY * cellHeight;
        int top = (cellMinY + cellCountY) * cellHeight - 1;
        // The interpolators are tried in order, and the first one that qualifies is used.
        for (class_6568.class_5917 candidate : access.pregen$getInterpolators()) {
            if (bounds.nonPositiveWhenAtMost(candidate, BELOW, bottom, top)) {
                deflator = candidate;
                break;
            }
        }
        if (deflator == null) {
            return none("no interpolated function decides a cell alone");
        }
        double[][] valuesX = ((NoiseInterpolatorAccessor) deflator).pregen$getSlice0();
        // Corner columns number one more than the cells in each direction.
        if (valuesX.length != cellCountXZ + 1 || valuesX[0].length != cellCountY + 1) {
            return none("corner columns of another shape");
        }
        DensityBounds upper = DensityBounds.compileAtPoint(
                ((NoiseInterpolatorAccessor) deflator).pregen$getNoiseFiller());
        if (!upper.decidable()) {
            return none("the terrain function has no bounds");
        }
        int size = cellCountXZ + 1;
        int levels = cellCountY + 1;
        int topLevel = cellMinY + levels - 1;
        int topSide = topLevel * cellHeight;
        // Per corner column: the lowest level from which the upper bound up to the top stays below.
        int[] negativeFrom = new int[size * size];
        for (int lx = 0; lx < size; lx++) {
            for (int lz = 0; lz < size; lz++) {
                int x = blockX + lx * cellWidth;
                int z = blockZ + lz * cellWidth;
                // Binary search over the levels, starting at the lowest air level.
                int lo = lowestAir, hi = levels;
                while (lo < hi) {
                    int mid = (lo + hi) >>> 1;
                    if (upper.upperOver(x, z, (cellMinY + mid) * cellHeight, topSide) < BELOW) {
                        hi = mid;
                    } else {
                        lo = mid + 1;
                    }
                }
                negativeFrom[lx * size + lz] = hi;
            }
        }
        int[] skyFrom = new int[cellCountXZ * cellCountXZ];
        boolean any = false;
        for (int cx = 0; cx < cellCountXZ; cx++) {
            for (int cz = 0; cz < cellCountXZ; cz++) {
                // A cell is sky only where all four of its corner columns are below, so it takes
                // the highest of their levels.
                int from = Math.max(
                        Math.max(negativeFrom[cx * size + cz], negativeFrom[cx * size + cz + 1]),
                        Math.max(negativeFrom[(cx + 1) * size + cz], negativeFrom[(cx + 1) * size + cz + 1]));
                from = Math.max(from, airFrom[cx * cellCountXZ + cz]);
                skyFrom[cx * cellCountXZ + cz] = from;
                // A value of cellCountY means the cell is not sky.
                any |= from < cellCountY;
            }
        }
        if (!any) {
            return none("no cell proven to be sky");
        }
        // A corner column is needed exactly up to one level above the highest sky start of its cells.
        int[] exactLevels = new int[size * size];
        long skipped = 0;
        for (int lx = 0; lx < size; lx++) {
            for (int lz = 0; lz < size; lz++) {
                // The cells touching corner column (lx, lz).
                int binding = 0;
                // Corner lx touches cells lx - 1 and lx, clipped to the grid: with 4 cells, corner
                // 0 touches only cell 0 and corner 4 only cell 3.
                for (int cx = Math.max(lx - 1, 0); cx <= Math.min(lx, cellCountXZ - 1); cx++) {
                    for (int cz = Math.max(lz - 1, 0); cz <= Math.min(lz, cellCountXZ - 1); cz++) {
                        binding = Math.max(binding, skyFrom[cx * cellCountXZ + cz]);
                    }
                }
                // Levels 0 to binding are computed: with 9 levels and binding 5 that makes 6 exact
                // and 3 skipped. A cell that is not sky (binding = cellCountY) keeps all levels.
                int exact = Math.min(levels, binding + 1);
                exactLevels[lx * size + lz] = exact;
                skipped += levels - exact;
            }
        }
        CORNERS.add(skipped);
        return new SkyColumns(exactLevels, skyFrom);
    }

    public static final LongAdder CELLS = new LongAdder();

    /** Corner levels skipped since startup. */
    public static final LongAdder CORNERS = new LongAdder();

    public static final LongAdder FAILED = new LongAdder();
}
