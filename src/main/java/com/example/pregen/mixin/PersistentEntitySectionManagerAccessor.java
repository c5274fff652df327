/*
 * Reads field_27263 of class_5579 as a class_5571 of unknown type, exposed as
 * pregen$getPermanentStorage.
 */
package com.example.pregen.mixin;

import net.minecraft.class_5571;
import net.minecraft.class_5579;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_5579.class)
public interface PersistentEntitySectionManagerAccessor {
    @Accessor("field_27263")
    class_5571<?> pregen$getPermanentStorage();
}
