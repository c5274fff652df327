// Stand-in for Minecraft's class_1959 (biome), written for this project's callers.
package net.minecraft;

public final class class_1959 {
}
