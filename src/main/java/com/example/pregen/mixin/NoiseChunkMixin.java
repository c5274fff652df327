/*
 * Hooks class_6568 so that it maps its density functions through one memoized visitor and fills
 * noise columns through pregen's shared caches. Redirects in the constructor map the router and
 * each function through a single NoiseChunkWrap.Memo, which can first pass through OnceInputs, and
 * attach SharedSurfaceLevels. When the constructor returns, the instance records whether it is
 * plain and whether a SharedCorners cache applies. Column fills in method_40532 then go through
 * pregen$fillCornerColumn, which trims each column to a known level count and sends edge columns
 * to the shared corners. The NoiseChunkCells methods let outside code place the instance on a cell
 * or corner level by rewriting the shadowed coordinate and counter fields.
 */
package com.example.pregen.mixin;

import com.example.pregen.WorldgenCompat;
import com.example.pregen.terrain.ColumnCachedDensity;
import com.example.pregen.terrain.CornerLevels;
import com.example.pregen.terrain.NoiseChunkCells;
import com.example.pregen.terrain.NoiseChunkWrap;
import com.example.pregen.terrain.OnceInputs;
import com.example.pregen.terrain.SharedCorners;
import com.example.pregen.terrain.SharedSurfaceLevels;
import com.example.pregen.terrain.TerrainGenerationContext;

import java.util.Arrays;
import java.util.List;

import net.minecraft.class_5284;
import net.minecraft.class_5309;
import net.minecraft.class_5742;
import net.minecraft.class_6350;
import net.minecraft.class_6568;
import net.minecraft.class_6748;
import net.minecraft.class_6910;
import net.minecraft.class_6916;
import net.minecraft.class_6953;
import net.minecraft.class_7138;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Memoizes the visitor that wraps the chunk's density functions (see {@link NoiseChunkWrap})
 * and hooks in the shared caches (see {@link SharedCorners}, {@link SharedSurfaceLevels},
 * {@link OnceInputs}).
 */
@Mixin(class_6568.class)
public abstract class NoiseChunkMixin implements NoiseChunkCells {
    /**
     * field_34601 and field_34602 times field_36590 locate the X and Z edges, and field_34599 + 1
     * is the stride of the exact-level table; field_34603 and field_34604 only feed
     * class_5742.method_33101 for the column cache.
     */
    @Shadow @Final int field_34603;
    @Shadow @Final int field_34604;
    @Shadow @Final private int field_34601;
    @Shadow @Final private int field_34602;
    @Shadow @Final int field_36590;
    @Shadow @Final private int field_34599;
    @Shadow @Final int field_36591;
    @Shadow @Final private int field_34600;
    @Shadow @Final List<class_6568.class_5917> field_34605;

    /**
     * Written by pregen$selectCorners and pregen$atCornerLevel; field_36594 and field_36573 are
     * read as the current column's X and Z when a column is filled.
     */
    @Shadow private int field_36594;
    @Shadow private int field_36572;
    @Shadow private int field_36573;
    @Shadow private long field_36578;
    @Shadow private long field_36577;
    @Shadow private int field_36575;
    @Shadow private int field_36579;

    // per-chunk shared-corner buffers, non-null only when fast fill is usable.
    @Unique private SharedCorners pregen$corners;
    // memoizing wrapper of the chunk's visitor, created once per chunk.
    @Unique private NoiseChunkWrap.Memo pregen$memo;
    // whether the chunk has no blending and no structure pieces or junctions.
    @Unique private boolean pregen$plain;
    // per-corner column level counts, or null.
    @Unique private int[] pregen$exactLevels;
    // reused corner context for partial level fills.
    @Unique private CornerLevels pregen$cornerLevels;

    /**
     * The body never runs: calls reach the target's own method_40533, which still passes through
     * pregen$cacheColumnConstant at its return.
     */
    @Shadow
    private class_6910 method_40533(class_6910 densityFunction) {
        throw new AssertionError();
    }

    @Override
    public void pregen$selectCorners(int cellY, int cellZ) {
        // Every interpolator moves to the cell before the Y and Z fields change; e.g. cellY 3,
        // field_34600 -8 and field_36591 8 give field_36572 = (3 - 8) * 8 = -40.
        for (class_6568.class_5917 interpolator : field_34605) ((NoiseInterpolatorAccessor) interpolator).pregen$selectCellYZ(cellY, cellZ);
        field_36572 = (cellY + field_34600) * field_36591;
        field_36573 = (field_34602 + cellZ) * field_36590;
        field_36578 += 2L;
    }
    @Override
    public boolean pregen$plain() {
        return pregen$plain;
    }
    @Override
    public void pregen$setExactLevels(int[] levels) {
        pregen$exactLevels = levels;
    }
    @Override
    public class_6910.class_6912 pregen$atCornerLevel(int cellY) {
        // Y is set as in pregen$selectCorners, but the interpolators are left alone; the cast back
        // requires the target class to implement class_6910.class_6912.
        field_36572 = (cellY + field_34600) * field_36591;
        field_36577++;
        field_36575 = 0;
        field_36579 = cellY;
        return (class_6568) (Object) this;
    }

