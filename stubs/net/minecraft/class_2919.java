// Stand-in for Minecraft's class_2919 (world-generation random), written for this project's callers.
package net.minecraft;

public class class_2919 extends class_5819 {
    public class_2919(long seed) {
        super(seed);
    }
}
