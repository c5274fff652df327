/*
 * Caches the result of mapping a holder with a visitor. NoiseChunkWrap holds one result for each
 * pair of visitor and holder: a stored result short-circuits the call, and a fresh one is stored
 * on return.
 */
package com.example.pregen.mixin;

import com.example.pregen.terrain.NoiseChunkWrap;

import net.minecraft.class_6910;
import net.minecraft.class_6916;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reuse a holder's already-mapped density function when the same visitor maps it again.
 * See {@link com.example.pregen.terrain.NoiseChunkWrap} for more information.
 */
@Mixin(class_6916.class_7051.class)
public abstract class HolderHolderMixin {
    /**
     * When NoiseChunkWrap already has a result for this visitor and holder, that result is
     * returned and the original mapping is skipped.
     */
    @Inject(method = "method_40469", at = @At("HEAD"), cancellable = true)
    private void pregen$known(class_6910.class_6915 visitor, CallbackInfoReturnable<class_6910> cir) {
        Object known = NoiseChunkWrap.known(visitor, this);
        if (known != null) cir.setReturnValue((class_6910) known);
    }

    /**
     * This runs only when the original mapping ran, because a call cancelled at the head returns
     * before reaching it.
     */
    @Inject(method = "method_40469", at = @At("RETURN"))
    private void pregen$remember(class_6910.class_6915 visitor, CallbackInfoReturnable<class_6910> cir) {
        NoiseChunkWrap.remember(visitor, this, cir.getReturnValue());
    }
}