    // Fills only the lowest count levels through the interpolator's noise filler;
    // the remaining levels become NaN.
    @Unique
    private void pregen$fillLevels(class_6568.class_5917 interpolator, double[] column, class_6910.class_6911 context, int count) {
        // A count that covers the whole column keeps the interpolator's own fill.
        if (count >= column.length) {
            interpolator.method_40470(column, context);
            return;
        }
        // The lowest levels come from the raw noise filler, evaluated through a lazily created
        // CornerLevels bound to this instance, into a scratch array of exactly count entries.
        if (count > 0) {
            if (pregen$cornerLevels == null) pregen$cornerLevels = new CornerLevels(this);
            double[] lowest = new double[count];
            ((NoiseInterpolatorAccessor) interpolator).pregen$getNoiseFiller().method_40470(lowest, pregen$cornerLevels.first(count));
            System.arraycopy(lowest, 0, column, 0, count);
        }
        // Example: column length 49 and count 20 fill indices 0 to 19 and set 20 to 48 to NaN;
        // count 0 leaves the whole column NaN.
        Arrays.fill(column, count, column.length, Double.NaN);
    }

    @Unique
    private static boolean pregen$shortcuts() {
        return NoiseChunkWrap.enabled && TerrainGenerationContext.isActive() && WorldgenCompat.noiseChunkWrapAllowed();
    }

    @Unique
    private class_6910.class_6915 pregen$memoized(class_6910.class_6915 wrap) {
        // Once it exists, the memo is returned whatever wrap is passed, so every mapping of this
        // instance shares the Memo built from the first visitor.
        if (!pregen$shortcuts()) return wrap;
        if (pregen$memo == null) pregen$memo = new NoiseChunkWrap.Memo(wrap);
        return pregen$memo;
    }

    /**
     * Runs after the constructor body, so the constructor redirects still see pregen$plain false
     * and pregen$corners null.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void pregen$shareCorners(final int cellCountXZ, final class_7138 randomState, final int firstCellX, final int firstCellZ, final class_5309 noiseSettings, final class_6916.class_7050 beardifierOrMarker, final class_5284 settings, final class_6350.class_6565 fluidPicker, final class_6748 blender, final CallbackInfo ci) {
        // Both directions are checked so an iterator that has already advanced counts as empty
        // only when nothing lies behind it either; a beardifierOrMarker that is not a
        // BeardifierAccessor counts as plain.
        pregen$plain = blender == class_6748.method_39336() && (!(beardifierOrMarker instanceof BeardifierAccessor structures) || (!structures.pregen$getPieceIterator().hasNext() && !structures.pregen$getPieceIterator().hasPrevious() && !structures.pregen$getJunctionIterator().hasNext() && !structures.pregen$getJunctionIterator().hasPrevious()));
        // The span must be 16 wide: cellCountXZ 4 with field_36590 4 passes, while 8 with 4 (32)
        // returns. Because a non-accessor also returns on the next line, pregen$corners is
        // non-null only when pregen$plain is true.
        if (cellCountXZ * field_36590 != 16 || blender != class_6748.method_39336() || !TerrainGenerationContext.isActive()) return;
        if (!(beardifierOrMarker instanceof BeardifierAccessor pieces) || pieces.pregen$getPieceIterator().hasNext() || pieces.pregen$getPieceIterator().hasPrevious() || pieces.pregen$getJunctionIterator().hasNext() || pieces.pregen$getJunctionIterator().hasPrevious()) return;
        if (!WorldgenCompat.fastNoiseFillAllowed()) return;
        pregen$corners = SharedCorners.of(randomState);
    }

    /**
     * Fills columns on the chunk's edges through the shared corner cache and all other
     * columns directly.
     */
    @Redirect(method = "method_40532", require = 0, at = @At(value = "INVOKE", target = "Lnet/minecraft/class_6568$class_5917;method_40470([DLnet/minecraft/class_6910$class_6911;)V"))
    private void pregen$fillCornerColumn(final class_6568.class_5917 interpolator, final double[] array, final class_6910.class_6911 context) {
        final SharedCorners corners = pregen$corners;

        final int x = field_36594;
        final int z = field_36573;

        // Known exact level counts limit how many levels of the column are filled.
        final int[] exact = pregen$exactLevels;
        // The table holds one count per column, indexed by X offset times (field_34599 + 1) plus Z
        // offset; e.g. field_36590 4, field_34601 10, x 44, field_34602 0, z 8 and field_34599 4
        // give (11 - 10) * 5 + 2 = 7.
        final int count = exact == null ? array.length : Math.min(array.length, exact[(x / field_36590 - field_34601) * (field_34599 + 1) + z / field_36590 - field_34602]);

        final boolean edgeX = x == field_34601 * field_36590 || x == field_34601 * field_36590 + 16;
        final boolean edgeZ = z == field_34602 * field_36590 || z == field_34602 * field_36590 + 16;

        // Interior columns, and every column when no shared corners exist, take the trimmed direct
        // fill.
        if (corners == null || (!edgeX && !edgeZ)) {
            pregen$fillLevels(interpolator, array, context, count);
            return;
        }

        // The buffer index is the interpolator's first equals match in field_34605, found by a
        // linear scan.
        final int buffer = field_34605.indexOf(interpolator);
        final int buffers = field_34605.size();

        // A column on both an X and a Z edge passes 4, one on a single edge passes 2; the callback
        // is the same trimmed direct fill used for interior columns.
        corners.fill(x, z, buffer, buffers, edgeX && edgeZ ? 4 : 2, array, count, () -> pregen$fillLevels(interpolator, array, context, count));
    }

