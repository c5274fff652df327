/*
 * Lets DeepSurface read the two private height anchors of a vertical-gradient condition through
 * GradientSource.
 */
package com.example.pregen.mixin;

import com.example.pregen.terrain.DeepSurface;

import net.minecraft.class_5843;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Exposes the two height anchors of a vertical-gradient condition source.
 */
@Mixin(targets = "net/minecraft/class_6686$class_6775")
public abstract class VerticalGradientSourceMixin implements DeepSurface.GradientSource {
    /**
     * Returned unchanged by pregen$trueAtAndBelow.
     */
    @Shadow @Final private class_5843 comp_264;
    /**
     * Returned unchanged by pregen$falseAtAndAbove.
     */
    @Shadow @Final private class_5843 comp_265;

    @Override
    public class_5843 pregen$trueAtAndBelow() {
        return this.comp_264;
    }

    @Override
    public class_5843 pregen$falseAtAndAbove() {
        return this.comp_265;
    }
}
