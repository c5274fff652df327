/*
 * Mixin accessor that reads the int field_33576 of class_6350.class_6351 through a generated
 * getter.
 */
package com.example.pregen.mixin;

import net.minecraft.class_6350;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read access to a fluid status's fluid level. The target is final, so callers cast through
 * {@code Object}.
 */
@Mixin(class_6350.class_6351.class)
public interface FluidStatusAccessor {
    @Accessor("field_33576") int pregen$getFluidLevel();
}
