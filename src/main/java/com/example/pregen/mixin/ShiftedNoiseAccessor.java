/*
 * Mixin accessor on a record nested in class_6916. DensityBounds reads it to decide whether a
 * shifted noise reads y: that needs a Y scale of exactly zero and three shifts fixed in y.
 */
package com.example.pregen.mixin;

import net.minecraft.class_6910;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes a shifted noise's three shift functions and its Y scale.
 */
@Mixin(targets = "net/minecraft/class_6916$class_6940")
public interface ShiftedNoiseAccessor {
    @Accessor("comp_396") class_6910 pregen$getShiftX();
    @Accessor("comp_397") class_6910 pregen$getShiftY();
    @Accessor("comp_398") class_6910 pregen$getShiftZ();
    @Accessor("comp_400") double pregen$getYScale();
}
