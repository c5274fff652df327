// Stand-in for Minecraft's class_3558 (a light engine part; the project only names the class), written for this project's callers.
package net.minecraft;

public class class_3558 {
}
