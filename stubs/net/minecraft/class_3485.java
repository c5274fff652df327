// Stand-in for Minecraft's class_3485 (structure template manager), written for this project's callers.
package net.minecraft;

public class class_3485 {
}
