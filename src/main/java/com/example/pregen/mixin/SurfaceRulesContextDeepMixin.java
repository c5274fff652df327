package com.example.pregen.mixin;

import com.example.pregen.terrain.DeepSurface;

import net.minecraft.class_2791;
import net.minecraft.class_5868;
import net.minecraft.class_6724;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Exposes the surface rules context's state to DeepSurface: its chunk,
 * generation context, surface system, current block Y and minimum surface
 * level, a way to move the context to another height, and a hook that passes
 * each visited column to the installed deep-surface columns.
 */
@Mixin(targets = "net/minecraft/class_6686$class_6694", priority = 1500)
public abstract class SurfaceRulesContextDeepMixin implements DeepSurface.RulesContext {
    @Shadow @Final private class_6724 field_35233;
    @Shadow @Final private class_2791 field_35605;
    @Shadow @Final private class_5868 field_35241;
    @Shadow private int field_35617;
    @Shadow private long field_35612;
    @Shadow protected abstract int method_39551();

    @Override
    public int pregen$minSurfaceLevel() {
        return this.method_39551();
    }

    @Override
    public int pregen$blockY() {
        return this.field_35617;
    }

    @Override
    public void pregen$atHeight(int blockY) {
        // Every call advances field_35612 by one before the Y is set, even when blockY equals the
        // current Y.
        this.field_35612++;
        this.field_35617 = blockY;
    }

    @Override
    public class_2791 pregen$chunk() {
        return this.field_35605;
    }

    @Override
    public class_5868 pregen$generationContext() {
        return this.field_35241;
    }

    @Override
    public class_6724 pregen$system() {
        return this.field_35233;
    }

    /**
     * Null unless pregen$setDeepColumns installs columns. It is kept per context object.
     */
    @Unique
    private DeepSurface.Columns pregen$deepColumns;

    @Override
    public void pregen$setDeepColumns(DeepSurface.Columns columns) {
        this.pregen$deepColumns = columns;
    }

    /** Passes the column the context just moved to on to the deep-surface
     *  columns, if any are installed. */
    @Inject(
            method = "method_39072",
            require = 0,
            at = @At("TAIL")
    )
    private void pregen$writeKnownRuns(int blockX, int blockZ, CallbackInfo ci) {
        // Read once into a local. While no columns are installed, the hook does nothing.
        DeepSurface.Columns c = this.pregen$deepColumns;
        if (c != null) {
            // Runs at TAIL, so the context has already moved to blockX, blockZ.
            c.column(blockX, blockZ);
        }
    }
}
