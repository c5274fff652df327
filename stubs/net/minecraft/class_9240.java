// Stand-in for Minecraft's region storage info (level, dimension, kind; unnamed in the project's code), written for this project's callers.
package net.minecraft;

public record class_9240(String level, class_5321<class_1937> dimension, String type) {
}
