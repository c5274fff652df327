// Stand-in for Minecraft's class_4543 (biome manager: zoomed biome lookup over noise biomes), written for this project's callers.
package net.minecraft;

import com.google.common.hash.Hashing;

public class class_4543 {
    private final class_4544 field_20640;
    private final long field_20641;

    public class_4543(class_4544 source, long zoomSeed) {
        this.field_20640 = source;
        this.field_20641 = zoomSeed;
    }

    /** The zoom seed of a world seed. */
    public static long method_27984(long seed) {
        return Hashing.sha256().hashLong(seed).asLong();
    }

    /** The biome of the nearest of the eight surrounding quart cells, by jittered distance. */
    public class_6880<class_1959> method_22393(class_2338 pos) {
        int nx = pos.method_10263() - 2, ny = pos.method_10264() - 2, nz = pos.method_10260() - 2;
        int qx = nx >> 2, qy = ny >> 2, qz = nz >> 2;
        double fx = (nx & 3) / 4.0, fy = (ny & 3) / 4.0, fz = (nz & 3) / 4.0;
        int chosen = 0;
        double best = Double.POSITIVE_INFINITY;
        for (int i = 0; i < 8; i++) {
            boolean lx = (i & 4) == 0, ly = (i & 2) == 0, lz = (i & 1) == 0;
            double d = method_38106(field_20641, lx ? qx : qx + 1, ly ? qy : qy + 1, lz ? qz : qz + 1,
                    lx ? fx : fx - 1, ly ? fy : fy - 1, lz ? fz : fz - 1);
            if (best > d) {
                chosen = i;
                best = d;
            }
        }
        return field_20640.method_16359((chosen & 4) == 0 ? qx : qx + 1, (chosen & 2) == 0 ? qy : qy + 1, (chosen & 1) == 0 ? qz : qz + 1);
    }

    private static double method_38106(long seed, int x, int y, int z, double fx, double fy, double fz) {
        long s = next(next(next(next(next(next(seed, x), y), z), x), y), z);
        double ox = jitter(s);
        s = next(s, seed);
        double oy = jitter(s);
        s = next(s, seed);
        double oz = jitter(s);
        return (fz + oz) * (fz + oz) + (fy + oy) * (fy + oy) + (fx + ox) * (fx + ox);
    }

    private static long next(long state, long add) {
        return state * (state * 6364136223846793005L + 1442695040888963407L) + add;
    }

    private static double jitter(long state) {
        return (Math.floorMod(state >> 24, 1024) / 1024.0 - 0.5) * 0.9;
    }

    public interface class_4544 {
        class_6880<class_1959> method_16359(int quartX, int quartY, int quartZ);
    }
}
