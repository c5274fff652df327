/*
 * Reads two double[][] fields and the class_6910 filler of class_6568.class_5917 and invokes its
 * method_34289; NoiseChunkMixin uses the filler for partial level fills and the invoker to move
 * interpolators to a cell.
 */
package com.example.pregen.mixin;

import net.minecraft.class_6568;
import net.minecraft.class_6910;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_6568.class_5917.class)
public interface NoiseInterpolatorAccessor {
    @Accessor("field_29227") double[][] pregen$getSlice0();
    @Accessor("field_29228") double[][] pregen$getSlice1();
    @Accessor("field_34623") class_6910 pregen$getNoiseFiller();

    @Invoker("method_34289") void pregen$selectCellYZ(int cellY, int cellZ);
}
