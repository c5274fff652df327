// Stand-in for Minecraft's per-level server data (unnamed in the project's code), written for this project's callers.
package net.minecraft;

public interface class_5268 {
}
