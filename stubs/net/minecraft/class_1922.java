// Stand-in for Minecraft's class_1922 (block getter), written for this project's callers.
package net.minecraft;

public interface class_1922 extends class_5539 {
}
