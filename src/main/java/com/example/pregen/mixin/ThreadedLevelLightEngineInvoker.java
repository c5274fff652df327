/*
 * Mixin invoker that calls class_3227's method_20386 for one chunk position, so a caller can
 * trigger that status update for a chunk of its choosing.
 */
package com.example.pregen.mixin;

import net.minecraft.class_1923;
import net.minecraft.class_3227;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Invokes the light engine's per-chunk status update, which lets go of the light data of a chunk
 * the server no longer tracks.
 */
@Mixin(class_3227.class)
public interface ThreadedLevelLightEngineInvoker {
    @Invoker("method_20386") void callUpdateChunkStatus(class_1923 pos);
}
