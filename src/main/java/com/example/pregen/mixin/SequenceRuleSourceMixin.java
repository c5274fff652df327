/*
 * Exposes the rule list comp_209 of class_6686$class_6710 through DeepSurface.SequenceSource and
 * lets SurfaceRulePruning replace the result of method_39086. A non-null result from pruneSequence
 * cancels the original method and is returned instead; null lets the original run unchanged.
 */
package com.example.pregen.mixin;

import com.example.pregen.terrain.DeepSurface;
import com.example.pregen.terrain.SurfaceRulePruning;

import java.util.List;

import net.minecraft.class_6686;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Priority 1500 is above Mixin's default of 1000.
 */
@Mixin(targets = "net/minecraft/class_6686$class_6710", priority = 1500)
public abstract class SequenceRuleSourceMixin implements DeepSurface.SequenceSource {
    @Shadow @Final private List<class_6686.class_6708> comp_209;

    @Override
    public List<class_6686.class_6708> pregen$sequence() {
        return comp_209;
    }

    @Inject(
        method = "method_39086("
            + "Lnet/minecraft/class_6686$class_6694;"
            + ")Lnet/minecraft/class_6686$class_6715;",
        at = @At("HEAD"),
        cancellable = true)
    private void pregen$prune(@Coerce Object context, CallbackInfoReturnable<Object> cir) {
        Object pruned = SurfaceRulePruning.pruneSequence(comp_209, context);
        if (pruned != null) cir.setReturnValue(pruned);
    }
}
