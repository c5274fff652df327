// Stand-in for Minecraft's class_3900 (chunk task priority sorter: wraps a task with its chunk and queue level), written for this project's callers.
package net.minecraft;

import java.util.function.IntSupplier;

public final class class_3900 {
    private class_3900() {
    }

    public static class_3946<Runnable> method_17626(Runnable task, long pos, IntSupplier level) {
        return new class_3946<>(task, pos, level);
    }

    public record class_3946<T>(T task, long pos, IntSupplier level) {
    }
}
