// Stand-in for Minecraft's class_2470 (rotation of a structure layout), written for this project's callers.
package net.minecraft;

public enum class_2470 {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90
}
