/*
 * Mixin accessor on a record nested in class_6916 that reads three of its components.
 * DensityBounds compiles the two branches and never reads the input.
 */
package com.example.pregen.mixin;

import net.minecraft.class_6910;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes a range choice's input and its two branches.
 */
@Mixin(targets = "net/minecraft/class_6916$class_6933")
public interface RangeChoiceAccessor {
    @Accessor("comp_390") class_6910 pregen$getInput();
    @Accessor("comp_393") class_6910 pregen$getWhenInRange();
    @Accessor("comp_394") class_6910 pregen$getWhenOutOfRange();
}
