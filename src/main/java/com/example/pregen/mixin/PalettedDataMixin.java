/*
 * Exposes the storage comp_118 and palette comp_119 through BlockBits.Data and short-cuts
 * method_38308, which receives an old palette and storage. When PaletteGrowth is enabled and
 * allowed, the three classes match exactly, both storages give the same method_15215 value and the
 * new palette gives id 0 to the old entry 0, the new storage's long array is zero-filled, counted
 * in PaletteGrowth.CLEARED, and the original copy is cancelled.
 */
package com.example.pregen.mixin;

import com.example.pregen.WorldgenCompat;
import com.example.pregen.terrain.BlockBits;
import com.example.pregen.terrain.PaletteGrowth;

import java.util.Arrays;

import net.minecraft.class_2837;
import net.minecraft.class_3508;
import net.minecraft.class_6490;
import net.minecraft.class_6502;
import net.minecraft.class_6564;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net/minecraft/class_2841$class_6561")
public abstract class PalettedDataMixin<T> implements BlockBits.Data {
    @Shadow @Final private class_6490 comp_118;
    @Shadow @Final private class_2837<T> comp_119;

    @Override
    public class_6490 pregen$storage() {
        return comp_118;
    }

    @Override
    public class_2837<?> pregen$palette() {
        return comp_119;
    }

    @Inject(method = "method_38308", require = 0, at = @At("HEAD"), cancellable = true)
    private void pregen$copyOneValue(class_2837<T> oldPalette, class_6490 oldStorage, CallbackInfo ci) {
        // The getClass comparisons reject subclasses too, so only these exact classes take the
        // short path.
        if (!PaletteGrowth.enabled
                || oldStorage.getClass() != class_6502.class
                || oldPalette.getClass() != class_6564.class
                || comp_118.getClass() != class_3508.class
                || oldStorage.method_15215() != comp_118.method_15215()
                || !WorldgenCompat.paletteGrowthAllowed()) return;
        // Any other id would make the zero entries name a different palette entry, so the original
        // copy runs instead.
        if (comp_119.method_12291(oldPalette.method_12288(0)) != 0) return;
        Arrays.fill(comp_118.method_15212(), 0L);
        PaletteGrowth.CLEARED.increment();
        ci.cancel();
    }
}
