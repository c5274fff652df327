// Stand-in for Minecraft's class_2794 (chunk generator), written for this project's callers.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public abstract class class_2794 {
    /** Generators are not serialized by the stand-in: both directions report an error. */
    public static final Codec<class_2794> field_24746 = new Codec<>() {
        @Override
        public <T> DataResult<class_2794> parse(DynamicOps<T> ops, T input) {
            return DataResult.error("The stand-in has no generator codec");
        }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, class_2794 input) {
            return DataResult.error("The stand-in has no generator codec");
        }
    };

    protected final BiomeSource biomeSource;

    protected class_2794(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    public BiomeSource method_12098() {
        return biomeSource;
    }

    /** The height of the first block above the terrain at this column. */
    public abstract int method_16397(int x, int z, class_2902.class_2903 type, class_5539 heights, class_7138 random);
}
