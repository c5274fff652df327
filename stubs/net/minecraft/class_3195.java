// Stand-in for Minecraft's class_3195 (structure), written for this project's callers.
package net.minecraft;

public abstract class class_3195 {
    /** What a structure's layout is built from. */
    public record class_7149(class_1923 chunk, class_5819 random) {
    }
}
