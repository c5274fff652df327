// Stand-in for Minecraft's class_9770 (chunk generation step: brings a chunk to its target status), written for this project's callers.
package net.minecraft;

import java.util.concurrent.CompletableFuture;

public record class_9770(class_2806 comp_2803) {
    /** Does a step's real work (block filling, features...) through the context's generator; set by the host. Null: steps only advance the status. */
    public static volatile Work work;

    public CompletableFuture<class_2791> method_60560(class_9312 context, class_9762<class_9761> cache, class_2791 chunk) {
        if (chunk.method_12009().method_12165(comp_2803)) {
            return CompletableFuture.completedFuture(chunk);
        }
        Work current = work;
        CompletableFuture<class_2791> done = current == null ? CompletableFuture.completedFuture(chunk)
                : current.run(this, context, cache, chunk);
        return done.thenApply(result -> {
            if (result instanceof class_2839 proto && !proto.method_12009().method_12165(comp_2803)) {
                proto.method_12308(comp_2803);
            }
            return result;
        });
    }

    @FunctionalInterface
    public interface Work {
        CompletableFuture<class_2791> run(class_9770 step, class_9312 context, class_9762<class_9761> cache, class_2791 chunk);
    }
}
