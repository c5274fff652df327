// Stand-in for Minecraft's class_5218 (a file or folder of a world), written for this project's callers.
package net.minecraft;

public record class_5218(String id) {
    public static final class_5218 field_24188 = new class_5218(".");
}
