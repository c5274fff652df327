/*
 * Replaces method_38317 of the noise-based aquifer when the instance was built in a terrain
 * generation context that WorldgenCompat allows. Positive density gives null, and global
 * field_10164 from the picker is returned as is. While filling, a position that AquiferCenterCache
 * shows above every center's fluid gives field_10124 and is recorded for pregen$endFill to replay.
 * Otherwise the three-center barrier tests run on the cached centers. The AquiferAirProof check
 * uses the same picker and center cache to judge a whole cell.
 */
package com.example.pregen.mixin;

import com.example.pregen.WorldgenCompat;
import com.example.pregen.terrain.AquiferAirProof;
import com.example.pregen.terrain.AquiferCenterCache;
import com.example.pregen.terrain.TerrainGenerationContext;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3754;
import net.minecraft.class_5819;
import net.minecraft.class_6350;
import net.minecraft.class_6574;
import net.minecraft.class_6910;

import org.apache.commons.lang3.mutable.MutableDouble;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * For the terrain worker, compute aquifer states with cached aquifer centers, and prove cells to be
 * air when they lie above all fluid.
 * See {@link com.example.pregen.terrain.AquiferAirProof} for more information.
 */
@Mixin(targets = "net/minecraft/class_6350$class_5832")
public abstract class NoiseBasedAquiferMixin implements AquiferAirProof {

    /**
     * Global fluid picker; computeFluid gives the fluid status for a block, used here for the
     * field_10164 checks.
     */
    @Shadow
    @Final
    private class_6350.class_6565 field_34580;

    /**
     * Supplies the random for each grid cell from which its aquifer center is placed.
     */
    @Shadow
    @Final
    private class_6574 field_34579;

    /**
     * Center positions for each grid cell, which the aquifer's own code reads too; Long.MAX_VALUE
     * marks a slot not yet computed.
     */
    @Shadow
    @Final
    private long[] field_28817;

    /**
     * Every optimized path of the injection writes this flag, so it always matches the last
     * computed position.
     */
    @Shadow
    private boolean field_28820;

    @Shadow
    @Final
    private static double field_36221;

    /**
     * Set once at construction; when false, the injection and pregen$endFill return at once and
     * the original code runs.
     */
    @Unique
    private boolean pregen$optimized;

    /**
     * Built lazily by whichever of the injection or the air proof runs first.
     */
    @Unique
    private AquiferCenterCache pregen$centers;

    /**
     * 0 until first asked, then 1 for a picker that reads only Y and 2 for any other.
     */
    @Unique
    private int pregen$pickerKind;

    /**
     * Mixin binds these shadow stubs to the target's methods, so the AssertionError bodies never
     * run.
     */
    @Shadow
    private int method_33741(int blockX, int blockY, int blockZ) {
        throw new AssertionError();
    }

    @Shadow
    private class_6350.class_6351 method_33738(long pos) {
        throw new AssertionError();
    }

    @Shadow
    private double method_33735(
        class_6910.class_6912 pos,
        MutableDouble barrier,
        class_6350.class_6351 fluid1,
        class_6350.class_6351 fluid2) {
        throw new AssertionError();
    }

    /**
     * Starts true and is cleared once by pregen$endFill; the above-all-fluid shortcut is taken
     * only while it is true.
     */
    @Unique
    private boolean pregen$filling = true;

    /**
     * Set when the latest injection call took the shortcut; the guess fields hold that call's
     * position and density.
     */
    @Unique
    private boolean pregen$flagGuessed;

    @Unique
    private int pregen$guessX;

    @Unique
    private int pregen$guessY;

    @Unique
    private int pregen$guessZ;

    @Unique
    private double pregen$guessDensity;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void pregen$enableForTerrainWorker(final CallbackInfo ci) {
        this.pregen$optimized = TerrainGenerationContext.isActive() && WorldgenCompat.aquiferOptimizationAllowed();
    }

    /**
     * Returns the center of grid cell (x, y, z), drawing it and storing it in the shared array on
     * first use.
     */
    @Unique
    private long pregen$location(final int x, final int y, final int z) {
        final int index = this.method_33741(x, y, z);
        long position = this.field_28817[index];
        if (position == Long.MAX_VALUE) {
            final class_5819 random = this.field_34579.method_38418(x, y, z);
            // Draws come in x, y, z order. For grid x = 2 the block x falls in 32..41, and for
            // grid y = -1 the block y falls in -12..-4.
            position = class_2338.method_10064(x * 16 + random.method_43048(10), y * 12 + random.method_43048(9), z * 16 + random.method_43048(10));
            this.field_28817[index] = position;
        }

        return position;
    }

