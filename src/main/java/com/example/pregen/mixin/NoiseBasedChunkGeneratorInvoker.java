/*
 * Mixin invoker on class_3754 exposing two private per-chunk steps, so a caller can run the biome
 * step and then the fill on one chunk.
 */
package com.example.pregen.mixin;

import net.minecraft.class_2791;
import net.minecraft.class_3754;
import net.minecraft.class_5138;
import net.minecraft.class_6748;
import net.minecraft.class_7138;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Invokes the generator's private biome and noise fill steps for one chunk directly.
 */
@Mixin(class_3754.class)
public interface NoiseBasedChunkGeneratorInvoker {
    /**
     * The argument order differs between the two invokers: here the random state comes before the
     * structure manager, while callDoFill takes the structure manager first.
     */
    @Invoker("method_38327")
    void callDoCreateBiomes(class_6748 blender, class_7138 randomState, class_5138 structureManager,
        class_2791 chunk);

    /**
     * Fills cellCountY cells upward from minCellY and returns the same chunk.
     */
    @Invoker("method_33754")
    class_2791 callDoFill(class_6748 blender, class_5138 structureManager, class_7138 randomState,
        class_2791 chunk, int minCellY, int cellCountY);
}
