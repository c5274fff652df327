/*
 * Begins and ends per-chunk surface state around each surface pass, method_39106. At the head,
 * SurfaceBiomes is started with the pass's biome manager and chunk, then DeepSurface with the
 * pass's rule source. At return, both are ended in the same order.
 */
package com.example.pregen.mixin;

import com.example.pregen.WorldgenCompat;
import com.example.pregen.terrain.DeepSurface;
import com.example.pregen.terrain.SurfaceBiomes;
import com.example.pregen.terrain.TerrainGenerationContext;

import net.minecraft.class_1959;
import net.minecraft.class_2378;
import net.minecraft.class_2791;
import net.minecraft.class_4543;
import net.minecraft.class_5868;
import net.minecraft.class_6568;
import net.minecraft.class_6686;
import net.minecraft.class_6724;
import net.minecraft.class_7138;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Wraps the whole surface pass (class_6724) with the per-surface biome map
 * and the deep-surface floor.
 */
@Mixin(class_6724.class)
public abstract class SurfaceSystemMixin {
    @Inject(method = "method_39106", at = @At("HEAD"))
    private void pregen$beginSurface(class_7138 randomState, class_4543 biomeManager, class_2378<class_1959> biomes, boolean useLegacyRandomSource, class_5868 generationContext, class_2791 chunkAccess, class_6568 noiseChunk, class_6686.class_6708 rules, CallbackInfo ci) {
        // The setup runs only if SurfaceBiomes is enabled, generation is active and surface
        // shortcuts are allowed; otherwise the pass runs unchanged.
        if (!SurfaceBiomes.enabled || !TerrainGenerationContext.isActive() || !WorldgenCompat.surfaceShortcutsAllowed()) return;
        SurfaceBiomes.beginSurface(biomeManager, chunkAccess);
        DeepSurface.begin(rules);
    }

    @Inject(method = "method_39106", at = @At("RETURN"))
    private void pregen$endSurface(class_7138 randomState, class_4543 biomeManager, class_2378<class_1959> biomes, boolean useLegacyRandomSource, class_5868 generationContext, class_2791 chunkAccess, class_6568 noiseChunk, class_6686.class_6708 rules, CallbackInfo ci) {
        // This hook checks only isActive, so it calls endSurface and end even when the head hook
        // returned early on one of its other two checks.
        if (!TerrainGenerationContext.isActive()) return;
        SurfaceBiomes.endSurface();
        DeepSurface.end();
    }
}
