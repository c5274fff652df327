// Stand-in for Minecraft's class_3532 (math helpers), written for this project's callers.
package net.minecraft;

public final class class_3532 {
    private class_3532() {
    }

    public static int method_48116(int a, int b) {
        return Math.floorDiv(a, b);
    }

    public static int method_15386(float value) {
        return (int) Math.ceil(value);
    }
}
