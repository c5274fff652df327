package com.example.pregen.mixin;

import com.example.pregen.terrain.DeepSurface;

import net.minecraft.class_2246;
import net.minecraft.class_2680;
import net.minecraft.class_6557;
import net.minecraft.class_6724;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * For the first column read of the surface loop, heights below the column's
 * precomputed deep-surface floor answer air without reading the column.
 */
@Mixin(class_6724.class)
public abstract class SurfaceSystemLoopMixin {
    /**
     * ordinal = 0 limits this to the first method_32892 call in method_39106. Later reads in the
     * loop are untouched.
     */
    @Redirect(
            method = "method_39106",
            require = 0,
            at = @At(value = "INVOKE", ordinal = 0, target = "Lnet/minecraft/class_6557;method_32892(I)Lnet/minecraft/class_2680;")
    )
    private class_2680 pregen$readAboveFloor(class_6557 blockGetter, int y) {
        // Only getters implementing FloorColumn are checked. With a floor of Integer.MIN_VALUE,
        // the condition is never true and the normal read runs.
        if (blockGetter instanceof DeepSurface.FloorColumn deep && y < deep.pregen$floor()) {
            return class_2246.field_10124.method_9564();
        }
        return blockGetter.method_32892(y);
    }
}
