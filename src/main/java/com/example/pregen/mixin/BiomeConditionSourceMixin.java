package com.example.pregen.mixin;

import com.example.pregen.terrain.SurfaceRulePruning;

import java.util.function.Predicate;

import net.minecraft.class_1959;
import net.minecraft.class_5321;
import net.minecraft.class_6880;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Lets a surface rule's biome condition be tested against a given biome.
 * See {@link com.example.pregen.terrain.SurfaceRulePruning} for more information.
 */
@Mixin(targets = "net/minecraft/class_6686$class_6689")
public abstract class BiomeConditionSourceMixin implements SurfaceRulePruning.BiomeTest {

    @Shadow
    @Final
    private Predicate<class_5321<class_1959>> field_36415;

    /**
     * Needs only the stored predicate and the given holder, so the test runs without any surface
     * context.
     */
    @Override
    public boolean pregen$matches(class_6880<class_1959> biome) {
        return biome.method_40224(this.field_36415);
    }
}
