/*
 * Reads field_48760 of class_9172 as a class_4698, exposed as pregen$getWorker.
 */
package com.example.pregen.mixin;

import net.minecraft.class_4698;
import net.minecraft.class_9172;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_9172.class)
public interface SimpleRegionStorageAccessor {
    @Accessor("field_48760") class_4698 pregen$getWorker();
}
