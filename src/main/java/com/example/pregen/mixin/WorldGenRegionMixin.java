package com.example.pregen.mixin;

import com.example.pregen.InMemoryChunkGrid;
import com.example.pregen.WorldgenCompat;
import com.example.pregen.terrain.BiomeChunkSource;
import com.example.pregen.terrain.FeatureBiomes;
import com.example.pregen.terrain.OreHeights;

import net.minecraft.class_1266;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2791;
import net.minecraft.class_2806;
import net.minecraft.class_3218;
import net.minecraft.class_3233;
import net.minecraft.class_4076;
import net.minecraft.class_4538;
import net.minecraft.class_4543;
import net.minecraft.class_9761;
import net.minecraft.class_9762;
import net.minecraft.class_9770;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets a {@code WorldGenRegion} centred inside an {@link InMemoryChunkGrid} read chunks
 * from that grid when its own cache doesn't hold them.
 *
 * On top of that:
 * - skip the blending scan {@code method_42109} when the grid says it can be skipped
 * - swap the biome manager for {@link FeatureBiomes} at the features status
 * - attach {@link OreHeights} at the features status
 */
@Mixin(class_3233.class)
public abstract class WorldGenRegionMixin implements BiomeChunkSource, OreHeights.Region {
    @Shadow @Final private class_3218 field_14093;
    @Shadow @Final private class_9762<class_9761> field_14098;
    @Shadow @Final @Mutable private class_4543 field_20668;
    @Shadow @Final private class_9770 field_51876;

    @Shadow public abstract boolean method_8393(int chunkX, int chunkZ);
    @Shadow public abstract class_1923 method_33561();

    /*
     * only for the region's own center, and only when the owning grid allows it
     */
    @Inject(method = "method_42109", at = @At("HEAD"), cancellable = true)
    private void pregen$skipDiskScanForFreshGrid(class_1923 pos, int radius, CallbackInfoReturnable<Boolean> cir) {
        // Any position other than the region's own centre leaves grid null, so the vanilla scan
        // always runs for it.
        InMemoryChunkGrid grid = pos.equals(method_33561())
                ? InMemoryChunkGrid.owning(field_14093, field_14098, pos)
                : null;
        // only skip when there's nothing to resolve, otherwise vanilla path
        if (grid != null && grid.canSkipBlendingScan(field_14098, pos, radius)) {
            // Setting a return value cancels the method, so the scan body never runs for this
            // call.
            cir.setReturnValue(false);
        }
    }

    /* chunks outside the region's cache come from the grid instead */
    @Redirect(method = "method_8402(IILnet/minecraft/class_2806;Z)Lnet/minecraft/class_2791;",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_9762;method_60482(II)Ljava/lang/Object;"))
    private Object pregen$holderOrGrid(class_9762<class_9761> cache, int x, int z) {
        // A position the region's cache holds is always answered by the cache, so the grid never
        // shadows the region's own chunks.
        if (cache.method_60485(x, z)) return cache.method_60482(x, z);
        InMemoryChunkGrid grid = pregen$grid();
        // With no grid around the centre this is the same call the redirect replaced, so behaviour
        // is unchanged.
        return grid != null ? grid.holderOrFallback(x, z) : cache.method_60482(x, z);
    }

    /**
     * Runs only on the path about to build the exception; setting a return value cancels it before
     * it is thrown.
     */
    @Inject(method = "method_8402(IILnet/minecraft/class_2806;Z)Lnet/minecraft/class_2791;",
            at = @At(value = "NEW", target = "Ljava/lang/IllegalStateException;"),
            cancellable = true)
    private void pregen$onUnavailableChunk(int x, int z, class_2806 status, boolean required, CallbackInfoReturnable<class_2791> cir) {
        // Returning without a value lets the original exception go ahead for positions the cache
        // holds.
        if (field_14098.method_60485(x, z)) return;
        InMemoryChunkGrid grid = pregen$grid();
        if (grid != null) {
            cir.setReturnValue(grid.getChunkOrFallback(x, z));
        }
        // else we let vanilla throw the original IllegalStateException
    }

    /*
     * swap in a FeatureBiomes biome manager at the features status
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void pregen$featureBiomes(CallbackInfo ci) {
        // The exact-class check leaves any subclass in place, a FeatureBiomes included, so a
        // manager is never wrapped twice.
        if (FeatureBiomes.enabled
                && field_51876.comp_2803() == class_2806.field_12795
                && field_20668.getClass() == class_4543.class
                // only for regions centred inside a grid
                && pregen$grid() != null
                && WorldgenCompat.surfaceShortcutsAllowed()) {
            // Source and seed are read through the old manager before the field is overwritten;
            // the field is final in the target, hence @Mutable.
            BiomeManagerAccessor access = (BiomeManagerAccessor) field_20668;
            field_20668 = new FeatureBiomes(access.pregen$getNoiseBiomeSource(), access.pregen$getBiomeZoomSeed());
        }
    }

    @Unique private OreHeights pregen$oreHeights;

    /*
     * attach ore heights to regions at the features status that are centred inside a grid
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void pregen$oreHeights(CallbackInfo ci) {
        if (OreHeights.enabled
                && field_51876.comp_2803() == class_2806.field_12795
                && pregen$grid() != null
                && WorldgenCompat.oreHeightsAllowed()) {
            // The cast through Object is needed because the mixin class is not the target type at
            // compile time.
            pregen$oreHeights = new OreHeights((class_3233) (Object) this);
        }
    }

    @Override
    public OreHeights pregen$oreHeights() {
        // Null unless every condition in the constructor hook held.
        return pregen$oreHeights;
    }

    /* looked up through the region without requiring the chunk */
    @Override
    public class_2791 pregen$getBiomeChunk(int chunkX, int chunkZ) {
        // Called through the interface so the redirect and injections above also apply here:
        // chunks outside the cache come from the grid.
        return ((class_4538) this).method_8402(chunkX, chunkZ, class_2806.field_12794, false);
    }

    @Unique
    private InMemoryChunkGrid pregen$grid() {
        class_1923 center = method_33561();
        InMemoryChunkGrid grid = InMemoryChunkGrid.owning(field_14093, field_14098, center);
        // Owning the centre is not enough; the centre must also lie inside the grid, otherwise
        // null and vanilla behaviour.
        return grid != null && grid.isInsideGrid(center.field_9181, center.field_9180) ? grid : null;
    }

    /*
     * positions outside the region, while centred inside a grid, get a difficulty
     * built from the level with no inhabited time
     */
    @Inject(method = "method_8404(Lnet/minecraft/class_2338;)Lnet/minecraft/class_1266;",
            at = @At("HEAD"), cancellable = true)
    private void pregen$onGetCurrentDifficultyAt(class_2338 pos, CallbackInfoReturnable<class_1266> cir) {
        int chunkX = class_4076.method_18675(pos.method_10263());
        int chunkZ = class_4076.method_18675(pos.method_10260());
        // Positions the region covers keep the vanilla difficulty.
        if (method_8393(chunkX, chunkZ)) return;
        InMemoryChunkGrid grid = InMemoryChunkGrid.owning(field_14093, field_14098, method_33561());
        if (grid != null) {
            class_1923 center = method_33561();
            if (grid.isInsideGrid(center.field_9181, center.field_9180)) {
                // Built only from level values, so no chunk is needed for positions outside the
                // region.
                cir.setReturnValue(new class_1266(
                        field_14093.method_8407(), field_14093.method_8532(), 0L, field_14093.method_30272()));
            }
        }
    }
}
