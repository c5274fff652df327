// Stand-in for Minecraft's class_155 (shared constants: the game version), written for this project's callers.
package net.minecraft;

public final class class_155 {
    /**
     * Always this fixed version, while Minecraft reports the running game's own.
     */
    private static final class_6489 VERSION = new class_6489("1.21.1", new class_6595(3955));

    private class_155() {
    }

    public static class_6489 method_16673() {
        return VERSION;
    }
}
