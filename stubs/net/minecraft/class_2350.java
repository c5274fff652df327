// Stand-in for Minecraft's class_2350 (direction), written for this project's callers.
package net.minecraft;

public enum class_2350 {
    DOWN(0, -1, 0), UP(0, 1, 0), field_11043(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    public final int stepX;
    public final int stepY;
    public final int stepZ;

    class_2350(int stepX, int stepY, int stepZ) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
    }

    /**
     * Throws on an unmatched step; Minecraft's own lookup returns null.
     */
    static class_2350 of(int x, int y, int z) {
        for (class_2350 d : values()) if (d.stepX == x && d.stepY == y && d.stepZ == z) return d;
        throw new IllegalArgumentException(x + "," + y + "," + z);
    }
}
