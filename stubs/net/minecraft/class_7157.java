// Stand-in for Minecraft's class_7157 (command build context), written for this project's callers.
package net.minecraft;

public class class_7157 {
}