    @Unique
    private int pregen$fluidLevel(final long centerPosition) {
        return ((FluidStatusAccessor) (Object) this.method_33738(centerPosition)).pregen$getFluidLevel();
    }

    @Unique
    private static double pregen$similarity(final int first, final int second) {
        // Distances 100 and 110 give 1 - 10/25 = 0.6. A gap of 25 or more gives zero or less, and
        // that pair is then skipped.
        return 1.0 - Math.abs(second - first) / 25.0;
    }

    @Unique
    private boolean pregen$pickerReadsOnlyY() {
        // Compute this once per aquifer, not once per voxel.
        if (this.pregen$pickerKind == 0) {
            String owner = class_3754.class.getName() + "$$Lambda";
            // A runtime class whose name starts with class_3754's name plus $$Lambda is taken as a
            // lambda from class_3754 and treated as reading only Y.
            this.pregen$pickerKind = this.field_34580.getClass().getName().startsWith(owner) ? 1 : 2;
        }
        return this.pregen$pickerKind == 1;
    }

    @Override
    public boolean pregen$airAtNonPositiveDensity(final int minBlockX, final int minBlockY, final int minBlockZ,
                                                  final int cellWidth, final int cellHeight) {
        // Bounds are inclusive, so width 4 from x = 16 covers 16..19; cellWidth serves for both X
        // and Z.
        final int maxBlockX = minBlockX + cellWidth - 1;
        final int maxBlockY = minBlockY + cellHeight - 1;
        final int maxBlockZ = minBlockZ + cellWidth - 1;

        // Any global lava in the cell rules out air. A picker that reads only Y needs one column per Y.
        boolean yOnly = this.pregen$pickerReadsOnlyY();
        // A full scan makes width*width*height picker calls, 128 for a 4x4x8 cell; with yOnly the
        // breaks cut it to 8, one per Y.
        for (int worldY = minBlockY; worldY <= maxBlockY; worldY++) {
            for (int worldX = minBlockX; worldX <= maxBlockX; worldX++) {
                for (int worldZ = minBlockZ; worldZ <= maxBlockZ; worldZ++) {
                    if (this.field_34580.computeFluid(worldX, worldY, worldZ)
                        .method_38318(worldY).method_27852(class_2246.field_10164)) return false;
                    if (yOnly) break;
                }
                if (yOnly) break;
            }
        }

        if (this.pregen$centers == null) this.pregen$centers = new AquiferCenterCache(this::pregen$location, this::pregen$fluidLevel);
        // At each Y only the four corner columns are tested, and any one not above all fluid
        // rejects the cell.
        for (int worldY = minBlockY; worldY <= maxBlockY; worldY++) {
            if (!this.pregen$centers.isAboveAllFluid(minBlockX, worldY, minBlockZ)
                || !this.pregen$centers.isAboveAllFluid(maxBlockX, worldY, minBlockZ)
                || !this.pregen$centers.isAboveAllFluid(minBlockX, worldY, maxBlockZ)
                || !this.pregen$centers.isAboveAllFluid(maxBlockX, worldY, maxBlockZ)
            ) return false;
        }
        return true;
    }

    @Override
    public boolean pregen$fluidByYOnly() {
        return false;
    }

    @Override
    public void pregen$endFill() {
        if (!this.pregen$optimized || !this.pregen$filling) return;
        // Cleared before the replay, so the replayed call takes the full path instead of the
        // shortcut again.
        this.pregen$filling = false;
        // The replayed state is dropped; the call runs only so that field_28820 reflects the full
        // computation for the last position.
        if (this.pregen$flagGuessed) {
            ((class_6350) (Object) this).method_38317(
                new class_6910.class_6914(this.pregen$guessX, this.pregen$guessY, this.pregen$guessZ),
                this.pregen$guessDensity);
        }
    }

