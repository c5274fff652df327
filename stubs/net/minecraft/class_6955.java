// Stand-in for Minecraft's class_6955 (a terrain-noise class, known here only by identity), written for this project's callers.
package net.minecraft;

public final class class_6955 {
}
