/*
 * Two hooks on class_3215 let chunks held by an in-memory grid be found through the normal
 * lookups. The chunk lookup asks the grid first and skips the server whenever the grid answers.
 * The light chunk lookup lets the server answer first and then may swap in the grid's chunk. Both
 * hooks pass this cache's level, so the grid can tell which level is asking.
 */
package com.example.pregen.mixin;

import com.example.pregen.InMemoryChunkGrid;

import net.minecraft.class_2791;
import net.minecraft.class_2806;
import net.minecraft.class_3215;
import net.minecraft.class_3218;
import net.minecraft.class_8527;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hands grid chunks to grid workers and grid steps, and to the light engine while a grid lights
 * them. See {@link com.example.pregen.InMemoryChunkGrid} for more information.
 */
@Mixin(class_3215.class)
public abstract class ServerChunkCacheMixin {
    @Shadow @Final class_3218 field_13945;

    /**
     * A grid chunk of the requested status answers before the server looks; null leaves the call
     * to the server.
     */
    @Inject(method = "method_12121", at = @At("HEAD"), cancellable = true)
    private void pregen$gridChunk(int chunkX, int chunkZ, class_2806 status, boolean create,
            CallbackInfoReturnable<class_2791> cir) {
        // The create flag is never passed on, so a grid chunk is returned even when the caller
        // asked that nothing be created.
        class_2791 chunk = InMemoryChunkGrid.chunkForWorker(this.field_13945, chunkX, chunkZ, status);
        if (chunk != null) {
            cir.setReturnValue(chunk);
        }
    }

    /**
     * Runs after the server has answered, so its answer can be passed on as the held light chunk.
     */
    @Inject(method = "method_12246", at = @At("RETURN"), cancellable = true)
    private void pregen$gridLightChunk(int chunkX, int chunkZ, CallbackInfoReturnable<class_8527> cir) {
        class_8527 chunk = InMemoryChunkGrid.chunkForLighting(this.field_13945, chunkX, chunkZ,
            cir.getReturnValue());
        if (chunk != null) {
            cir.setReturnValue(chunk);
        }
    }
}
