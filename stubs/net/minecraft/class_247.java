// Stand-in for Minecraft's class_247 (boolean operator joining two shapes), written for this project's callers.
package net.minecraft;

@FunctionalInterface
public interface class_247 {
    /** True where the two shapes differ. */
    class_247 field_16892 = (a, b) -> a != b;

    boolean apply(boolean first, boolean second);
}
