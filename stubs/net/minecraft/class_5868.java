// Stand-in for Minecraft's class_5868 (world-generation context: heights), written for this project's callers.
package net.minecraft;

public record class_5868(int minY, int height) {
}
