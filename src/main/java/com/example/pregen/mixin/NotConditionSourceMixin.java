/*
 * Lets SurfaceRulePruning read, through its Negation interface, the class_6686.class_6693 that
 * class_6686$class_6707 keeps in comp_207, returning the field itself.
 */
package com.example.pregen.mixin;

import com.example.pregen.terrain.SurfaceRulePruning;

import net.minecraft.class_6686;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(targets = "net/minecraft/class_6686$class_6707")
public abstract class NotConditionSourceMixin implements SurfaceRulePruning.Negation {
    @Shadow @Final private class_6686.class_6693 comp_207;

    @Override
    public class_6686.class_6693 pregen$getNegated() {
        return comp_207;
    }
}