    /**
     * Wraps functions that bypass the wrapper lookup directly.
     */
    @Inject(method = "method_40529", at = @At("HEAD"), cancellable = true)
    private void pregen$wrapWithoutLookup(final class_6910 densityFunction, final CallbackInfoReturnable<class_6910> cir) {
        // The rest of method_40529 is skipped only when both conditions hold.
        if (NoiseChunkWrap.bypassesLookup(densityFunction) && pregen$shortcuts()) cir.setReturnValue(method_40533(densityFunction));
    }

    /**
     * Shares surface levels for unblended chunks and maps the router through the
     * memoized visitor.
     */
    @Redirect(method = "<init>", require = 0, at = @At(value = "INVOKE", target = "Lnet/minecraft/class_6953;method_41544(Lnet/minecraft/class_6910$class_6915;)Lnet/minecraft/class_6953;"))
    private class_6953 pregen$mapRouter(final class_6953 router, final class_6910.class_6915 wrap) {
        // Built from the original router, before OnceInputs replaces it; when the blender is not
        // the method_39336() instance, pregen$levels stays null and method_39899 runs unchanged.
        if (SharedSurfaceLevels.enabled && ((NoiseChunkAccessor) this).pregen$getBlender() == class_6748.method_39336()) pregen$levels = SharedSurfaceLevels.of(router);
        final class_6953 source = OnceInputs.enabled && pregen$shortcuts() ? OnceInputs.of(router) : router;
        return source.method_41544(pregen$memoized(wrap));
    }

    @Unique
    private SharedSurfaceLevels pregen$levels;

    // Returns a shared surface level when one is already known.
    @Inject(method = "method_39899", require = 0, at = @At("HEAD"), cancellable = true)
    private void pregen$knownSurfaceLevel(final long columnPosition, final CallbackInfoReturnable<Integer> cir) {
        // A value returned here cancels at HEAD, so pregen$rememberSurfaceLevel never stores a
        // level that was already known.
        final SharedSurfaceLevels levels = pregen$levels;
        if (levels == null) return;
        final Integer known = levels.known(columnPosition);
        if (known != null) cir.setReturnValue(known);
    }

    @Inject(method = "method_39899", require = 0, at = @At("RETURN"))
    private void pregen$rememberSurfaceLevel(final long columnPosition, final CallbackInfoReturnable<Integer> cir) {
        final SharedSurfaceLevels levels = pregen$levels;
        if (levels != null) levels.remember(columnPosition, cir.getReturnValueI());
    }

    @Redirect(method = {"<init>", "method_40531"}, require = 0, at = @At(value = "INVOKE", target = "Lnet/minecraft/class_6910;method_40469(Lnet/minecraft/class_6910$class_6915;)Lnet/minecraft/class_6910;"))
    private class_6910 pregen$mapFunction(final class_6910 function, final class_6910.class_6915 wrap) {
        // Functions mapped in the constructor and in method_40531 go through the same memo as the
        // router.
        return function.method_40469(pregen$memoized(wrap));
    }

    /**
     * Wraps shifted noise in a column cache when its value is constant along the column.
     */
    @Inject(method = "method_40533", at = @At("RETURN"), cancellable = true)
    private void pregen$cacheColumnConstant(final class_6910 function, final CallbackInfoReturnable<class_6910> cir) {
        final class_6910 wrapped = cir.getReturnValue();
        if (!(wrapped instanceof ShiftedNoiseAccessor) || !TerrainGenerationContext.isActive() || !WorldgenCompat.fastNoiseFillAllowed()) return;

        final class_6910 cached = ColumnCachedDensity.wrapIfColumnConstant(wrapped, class_5742.method_33101(field_34603), class_5742.method_33101(field_34604));
        // The identity check keeps the original result when wrapIfColumnConstant hands back its
        // input.
        if (cached != wrapped) cir.setReturnValue(cached);
    }
}
