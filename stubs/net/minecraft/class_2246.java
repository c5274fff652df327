// Stand-in for Minecraft's class_2246 (block constants), written for this project's callers.
package net.minecraft;

public final class class_2246 {
    public static final class_2248 field_10124 = new class_2248(class_3611.EMPTY);
    public static final class_2248 field_10340 = new class_2248(class_3611.EMPTY);
    public static final class_2248 field_10382 = new class_2248(class_3611.WATER);
    public static final class_2248 field_10164 = new class_2248(class_3611.LAVA);
    public static final class_2248 field_9987 = new class_2248(class_3611.EMPTY);
    public static final class_2248 field_10566 = new class_2248(class_3611.EMPTY);
    public static final class_2248 field_10219 = new class_2248(class_3611.EMPTY);
    public static final class_2248 field_10445 = new class_2248(class_3611.EMPTY);

    private class_2246() {
    }
}
