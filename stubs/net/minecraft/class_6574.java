// Stand-in for Minecraft's class_6574 (positional random factory), written for this project's callers.
package net.minecraft;

public final class class_6574 {
    private final long seed;

    public class_6574(long seed) {
        this.seed = seed;
    }

    public class_5819 method_38418(int x, int y, int z) {
        // Minecraft's splitters mix a position hash into their own seeds instead.
        return new class_5819(seed ^ x * 3129871L ^ z * 116129781L ^ y);
    }
}
