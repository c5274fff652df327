// Stand-in for Minecraft's NBT tag type (unnamed in the project's code), written for this project's callers.
package net.minecraft;

public record class_4614(byte id) {
}
