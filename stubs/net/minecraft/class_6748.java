// Stand-in for Minecraft's class_6748 (blender with old-world terrain), written for this project's callers.
package net.minecraft;

public final class class_6748 {
    private static final class_6748 EMPTY = new class_6748();

    private class_6748() {
    }

    public static class_6748 method_39336() {
        return EMPTY;
    }

    /** The stand-in keeps no old-world blending data, so every region blends with nothing. */
    public static class_6748 method_39342(class_3233 region) {
        return EMPTY;
    }
}
