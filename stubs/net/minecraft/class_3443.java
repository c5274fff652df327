// Stand-in for Minecraft's class_3443 (structure piece), written for this project's callers.
package net.minecraft;

public class class_3443 {
    protected final class_3341 box;

    public class_3443(class_3341 box) {
        this.box = box;
    }

    /** Fills the piece-relative box with the selector's picks, inside chunkBox only; edge is true on the box's faces. */
    protected void method_14938(class_5281 level, class_3341 chunkBox, int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
            boolean skipAir, class_5819 random, class_3444 selector) {
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    // Local coordinates are only offset from the box's minimum, where Minecraft
                    // also mirrors and rotates them by the piece's facing.
                    class_2338 pos = new class_2338(box.method_35415() + x, box.method_35416() + y, box.method_35417() + z);
                    if (!inside(chunkBox, pos) || skipAir && level.method_8392(pos.method_10263() >> 4, pos.method_10260() >> 4).method_8320(pos).method_26215()) continue;
                    selector.method_14948(random, x, y, z, y == minY || y == maxY || x == minX || x == maxX || z == minZ || z == maxZ);
                    level.method_8392(pos.method_10263() >> 4, pos.method_10260() >> 4).method_12010(pos, selector.method_14947(), false);
                }
            }
        }
    }

    private static boolean inside(class_3341 b, class_2338 p) {
        return p.method_10263() >= b.method_35415() && p.method_10263() <= b.method_35418() && p.method_10264() >= b.method_35416()
                && p.method_10264() <= b.method_35419() && p.method_10260() >= b.method_35417() && p.method_10260() <= b.method_35420();
    }

    /** Chooses the block for each position of a box; method_14947 answers the last choice. */
    public abstract static class class_3444 {
        protected class_2680 next;

        public abstract void method_14948(class_5819 random, int x, int y, int z, boolean edge);

        public class_2680 method_14947() {
            return next;
        }
    }
}
