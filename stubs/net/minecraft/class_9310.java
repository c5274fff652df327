// Stand-in for Minecraft's class_9310 (the status step bodies; the project only names the class), written for this project's callers.
package net.minecraft;

public final class class_9310 {
    private class_9310() {
    }
}
