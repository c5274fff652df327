// Stand-in for Minecraft's class_1944 (light layer: sky or block), written for this project's callers.
package net.minecraft;

public enum class_1944 {
    field_9284,
    field_9282
}
