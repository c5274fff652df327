package com.example.pregen.terrain;

import com.example.pregen.mixin.BiomeManagerAccessor;

import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_4543;
import net.minecraft.class_6880;

/**
 * Biome zoom with memoised noise cells.
 *
 * <p>The zoom reads 4-block cells, so lookups for neighbouring blocks repeat the same cells. This
 * keeps every cell it has read in an open-addressed table and asks the source once per cell.
 *
 * <p>Identical by constructing the zoom exactly: the copy keeps the seed and the source and
 * replaces nothing but the cache in front of them.
 */
public final class FeatureBiomes extends class_4543 {
    /** Switched off with {@code -Dfastpregen.featureBiomes=false}. */
    public static volatile boolean enabled =
            Boolean.parseBoolean(System.getProperty("fastpregen.featureBiomes", "true"));

    /**
     * Kept here because the zoom arithmetic in method_22393 needs both the source and the seed.
     */
    private final class_4543.class_4544 source;
    private final long zoomSeed;

    // Open-addressed table of cell keys and their biomes; the length stays a power of two.
    private long[] keys = new long[256];
    /**
     * A slot is empty when its value is null, since 0 is itself a valid packed key.
     */
    private Object[] values = new Object[256];
    private int size;

    public FeatureBiomes(class_4543.class_4544 source, long zoomSeed) {
        super(source, zoomSeed);
        this.source = source;
        this.zoomSeed = zoomSeed;
    }

    @SuppressWarnings("unchecked")
    private class_6880<class_1959> cell(int qx, int qy, int qz) {
        long key = class_2338.method_10064(qx, qy, qz);
        int mask = keys.length - 1;
        // Multiplies by a fixed odd constant and takes bits from the top of the product, so keys
        // that differ only in low bits still spread; the mask keeps the slot inside the table.
        int slot = (int) ((key * -7046029254386353131L) >>> 40) & mask;
        while (values[slot] != null) {
            if (keys[slot] == key) {
                return (class_6880<class_1959>) values[slot];
            }
            slot = (slot + 1) & mask;
        }
        class_6880<class_1959> biome = source.method_16359(qx, qy, qz);
        keys[slot] = key;
        values[slot] = biome;
        // Grows once more than three quarters of the slots are used: 256 slots grow on the 193rd
        // entry (193 * 4 = 772 > 768). This keeps an empty slot free, so every probe loop ends.
        if (++size * 4 > keys.length * 3) {
            grow();
        }
        return biome;
    }

    /**
     * Re-inserts into a table twice as long. The old keys are distinct, so no key comparison is
     * needed, only a free slot.
     */
    private void grow() {
        long[] old = keys;
        Object[] oldValues = values;
        keys = new long[old.length * 2];
        values = new Object[oldValues.length * 2];
        int mask = keys.length - 1;
        for (int i = 0; i < old.length; i++) {
            if (oldValues[i] == null) {
                continue;
            }
            int slot = (int) ((old[i] * -7046029254386353131L) >>> 40) & mask;
            while (values[slot] != null) {
                slot = (slot + 1) & mask;
            }
            keys[slot] = old[i];
            values[slot] = oldValues[i];
        }
    }

    @Override
    public class_6880<class_1959> method_22393(class_2338 pos) {
        // The corners and arithmetic of the vanilla zoom, around the memoised cells.
        int nx = pos.method_10263() - 2;
        int ny = pos.method_10264() - 2;
        int nz = pos.method_10260() - 2;
        // Arithmetic shift and mask split the shifted coordinate into cell and fraction, flooring
        // for negatives: x = 5 gives nx = 3, qx = 0, fx = 0.75; x = 1 gives nx = -1, qx = -1, fx =
        // 0.75.
        int qx = nx >> 2;
        int qy = ny >> 2;
        int qz = nz >> 2;
        class_6880<class_1959> whole = cell(qx, qy, qz);
        // When all eight corner cells hold the same biome, every choice below returns it, so the
        // distance work is skipped.
        if (whole == cell(qx, qy, qz + 1) && whole == cell(qx, qy + 1, qz)
                && whole == cell(qx, qy + 1, qz + 1) && whole == cell(qx + 1, qy, qz)
                && whole == cell(qx + 1, qy, qz + 1) && whole == cell(qx + 1, qy + 1, qz)
                && whole == cell(qx + 1, qy + 1, qz + 1)) {
            return whole;
        }
        double fx = (nx & 3) / 4.0;
        double fy = (ny & 3) / 4.0;
        double fz = (nz & 3) / 4.0;
        int chosen = 0;
        double best = Double.POSITIVE_INFINITY;
        // Bit 4 selects x, bit 2 selects y and bit 1 selects z. A clear bit takes the lower cell
        // with the fraction unchanged; a set bit takes the upper cell with the fraction minus 1.
        for (int i = 0; i < 8; i++) {
            boolean x0 = (i & 4) == 0;
            boolean y0 = (i & 2) == 0;
            boolean z0 = (i & 1) == 0;
            double d = BiomeManagerAccessor.pregen$fiddledDistance(zoomSeed,
                    x0 ? qx : qx + 1, y0 ? qy : qy + 1, z0 ? qz : qz + 1,
                    x0 ? fx : fx - 1, y0 ? fy : fy - 1, z0 ? fz : fz - 1);
            // Strict comparison, so on a tie the lower index stays chosen.
            if (best > d) {
                chosen = i;
                best = d;
            }
        }
        return cell((chosen & 4) == 0 ? qx : qx + 1, (chosen & 2) == 0 ? qy : qy + 1,
                (chosen & 1) == 0 ? qz : qz + 1);
    }
}
