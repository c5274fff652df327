/*
 * The condition and rule are exposed to DeepSurface through TestSource. Before the test rule is
 * built for a context, SurfaceRulePruning gets a chance to supply the result instead.
 */
package com.example.pregen.mixin;

import com.example.pregen.terrain.DeepSurface;
import com.example.pregen.terrain.SurfaceRulePruning;

import net.minecraft.class_6686;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Exposes a test rule source's condition and rule, and lets
 * SurfaceRulePruning replace the built rule when it returns one.
 */
@Mixin(targets = "net/minecraft/class_6686$class_6718", priority = 1500)
public abstract class TestRuleSourceMixin implements DeepSurface.TestSource {

    /**
     * The condition to test, returned by pregen$ifTrue.
     */
    @Shadow @Final private class_6686.class_6693 comp_215;
    /**
     * The rule to run when the condition holds, returned by pregen$thenRun.
     */
    @Shadow @Final private class_6686.class_6708 comp_216;

    @Override
    public class_6686.class_6693 pregen$ifTrue() {
        return this.comp_215;
    }

    @Override
    public class_6686.class_6708 pregen$thenRun() {
        return this.comp_216;
    }

    @Inject(
            method = "method_39095(Lnet/minecraft/class_6686$class_6694;)Lnet/minecraft/class_6686$class_6715;",
            at = @At("HEAD"),
            cancellable = true
    )
    private void pregen$prune(@Coerce Object context, CallbackInfoReturnable<Object> cir) {
        Object folded = SurfaceRulePruning.pruneTest(this.comp_215, this.comp_216, context);
        // A non-null result becomes the return value and cancels the build; null lets the normal
        // rule be built.
        if (folded != null) {
            cir.setReturnValue(folded);
        }
    }
}
