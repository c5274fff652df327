// Stand-in for Minecraft's level tick scheduler (unnamed in the project's code), written for this project's callers.
package net.minecraft;

public class class_6757<T> {
    /** Drops the ticks scheduled inside the box; this stand-in level schedules none yet. */
    public void method_39380(class_3341 box) {
    }
}
