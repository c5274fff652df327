// Stand-in for Minecraft's class_2902 (heightmap: first free Y per column, packed like the saved format), written for this project's callers.
package net.minecraft;

import java.util.Set;
import java.util.function.Predicate;

public final class class_2902 {
    private final class_2791 chunk;
    private final class_2903 type;
    private final class_3508 data;

    public class_2902(class_2791 chunk, class_2903 type) {
        this.chunk = chunk;
        this.type = type;
        this.data = new class_3508(32 - Integer.numberOfLeadingZeros(chunk.method_31605()), 256);
    }

    public static void method_16684(class_2791 chunk, Set<class_2903> types) {
        int minY = chunk.method_31607();
        for (class_2903 type : types) {
            class_2902 map = chunk.method_12032(type);
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    int y = minY + chunk.method_31605() - 1;
                    while (y >= minY && !type.predicate.test(chunk.blockAt(x, y, z))) y--;
                    map.set(x, z, y + 1);
                }
            }
        }
    }

    public boolean method_12597(int x, int y, int z, class_2680 state) {
        int top = method_12603(x, z);
        if (y <= top - 2) return false;
        if (type.predicate.test(state)) {
            if (y < top) return false;
            set(x, z, y + 1);
            return true;
        }
        if (y != top - 1) return false;
        int below = y - 1;
        while (below >= chunk.method_31607() && !type.predicate.test(chunk.blockAt(x, below, z))) below--;
        set(x, z, below + 1);
        return true;
    }

    public int method_12603(int x, int z) {
        return data.get(x + z * 16) + chunk.method_31607();
    }

    public long[] method_12598() {
        return data.method_15212();
    }

    void setRaw(long[] raw) {
        long[] own = data.method_15212();
        // A wrong length throws here; Minecraft's logs a warning and recomputes the heightmap
        // instead.
        if (raw.length != own.length) throw new IllegalArgumentException("heightmap data of " + raw.length + " longs, expected " + own.length);
        System.arraycopy(raw, 0, own, 0, own.length);
    }

    private void set(int x, int z, int y) {
        data.set(x + z * 16, y - chunk.method_31607());
    }

    /**
     * Predicates are coarser than Minecraft's, where both ocean-floor kinds test blocksMotion,
     * MOTION_BLOCKING also counts fluids, and the no-leaves kind skips leaves.
     */
    public enum class_2903 {
        WORLD_SURFACE_WG(false, s -> !s.method_26215()),
        WORLD_SURFACE(true, s -> !s.method_26215()),
        field_13195(false, s -> !s.method_26215() && s.method_26227().method_15769()),
        OCEAN_FLOOR(false, s -> !s.method_26215() && s.method_26227().method_15769()),
        MOTION_BLOCKING(true, s -> !s.method_26215()),
        MOTION_BLOCKING_NO_LEAVES(false, s -> !s.method_26215());

        private final boolean client;
        private final Predicate<class_2680> predicate;

        class_2903(boolean client, Predicate<class_2680> predicate) {
            this.client = client;
            this.predicate = predicate;
        }

        public String method_12605() {
            return this == field_13195 ? "OCEAN_FLOOR_WG" : name();
        }

        public boolean method_20454() {
            return client;
        }

        public Predicate<class_2680> method_16402() {
            return predicate;
        }
    }
}
