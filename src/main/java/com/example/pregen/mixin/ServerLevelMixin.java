package com.example.pregen.mixin;

import com.example.pregen.InMemoryChunkGrid;

import net.minecraft.class_2791;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips this call on the grid's worker threads while the server is stopping; other
 * threads are unaffected.
 */
@Mixin(class_3218.class)
public abstract class ServerLevelMixin {
    @Inject(method = "method_39778", at = @At("HEAD"), cancellable = true)
    private void pregen$skipWhileStopping(final class_2791 chunk, final CallbackInfo ci) {
        // Both conditions must hold. The thread check limits skipping to grid workers, and
        // method_3750 gates it on the server stopping.
        if (Thread.currentThread() instanceof InMemoryChunkGrid.WorkerThread
                && ((class_3218) (Object) this).method_8503().method_3750()) ci.cancel();
    }
}
