/*
 * Adds a private flag to every class_2839 and implements RegeneratedChunk by setting that flag.
 */
package com.example.pregen.mixin;

import com.example.pregen.RegeneratedChunk;

import net.minecraft.class_2839;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Lets a held proto chunk be marked once its contents were replaced with generated ones.
 */
@Mixin(class_2839.class)
public abstract class ProtoChunkMixin implements RegeneratedChunk {
    @Unique private boolean pregen$regenerated;

    @Override
    public void pregen$markRegenerated() {
        this.pregen$regenerated = true;
    }
}
