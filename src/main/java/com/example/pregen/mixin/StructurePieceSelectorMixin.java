/*
 * Inside method_14938 of class_3443, each method_14948 call on the shared selector runs under the
 * selector's monitor, and the block it then reports through method_14947 is read under the same
 * lock and kept in WorldgenLocks.PICKED. The next method_14947 read takes that kept block once and
 * clears it, so a thread sees its own pick even if another thread picks in between; without a kept
 * block the selector is asked directly.
 */
package com.example.pregen.mixin;

import com.example.pregen.terrain.WorldgenLocks;

import net.minecraft.class_2680;
import net.minecraft.class_3443;
import net.minecraft.class_5819;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Serialises random block selection on the selector's own monitor, and in doing so records
 * the block it picked (see {@link WorldgenLocks#PICKED}).
 */
@Mixin(class_3443.class)
public abstract class StructurePieceSelectorMixin {
    @Redirect(method = "method_14938(Lnet/minecraft/class_5281;Lnet/minecraft/class_3341;IIIIIIZLnet/minecraft/class_5819;Lnet/minecraft/class_3443$class_3444;)V",
              require = 0,
              at = @At(value = "INVOKE", target = "Lnet/minecraft/class_3443$class_3444;method_14948(Lnet/minecraft/class_5819;IIIZ)V"))
    private void pregen$pickAlone(final class_3443.class_3444 selector, final class_5819 random, final int x, final int y, final int z, final boolean edge) {
        // The pick and the read of its result share one lock, so no other pick on this selector
        // can land between them.
        synchronized (selector) {
            selector.method_14948(random, x, y, z, edge);
            WorldgenLocks.PICKED.set(selector.method_14947());
        }
    }

    @Redirect(method = "method_14938(Lnet/minecraft/class_5281;Lnet/minecraft/class_3341;IIIIIIZLnet/minecraft/class_5819;Lnet/minecraft/class_3443$class_3444;)V",
              require = 0,
              at = @At(value = "INVOKE", target = "Lnet/minecraft/class_3443$class_3444;method_14947()Lnet/minecraft/class_2680;"))
    private class_2680 pregen$ownPick(final class_3443.class_3444 selector) {
        final class_2680 picked = WorldgenLocks.PICKED.get();
        if (picked == null) return selector.method_14947();
        // After clearing, a later read with no fresh pick falls back to the selector's current
        // state.
        WorldgenLocks.PICKED.remove();
        return picked;
    }
}
