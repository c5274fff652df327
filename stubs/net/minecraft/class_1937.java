// Stand-in for Minecraft's class_1937 (level base type), written for this project's callers.
package net.minecraft;

public abstract class class_1937 implements class_1922 {
    public static final class_5321<class_1937> OVERWORLD = class_5321.method_29179(class_7924.field_41223, class_2960.method_60654("overworld"));
}
