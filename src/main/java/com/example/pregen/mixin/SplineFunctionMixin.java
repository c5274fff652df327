/*
 * Asks NoiseChunkWrap before method_40469 of class_6916.class_7076 runs and records its result
 * afterwards, keyed by the visitor and this instance. A stored result cancels at HEAD, so the
 * RETURN hook stores only results that were newly computed.
 */
package com.example.pregen.mixin;

import com.example.pregen.terrain.NoiseChunkWrap;

import net.minecraft.class_6910;
import net.minecraft.class_6916;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Reuses the result of mapping a spline function with a visitor that has mapped it before. */
@Mixin(class_6916.class_7076.class)
public abstract class SplineFunctionMixin {
    @Inject(
        method = "method_40469",
        at = @At("HEAD"), cancellable = true)
    private void pregen$known(class_6910.class_6915 visitor, CallbackInfoReturnable<class_6910> cir) {
        Object known = NoiseChunkWrap.known(visitor, this);
        // The stored result is cast to class_6910 and returned, skipping the original mapping.
        if (known != null) cir.setReturnValue((class_6910) known);
    }

    @Inject(
        method = "method_40469",
        at = @At("RETURN"))
    private void pregen$remember(class_6910.class_6915 visitor, CallbackInfoReturnable<class_6910> cir) {
        NoiseChunkWrap.remember(visitor, this, cir.getReturnValue());
    }
}
