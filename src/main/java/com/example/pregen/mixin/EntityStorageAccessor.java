/*
 * Gives callers the class_9172 region storage held by the entity storage.
 */
package com.example.pregen.mixin;

import net.minecraft.class_5565;
import net.minecraft.class_9172;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the entity storage's simple region storage.
 */
@Mixin(class_5565.class)
public interface EntityStorageAccessor {
    @Accessor("field_48747")
    class_9172 pregen$getSimpleRegionStorage();
}
