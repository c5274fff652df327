package com.example.pregen.mixin;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Marker mixed into the noise chunk's private flat cache wrapper, so it can be recognized with
 * {@code instanceof}.
 */
@Mixin(targets = "net/minecraft/class_6568$class_6951")
public interface FlatCacheMarker {
}
