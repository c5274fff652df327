/*
 * Overrides class_5817's density fill. When CellBeards is enabled, a terrain generation context is
 * active, WorldgenCompat allows fast noise fill and the provider is a class_6568, the cell's start
 * and size are read through NoiseChunkAccessor. A lazily built CellBeards then picks the
 * class_5817 to fill with. Null zeroes the array, another instance is filled through the provider,
 * and this instance falls through to the plain fill.
 */
package com.example.pregen.mixin;

import com.example.pregen.WorldgenCompat;
import com.example.pregen.terrain.CellBeards;
import com.example.pregen.terrain.TerrainGenerationContext;

import it.unimi.dsi.fastutil.objects.ObjectListIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.class_3780;
import net.minecraft.class_5817;
import net.minecraft.class_6568;
import net.minecraft.class_6910;
import net.minecraft.class_6916;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * During terrain worker fills, evaluate each noise cell against the beardifier that
 * {@link CellBeards} picks for that cell, or fill zeros when it picks none.
 */
@Mixin(class_5817.class)
public abstract class BeardifierMixin implements class_6916.class_7050 {

    @Shadow
    @Final
    private ObjectListIterator<class_5817.class_7301> field_28744;

    @Shadow
    @Final
    private ObjectListIterator<class_3780> field_28745;

    @Unique
    private CellBeards pregen$cells;

    @Override
    public void method_40470(final double[] output, class_6910.class_6911 provider) {
        if (CellBeards.enabled && provider instanceof class_6568 chunk && TerrainGenerationContext.isActive()
            && WorldgenCompat.fastNoiseFillAllowed()) {
            CellBeards cells = this.pregen$cells;
            if (cells == null) {
                // CellBeards is built once per instance, from full copies of both shadowed
                // iterators' elements.
                cells = new CellBeards((class_5817) (Object) this,
                    pregen$all(this.field_28744), pregen$all(this.field_28745));
                this.pregen$cells = cells;
            }
            NoiseChunkAccessor access = (NoiseChunkAccessor) chunk;
            class_5817 near = cells.forCell(
                access.pregen$getCellStartBlockX(),
                access.pregen$getCellStartBlockY(),
                access.pregen$getCellStartBlockZ(),
                access.pregen$getCellWidth(),
                access.pregen$getCellHeight());
            if (near == null) {
                Arrays.fill(output, 0.0);
                return;
            }
            if (near != (Object) this) {
                provider.method_40478(output, near);
                return;
            }
        }
        provider.method_40478(output, this);
    }

    @Unique
    private static <T> List<T> pregen$all(ObjectListIterator<T> iterator) {
        // back with Integer.MAX_VALUE moves the fastutil iterator to its first element, since back
        // stops at the start, so the copy holds every element.
        iterator.back(Integer.MAX_VALUE);
        List<T> all = new ArrayList<>();
        while (iterator.hasNext()) all.add(iterator.next());
        // Rewinding again leaves the iterator at its start, not where it stood before.
        iterator.back(Integer.MAX_VALUE);
        return all;
    }
}
