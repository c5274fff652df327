// Stand-in for Minecraft's class_5284 (noise generator settings: heights, blocks, fluid level, router, surface rule), written for this project's callers.
package net.minecraft;

public record class_5284(class_5309 comp_474, class_2680 defaultBlock, class_2680 defaultFluid, int seaLevel, class_6953 noiseRouter, class_6686.class_6708 surfaceRule) {
}
