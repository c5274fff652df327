package com.example.pregen.mixin;

import com.example.pregen.terrain.WorldgenLocks;

import net.minecraft.class_2338;
import net.minecraft.class_2470;
import net.minecraft.class_3021;
import net.minecraft.class_3195;
import net.minecraft.class_6626;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hold a worldgen lock while an End City layout is built, so only one is built at a time.
 * See {@link com.example.pregen.terrain.WorldgenLocks} for more information.
 */
@Mixin(class_3021.class)
public abstract class EndCityStructureMixin {

    /**
     * Acquired at entry, so the whole layout build runs while the lock is held.
     */
    @Inject(method = "method_39817", at = @At("HEAD"))
    private void pregen$lockLayout(class_6626 builder, class_2338 start, class_2470 rotation,
            class_3195.class_7149 context, CallbackInfo ci) {
        WorldgenLocks.acquire(WorldgenLocks.END_CITY_LAYOUT, "another End City layout");
    }

    /**
     * Pairs with the acquire at entry. Each normal return from the layout build releases the same
     * lock.
     */
    @Inject(method = "method_39817", at = @At("RETURN"))
    private void pregen$unlockLayout(class_6626 builder, class_2338 start, class_2470 rotation,
            class_3195.class_7149 context, CallbackInfo ci) {
        WorldgenLocks.release(WorldgenLocks.END_CITY_LAYOUT);
    }
}
