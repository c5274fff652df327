/*
 * Keeps a per-thread counter of open marks, and isActive() is true while it is above zero. enter()
 * and close() must pair up on one thread. Nested pairs only move the count, so an inner close
 * never clears an outer mark.
 */
package com.example.pregen.terrain;

/**
 * Marks the current thread as doing grid terrain work, so the mixins take their shortcuts only
 * there. Marks nest: the surface step runs inside the fill task, and the thread stays marked until
 * the outermost mark is closed.
 */
public final class TerrainGenerationContext implements AutoCloseable {
    /** Per thread: how many marks are open. */
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    /**
     * The thread's own counter, taken at enter(), so close() lowers the count of the thread that
     * opened the mark.
     */
    private final int[] depth;

    private TerrainGenerationContext(int[] depth) {
        this.depth = depth;
    }

    public static boolean isActive() {
        return DEPTH.get()[0] > 0;
    }

    /** Opens a mark on this thread; close it on the same thread, as try-with-resources does. */
    public static TerrainGenerationContext enter() {
        int[] depth = DEPTH.get();
        // Nesting example: the fill task enters (count 1), the surface step enters (2) and then
        // closes (1), and isActive() stays true until the fill task closes (0).
        depth[0]++;
        return new TerrainGenerationContext(depth);
    }

    @Override
    public void close() {
        depth[0]--;
    }
}
