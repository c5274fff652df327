// Stand-in for Minecraft's class_2265 (column position x, z), written for this project's callers.
package net.minecraft;

public record class_2265(int comp_638, int comp_639) {
}
