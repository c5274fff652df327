// Stand-in for Minecraft's class_4990 (rotations of the block grid about the vertical axis), written for this project's callers.
package net.minecraft;

public enum class_4990 {
    IDENTITY(0), ROT_90(1), ROT_180(2), ROT_270(3);

    private final int quarterTurns;
    private class_2350[] rotated;

    class_4990(int quarterTurns) {
        this.quarterTurns = quarterTurns;
    }

    /** Rotates a direction clockwise seen from above; the table is filled on first use. */
    public class_2350 method_26388(class_2350 direction) {
        if (rotated == null) {
            class_2350[] table = new class_2350[class_2350.values().length];
            for (class_2350 d : class_2350.values()) {
                int x = d.stepX, z = d.stepZ;
                for (int i = 0; i < quarterTurns; i++) {
                    int t = x;
                    x = -z;
                    z = t;
                }
                table[d.ordinal()] = class_2350.of(x, d.stepY, z);
            }
            rotated = table;
        }
        return rotated[direction.ordinal()];
    }
}
