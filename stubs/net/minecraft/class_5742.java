// Stand-in for Minecraft's class_5742 (quart, 4-block, coordinates), written for this project's callers.
package net.minecraft;

public final class class_5742 {
    private class_5742() {
    }

    public static int method_33100(int block) {
        return block >> 2;
    }

    public static int method_33101(int quart) {
        return quart << 2;
    }
}
