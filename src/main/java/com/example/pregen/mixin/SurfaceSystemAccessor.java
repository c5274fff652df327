/*
 * Reads the surface system's private default block field, exposed as pregen$getDefaultBlock.
 */
package com.example.pregen.mixin;

import net.minecraft.class_2680;
import net.minecraft.class_6724;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_6724.class)
public interface SurfaceSystemAccessor {
    @Accessor("field_35285")
    class_2680 pregen$getDefaultBlock();
}
