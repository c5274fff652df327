/*
 * While InMemoryChunkGrid reports feature placement, replaces method_22363 with the value read
 * from the field_9282 layer alone.
 */
package com.example.pregen.mixin;

import com.example.pregen.InMemoryChunkGrid;

import net.minecraft.class_1944;
import net.minecraft.class_2338;
import net.minecraft.class_3568;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While features are being placed, report only block light and ignore sky light.
 * See {@link com.example.pregen.InMemoryChunkGrid} for more information.
 */
@Mixin(class_3568.class)
public abstract class LevelLightEngineMixin {
    /**
     * require = 0 lets the mixin apply even if method_22363 is not found, leaving that method
     * unchanged.
     */
    @Inject(method = "method_22363", at = @At("HEAD"), cancellable = true, require = 0)
    private void pregen$noSkyLightWhileFeatures(class_2338 pos, int amount,
                                                CallbackInfoReturnable<Integer> cir) {
        if (InMemoryChunkGrid.placingFeatures()) {
            // The answer comes from the field_9282 layer at pos; amount is not used on this path.
            cir.setReturnValue(((class_3568) (Object) this)
                .method_15562(class_1944.field_9282).method_15543(pos));
        }
    }
}
