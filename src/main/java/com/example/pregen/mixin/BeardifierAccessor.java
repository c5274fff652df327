/*
 * Mixin accessor giving read access to two private iterator fields of class_5817, one over pieces
 * and one over junctions. Because they are shared cursors, where they stand depends on whoever
 * used them last.
 */
package com.example.pregen.mixin;

import it.unimi.dsi.fastutil.objects.ObjectListIterator;

import net.minecraft.class_3780;
import net.minecraft.class_5817;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the beardifier's piece and junction iterators. Readers rewind them before and after use.
 */
@Mixin(class_5817.class)
public interface BeardifierAccessor {
    @Accessor("field_28744")
    ObjectListIterator<class_5817.class_7301> pregen$getPieceIterator();

    @Accessor("field_28745")
    ObjectListIterator<class_3780> pregen$getJunctionIterator();
}
