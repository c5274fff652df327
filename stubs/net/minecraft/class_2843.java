// Stand-in for Minecraft's class_2843 (chunk upgrade data; the project only passes the empty one), written for this project's callers.
package net.minecraft;

public final class class_2843 {
    public static final class_2843 field_12950 = new class_2843();

    private class_2843() {
    }
}
