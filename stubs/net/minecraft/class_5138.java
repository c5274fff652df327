// Stand-in for Minecraft's class_5138 (structure manager, per level or per region), written for this project's callers.
package net.minecraft;

public final class class_5138 {
    private final class_5281 region;

    /** The manager of a whole level, when region is null. */
    public class_5138(class_5281 region) {
        this.region = region;
    }

    public class_5138 method_29951(class_3233 region) {
        return new class_5138(region);
    }
}
