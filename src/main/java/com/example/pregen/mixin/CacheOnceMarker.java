package com.example.pregen.mixin;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Marker mixed into a private noise chunk density function wrapper, so it can be recognized with
 * {@code instanceof}.
 */
@Mixin(targets = "net/minecraft/class_6568$class_6950")
public interface CacheOnceMarker {
}
