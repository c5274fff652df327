/*
 * Reads field_26935 of class_3218 as a class_5579 typed over class_1297, exposed as
 * pregen$getEntityManager.
 */
package com.example.pregen.mixin;

import net.minecraft.class_1297;
import net.minecraft.class_3218;
import net.minecraft.class_5579;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_3218.class)
public interface ServerLevelAccessor {
    @Accessor("field_26935") class_5579<class_1297> pregen$getEntityManager();
}
