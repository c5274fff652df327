package com.example.pregen.mixin;

import com.example.pregen.WorldgenCompat;
import com.example.pregen.terrain.DeepSurface;
import com.example.pregen.terrain.FastBlockWrites;
import com.example.pregen.terrain.SurfaceColumnCache;
import com.example.pregen.terrain.TerrainGenerationContext;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2791;
import net.minecraft.class_2839;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Routes the surface system's per-block column reads through
 * {@link SurfaceColumnCache} and its writes through {@link FastBlockWrites}
 * during generation, falling back to the normal chunk calls otherwise.
 */
@Mixin(targets = "net/minecraft/class_6724$1")
public abstract class SurfaceBlockColumnMixin implements DeepSurface.FloorColumn {
    /**
     * Created on the first read or write and then kept for the life of this object. OFF is stored
     * as well, so the enabling checks run only once per object.
     */
    @Unique private SurfaceColumnCache pregen$column;

    // The deep-surface columns of the current step, looked up once per column;
    // a floor of Integer.MIN_VALUE means the column has no precomputed floor.
    @Unique private DeepSurface.Columns pregen$deep;
    /**
     * Separate flag so that a null from columnsOfThisStep is also remembered and not looked up
     * again on each call.
     */
    @Unique private boolean pregen$deepAsked;

    @Override
    public int pregen$floor() {
        if (!this.pregen$deepAsked) {
            this.pregen$deepAsked = true;
            this.pregen$deep = DeepSurface.columnsOfThisStep();
        }
        DeepSurface.Columns c = this.pregen$deep;
        // With no columns for this step, Integer.MIN_VALUE is returned, which no height is below.
        return c == null ? Integer.MIN_VALUE : c.floor;
    }

    @Unique
    private SurfaceColumnCache pregen$column(class_2791 chunkAccess) {
        SurfaceColumnCache column = this.pregen$column;
        if (column == null) {
            // All three conditions are checked only on first use. If any is false, OFF is kept
            // even if the conditions change later.
            column = SurfaceColumnCache.enabled
                    && TerrainGenerationContext.isActive()
                    && WorldgenCompat.surfaceShortcutsAllowed()
                    ? SurfaceColumnCache.create(chunkAccess) : SurfaceColumnCache.OFF;
            this.pregen$column = column;
        }
        return column;
    }

    /** Reads the block through the column cache instead of the chunk directly. */
    @Redirect(
            method = "method_32892",
            require = 0,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_2791;method_8320(Lnet/minecraft/class_2338;)Lnet/minecraft/class_2680;")
    )
    private class_2680 pregen$readColumn(class_2791 chunkAccess, class_2338 position) {
        return this.pregen$column(chunkAccess).get(chunkAccess, position);
    }

    /** Writes through the fast path when possible, otherwise through the normal
     *  chunk write, and tells the column cache about the write. */
    @Redirect(
            method = "method_38092",
            require = 0,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_2791;method_12010(Lnet/minecraft/class_2338;Lnet/minecraft/class_2680;Z)Lnet/minecraft/class_2680;")
    )
    private class_2680 pregen$setUnlocked(class_2791 chunkAccess, class_2338 position, class_2680 state, boolean moved) {
        SurfaceColumnCache column = this.pregen$column(chunkAccess);
        // Asked before the write, since the write itself may change what emptyBefore reports.
        boolean wasEmpty = column.emptyBefore(position);
        class_2680 previous = null;
        // Only proto-chunks take the fast path; anything else, or a null
        // result, falls back to the normal write.
        if (FastBlockWrites.enabled && chunkAccess instanceof class_2839 protoChunk
                && TerrainGenerationContext.isActive()) {
            previous = FastBlockWrites.setBeforeLight(protoChunk, position, state);
        }
        // A null means the fast path was skipped or declined, so the normal write runs.
        if (previous == null) {
            previous = chunkAccess.method_12010(position, state, moved);
        }
        // Runs after either write path, with the emptiness seen before the write.
        column.written(position, wasEmpty);
        return previous;
    }
}
