// Stand-in for Minecraft's class_3193 (server chunk holder: a position the chunk map tracks), written for this project's callers.
package net.minecraft;

import java.util.concurrent.CompletableFuture;

public class class_3193 extends class_9761 {
    private final int level;
    private final CompletableFuture<?> saving = CompletableFuture.completedFuture(null);

    public class_3193(class_1923 pos, int level) {
        super(pos);
        this.level = level;
    }

    @Override public int method_14005() { return level; }
    @Override public int method_17208() { return level; }

    /** Completes once the holder's pending save is written. */
    public CompletableFuture<?> method_14000() {
        // This future is always already complete here, where Minecraft's future follows the
        // holder's pending save.
        return saving;
    }
}
