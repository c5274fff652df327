package com.example.pregen;

import java.util.concurrent.CompletableFuture;

import net.minecraft.class_2791;
import net.minecraft.class_2804;

/** Takes the block and sky light computed for a chunk. */
public interface LitChunkTaker {
    /**
     * Returns a future so the caller can wait until the light is taken.
     */
    CompletableFuture<?> pregen$takeLitChunk(class_2791 target, class_2804[] block, class_2804[] sky);
}
