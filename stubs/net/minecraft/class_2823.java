// Stand-in for Minecraft's class_2823 (what a light engine gets its chunks and level from), written for this project's callers.
package net.minecraft;

public interface class_2823 {
    class_8527 method_12246(int chunkX, int chunkZ);

    class_1922 method_16399();
}
