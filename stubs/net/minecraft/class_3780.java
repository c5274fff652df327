// Stand-in for Minecraft's class_3780 (structure junction), written for this project's callers.
package net.minecraft;

/**
 * Only the source position is kept here; Minecraft's junction also carries a y delta and a
 * projection.
 */
public final class class_3780 {
    private final int x;
    private final int y;
    private final int z;

    public class_3780(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int method_16610() {
        return x;
    }

    public int method_16611() {
        return y;
    }

    public int method_16609() {
        return z;
    }
}
