// Stand-in for Minecraft's biome source (unnamed in the project's code), written for this project's callers.
package net.minecraft;

public interface BiomeSource {
    class_6880<class_1959> method_38109(int quartX, int quartY, int quartZ, ClimateSampler sampler);
}
