/*
 * Cancels method_13151 of class_3122 with a false result when the world is an OreHeights.Region
 * whose heights show nothing in the vein's square reach at or above a bound just below its origin.
 * The reach and the bound are derived from the configured size field_13723. When the world is not
 * such a region, its heights are null or the check fails, the original method runs.
 */
package com.example.pregen.mixin;

import com.example.pregen.terrain.OreHeights;

import net.minecraft.class_2338;
import net.minecraft.class_3122;
import net.minecraft.class_3124;
import net.minecraft.class_3532;
import net.minecraft.class_5819;
import net.minecraft.class_5821;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Skips ore veins whose whole reach lies above the known terrain heights. */
@Mixin(class_3122.class)
public abstract class OreFeatureMixin {
    @Inject(method = "method_13151", require = 0, at = @At("HEAD"), cancellable = true)
    private void pregen$aboveTheTerrain(class_5821<class_3124> context, CallbackInfoReturnable<Boolean> cir) {
        if (!(context.method_33652() instanceof OreHeights.Region region)) return;
        OreHeights heights = region.pregen$oreHeights();
        if (heights == null) return;

        class_2338 origin = context.method_33655();
        int size = context.method_33656().field_13723;
        // Example: size 9 gives spreadXY 1.125 and passes (0.5625 * 2 + 1) / 2 = 1.0625 to
        // method_15386 for maxRadius.
        float spreadXY = size / 8.0f;
        // Bounds of the area the vein can reach.
        int maxRadius = class_3532.method_15386((size / 16.0f * 2.0f + 1.0f) / 2.0f);
        int reach = class_3532.method_15386(spreadXY) + maxRadius;
        // The square starts reach blocks before the origin in X and Z and spans 2 * reach; the
        // height bound is the origin's Y minus 2 and maxRadius, so Y 40 with maxRadius 2 gives 36.
        if (!heights.noneAtOrAbove(
                origin.method_10263() - reach,
                origin.method_10260() - reach,
                2 * reach,
                origin.method_10264() - 2 - maxRadius)) {
            return;
        }

        // Consume the random values a placement would draw before reporting no placement.
        class_5819 random = context.method_33654();
        random.method_43057();
        random.method_43048(3);
        random.method_43048(3);
        cir.setReturnValue(false);
    }
}
