// Stand-in for Minecraft's class_5847 (terrain adjustment of a structure piece), written for this project's callers.
package net.minecraft;

public enum class_5847 {
    /**
     * Minecraft's enum has more constants.
     */
    field_28922, BEARD
}
