// Stand-in for Minecraft's class_7924 (registry keys), written for this project's callers.
package net.minecraft;

public final class class_7924 {
    public static final class_5321<class_2378<class_1959>> field_41236 = class_5321.ofRegistry(class_2960.method_60654("worldgen/biome"));
    public static final class_5321<class_2378<class_1937>> field_41223 = class_5321.ofRegistry(class_2960.method_60654("dimension"));

    private class_7924() {
    }
}
