/*
 * Mixin accessor on the IO worker's nested pending-store class. Both methods target field_21503,
 * so a queued save's data can be replaced before it is written.
 */
package com.example.pregen.mixin;

import net.minecraft.class_2487;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads and replaces the data of a save queued on the IO worker.
 */
@Mixin(targets = "net/minecraft/class_4698$class_4699")
public interface PendingStoreAccessor {
    @Accessor("field_21503")
    class_2487 pregen$getData();

    @Accessor("field_21503")
    void pregen$setData(class_2487 data);
}
