/*
 * Replaces the static full-block shape test with the worker's cached answer when it is called on a
 * grid worker thread, and leaves every other caller alone.
 */
package com.example.pregen.mixin;

import com.example.pregen.InMemoryChunkGrid;

import net.minecraft.class_2248;
import net.minecraft.class_265;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * On grid worker threads, answer the full-block shape test from the worker's own cache.
 */
@Mixin(class_2248.class)
public abstract class BlockMixin {
    /**
     * The test is static, so the hook is static too. Other threads keep the vanilla answer.
     */
    @Inject(method = "method_9614", at = @At("HEAD"), cancellable = true)
    private static void pregen$workerShapeCache(class_265 shape, CallbackInfoReturnable<Boolean> cir) {
        // Setting a return value cancels the vanilla body. On any other thread the hook returns
        // without setting one, so vanilla runs as usual.
        if (Thread.currentThread() instanceof InMemoryChunkGrid.WorkerThread worker) {
            cir.setReturnValue(worker.isShapeFullBlock(shape));
        }
    }
}
