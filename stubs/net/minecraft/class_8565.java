// Stand-in for Minecraft's random sequences of a level (unnamed in the project's code), written for this project's callers.
package net.minecraft;

public class class_8565 {
}
