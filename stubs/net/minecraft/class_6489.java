// Stand-in for Minecraft's game version (unnamed in the project's code), written for this project's callers.
package net.minecraft;

public record class_6489(String method_48019, class_6595 method_37912) {
}
