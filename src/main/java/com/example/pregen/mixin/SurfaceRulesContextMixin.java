/*
 * When terrain generation is active while a surface rules context is being built, the context's
 * biome getter is swapped for a SurfaceBiomes built for its chunk. If ReusableBiomeSupplier is
 * enabled, one supplier is also made for that context. That supplier is reset at the start of each
 * method_39073 call and returned where that method would wrap a new supplier in Suppliers.memoize.
 * Outside generation, both added fields stay null and every hook falls through to the normal
 * behaviour.
 */
package com.example.pregen.mixin;

import com.example.pregen.terrain.ReusableBiomeSupplier;
import com.example.pregen.terrain.SurfaceBiomes;
import com.example.pregen.terrain.SurfaceRulePruning;
import com.example.pregen.terrain.TerrainGenerationContext;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.function.Function;

import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_2791;
import net.minecraft.class_6880;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net/minecraft/class_6686$class_6694", priority = 1500)
public abstract class SurfaceRulesContextMixin implements SurfaceRulePruning.ContextBiomes {
    // Biome getter, chunk and block cursor of the rules context.
    @Shadow @Final @Mutable private Function<class_2338, class_6880<class_1959>> field_35606;
    @Shadow @Final private class_2791 field_35605;
    @Shadow @Final class_2338.class_2339 field_35613;
    @Unique
    private ReusableBiomeSupplier pregen$biome;

    @Unique
    private SurfaceBiomes pregen$surfaceBiomes;

    /**
     * Null when the context was built outside generation or when SurfaceBiomes.forContext gave
     * nothing for the chunk.
     */
    @Override
    public SurfaceBiomes pregen$getSurfaceBiomes() {
        return this.pregen$surfaceBiomes;
    }

    /**
     * RETURN runs after the constructor has assigned the chunk, the biome getter and the cursor,
     * which the steps below read.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void pregen$createSupplier(CallbackInfo ci) {
        if (!TerrainGenerationContext.isActive()) {
            return;
        }
        SurfaceBiomes surfaceBiomes = SurfaceBiomes.forContext(this.field_35605);
        if (surfaceBiomes != null) {
            this.pregen$surfaceBiomes = surfaceBiomes;
            // The getter is replaced before the supplier below is created, so the supplier reads
            // through the SurfaceBiomes getter whenever one was installed.
            this.field_35606 = surfaceBiomes;
        }
        if (ReusableBiomeSupplier.enabled) {
            this.pregen$biome = new ReusableBiomeSupplier(this.field_35606, this.field_35613);
        }
    }

    /**
     * HEAD runs before the memoize call redirected below, so the supplier is already moved to this
     * call's x, y, z when it is handed out.
     */
    @Inject(method = "method_39073", at = @At("HEAD"))
    private void pregen$moveSupplier(int stoneDepthAbove, int stoneDepthBelow, int waterHeight, int x, int y, int z, CallbackInfo ci) {
        if (this.pregen$biome != null) {
            this.pregen$biome.reset(x, y, z);
        }
    }

    @Redirect(
            method = "method_39073",
            require = 0,
            at = @At(value = "INVOKE", remap = false, target = "Lcom/google/common/base/Suppliers;memoize(Lcom/google/common/base/Supplier;)Lcom/google/common/base/Supplier;")
    )
    private Supplier<class_6880<class_1959>> pregen$reuseSupplier(Supplier<class_6880<class_1959>> original) {
        // With no reusable supplier, the original is still memoized, matching the unmodified call.
        return this.pregen$biome != null ? this.pregen$biome : Suppliers.memoize(original);
    }
}
