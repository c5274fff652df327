// Stand-in for Minecraft's difficulty (unnamed in the project's code), written for this project's callers.
package net.minecraft;

public enum class_1267 {
    PEACEFUL, EASY, NORMAL, HARD
}
