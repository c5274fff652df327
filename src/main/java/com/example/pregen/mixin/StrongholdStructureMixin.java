/*
 * Wraps the static stronghold layout method in the STRONGHOLD_LAYOUT worldgen lock. The lock is
 * taken at the head and given back at the return, so layouts requested on several threads are
 * built one after another.
 */
package com.example.pregen.mixin;

import com.example.pregen.terrain.WorldgenLocks;

import net.minecraft.class_3188;
import net.minecraft.class_3195;
import net.minecraft.class_6626;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hold a worldgen lock while a stronghold layout is built, so only one is built at a time.
 * See {@link com.example.pregen.terrain.WorldgenLocks} for more information.
 */
@Mixin(class_3188.class)
public abstract class StrongholdStructureMixin {

    /**
     * The layout method is static, so both hooks are static too. The lock is held from entry.
     */
    @Inject(method = "method_41691", at = @At("HEAD"))
    private static void pregen$lockLayout(class_6626 builder,
            class_3195.class_7149 context, CallbackInfo ci) {
        // Taken before any line of the layout body runs, so all of its work with the builder and
        // the context happens inside the lock.
        WorldgenLocks.acquire(WorldgenLocks.STRONGHOLD_LAYOUT, "another stronghold layout");
    }

    /**
     * Pairs with the acquire at entry. Each normal return releases the same lock.
     */
    @Inject(method = "method_41691", at = @At("RETURN"))
    private static void pregen$unlockLayout(class_6626 builder,
            class_3195.class_7149 context, CallbackInfo ci) {
        WorldgenLocks.release(WorldgenLocks.STRONGHOLD_LAYOUT);
    }
}