    @Inject(method = "method_38317", at = @At("HEAD"), cancellable = true)
    private void pregen$computeWithCachedCenters(
        class_6910.class_6912 pos,
        final double density, final CallbackInfoReturnable<class_2680> cir
    ) {
        if (!this.pregen$optimized) return;
        final int x = pos.comp_371();
        final int y = pos.comp_372();
        final int z = pos.comp_373();
        // Reset on every call, so pregen$endFill replays a guess only if the most recent call made
        // one.
        this.pregen$flagGuessed = false;
        if (density > 0.0) {
            this.field_28820 = false;
            cir.setReturnValue(null);
            return;
        }
        final class_6350.class_6351 globalFluidSettings = this.field_34580.computeFluid(x, y, z);
        if (globalFluidSettings.method_38318(y).method_27852(class_2246.field_10164)) {
            this.field_28820 = false;
            cir.setReturnValue(class_2246.field_10164.method_9564());
            return;
        }
        if (this.pregen$centers == null) this.pregen$centers = new AquiferCenterCache(this::pregen$location, this::pregen$fluidLevel);
        // The shortcut applies only while filling, and it sets field_28820 true for the remembered
        // position.
        if (this.pregen$filling && this.pregen$centers.isAboveAllFluid(x, y, z)) {
            this.pregen$flagGuessed = true;
            this.pregen$guessX = x;
            this.pregen$guessY = y;
            this.pregen$guessZ = z;
            this.pregen$guessDensity = density;
            this.field_28820 = true;
            cir.setReturnValue(class_2246.field_10124.method_9564());
            return;
        }

        // Fills the cache's first, second and third positions and distances for this block.
        this.pregen$centers.findNearest(x, y, z);
        final class_6350.class_6351 fluidStatus1 = this.method_33738(this.pregen$centers.firstPosition);
        final double sim12 = pregen$similarity(this.pregen$centers.firstDistance, this.pregen$centers.secondDistance);
        final class_2680 blockState = fluidStatus1.method_38318(y);
        // When the two nearest centers are too far apart to blend, the nearest center's state is
        // returned without barrier tests.
        if (sim12 <= 0.0) {
            this.field_28820 = sim12 >= field_36221;
            cir.setReturnValue(blockState);
            return;
        }
        if (blockState.method_27852(class_2246.field_10382)
            && this.field_34580.computeFluid(x, y - 1, z).method_38318(y - 1).method_27852(class_2246.field_10164)) {
            // Water directly above global lava keeps its state without the barrier tests.
            this.field_28820 = true;
            cir.setReturnValue(blockState);
            return;
        }

        // Starts as NaN and is shared by up to three barrier calls for this position.
        final MutableDouble barrierHeight = new MutableDouble(Double.NaN);
        final class_6350.class_6351 fluidStatus2 = this.method_33738(this.pregen$centers.secondPosition);
        final double barrier12 = sim12 * this.method_33735(pos, barrierHeight, fluidStatus1, fluidStatus2);
        // Each barrier is scaled by its similarities, and any scaled barrier that lifts density
        // above zero returns null.
        if (density + barrier12 > 0.0) {
            this.field_28820 = false;
            cir.setReturnValue(null);
            return;
        }

        // The third status is fetched even when sim13 is not positive, because the final flag
        // compares it.
        final class_6350.class_6351 fluidStatus3 = this.method_33738(this.pregen$centers.thirdPosition);
        final double sim13 = pregen$similarity(this.pregen$centers.firstDistance, this.pregen$centers.thirdDistance);
        if (sim13 > 0.0) {
            final double barrier13 = sim12 * sim13 * this.method_33735(pos, barrierHeight, fluidStatus1, fluidStatus3);
            if (density + barrier13 > 0.0) {
                this.field_28820 = false;
                cir.setReturnValue(null);
                return;
            }
        }

        final double sim23 = pregen$similarity(this.pregen$centers.secondDistance, this.pregen$centers.thirdDistance);
        if (sim23 > 0.0) {
            final double barrier23 = sim12 * sim23 * this.method_33735(pos, barrierHeight, fluidStatus2, fluidStatus3);
            if (density + barrier23 > 0.0) {
                this.field_28820 = false;
                cir.setReturnValue(null);
                return;
            }
        }

        // No barrier lifted density above zero, so the nearest center's fluid at this Y is used. A
        // fluid update is asked for only where the nearest centers' fluid statuses differ.
        this.field_28820 = !fluidStatus1.equals(fluidStatus2)
            || sim23 >= field_36221 && !fluidStatus2.equals(fluidStatus3)
            || sim13 >= field_36221 && !fluidStatus1.equals(fluidStatus3);
        cir.setReturnValue(blockState);
    }
}
