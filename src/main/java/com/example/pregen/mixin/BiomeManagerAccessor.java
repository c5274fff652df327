package com.example.pregen.mixin;

import net.minecraft.class_4543;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the biome manager's noise biome source and zoom seed, and its fiddled distance function.
 */
@Mixin(class_4543.class)
public interface BiomeManagerAccessor {

    @Accessor("field_20640")
    class_4543.class_4544 pregen$getNoiseBiomeSource();

    @Accessor("field_20641")
    long pregen$getBiomeZoomSeed();

    /**
     * This static invoker's body is replaced when the mixin applies. Reaching the throw means it
     * was not applied.
     */
    @Invoker("method_38106")
    static double pregen$fiddledDistance(long seed, int x, int y, int z,
        double auxX, double auxY, double auxZ) {
        throw new AssertionError();
    }
}
