package com.example.pregen.mixin;

import com.example.pregen.terrain.DeepSurface;

import net.minecraft.class_2680;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Give a surface rule's set state back to the caller; the rule source is private.
 * See {@link com.example.pregen.terrain.DeepSurface} for more information.
 */
@Mixin(targets = "net/minecraft/class_6686$class_6691")
public abstract class BlockRuleSourceMixin implements DeepSurface.BlockSource {

    @Shadow
    @Final
    private class_2680 comp_191;

    /**
     * Returns the fixed state this rule sets, without running the rule or needing a context.
     */
    @Override
    public class_2680 pregen$resultState() {
        return this.comp_191;
    }
}
