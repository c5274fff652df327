// Stand-in for Minecraft's save progress listener (unnamed in the project's code), written for this project's callers.
package net.minecraft;

public interface class_3536 {
}
