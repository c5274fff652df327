/*
 * Mixin accessor reading the class_4698 worker kept in class_3977. Because IOWorkerAccessor
 * targets class_4698, the returned worker can be cast to it.
 */
package com.example.pregen.mixin;

import net.minecraft.class_3977;
import net.minecraft.class_4698;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read access to field_21494, the chunk storage's worker. The chunk map inherits it, so the
 * accessor applies to the chunk map too. No setter is generated.
 */
@Mixin(class_3977.class)
public interface ChunkStorageAccessor {
    @Accessor("field_21494") class_4698 pregen$getWorker();
}
