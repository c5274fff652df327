// Stand-in for Minecraft's class_2505 (byte quota for reading NBT; only the unlimited one is used), written for this project's callers.
package net.minecraft;

/**
 * Keeps no byte or depth count, unlike Minecraft's tracker.
 */
public final class class_2505 {
    private class_2505() {
    }

    public static class_2505 method_53898() {
        return new class_2505();
    }
}
