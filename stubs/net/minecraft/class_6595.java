// Stand-in for Minecraft's data version (unnamed in the project's code), written for this project's callers.
package net.minecraft;

public record class_6595(int method_38494) {
}
