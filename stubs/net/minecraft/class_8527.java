// Stand-in for Minecraft's class_8527 (a chunk as the light engine sees it), written for this project's callers.
package net.minecraft;

public interface class_8527 {
}
