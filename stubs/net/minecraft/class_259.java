// Stand-in for Minecraft's class_259 (voxel shape helpers), written for this project's callers.
package net.minecraft;

import java.util.BitSet;

public final class class_259 {
    private static final class_265 BLOCK;

    static {
        BitSet all = new BitSet(4096);
        all.set(0, 4096);
        BLOCK = new class_265(all);
    }

    private class_259() {
    }

    public static class_265 method_1077() {
        return BLOCK;
    }

    /** Whether the operator holds for any cell of the two shapes. */
    public static boolean method_1074(class_265 first, class_265 second, class_247 op) {
        // An operator that is true for two empty cells is not refused here, unlike in Minecraft.
        for (int i = 0; i < 4096; i++) {
            if (op.apply(first.cells.get(i), second.cells.get(i))) return true;
        }
        return false;
    }
}
