package com.example.pregen.mixin;

import net.minecraft.class_2826;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes a chunk section's non-empty and ticking block counters so they can be set directly.
 */
@Mixin(class_2826.class)
public interface LevelChunkSectionAccessor {
    @Accessor("field_12877")
    short pregen$getNonEmptyBlockCount();

    /**
     * Writes the counter directly without recounting. Callers must keep it consistent with the
     * section's contents.
     */
    @Accessor("field_12877")
    void pregen$setNonEmptyBlockCount(short value);

    @Accessor("field_12882")
    short pregen$getTickingBlockCount();

    @Accessor("field_12882")
    void pregen$setTickingBlockCount(short value);
}
