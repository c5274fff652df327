// Stand-in for Minecraft's world options (unnamed in the project's code), written for this project's callers.
package net.minecraft;

public record class_5285(long method_28028) {
}
