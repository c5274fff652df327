// Stand-in for Minecraft's class_2680 (block state), written for this project's callers.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public final class class_2680 {
    /** Reads and writes a state as an NBT compound {Name: "namespace:path"}; other formats are refused. */
    public static final Codec<class_2680> field_24734 = new Codec<>() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<class_2680> parse(DynamicOps<T> ops, T input) {
            // Properties are ignored: parsing always gives the block's default state and encoding
            // writes only Name, unlike Minecraft's codec.
            if (!(ops instanceof class_2509) || !(input instanceof class_2487 tag)) return DataResult.error("Not NBT: " + input);
            class_2960 id = class_2960.method_12829(tag.method_10558("Name"));
            return id == null ? DataResult.error("Bad block name: " + tag)
                    : class_7923.field_41175.method_17966(id).map(b -> DataResult.success(b.method_9564()))
                            .orElseGet(() -> DataResult.error("Unknown block: " + id));
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, class_2680 state) {
            if (!(ops instanceof class_2509)) return DataResult.error("Not NBT");
            class_2487 tag = new class_2487();
            tag.method_10582("Name", String.valueOf(class_7923.field_41175.idOf(state.block)));
            return DataResult.success((T) tag);
        }
    };

    private final class_2248 block;
    private final class_3610 fluid;

    class_2680(class_2248 block, class_3610 fluid) {
        this.block = block;
        this.fluid = fluid;
    }

    public class_2248 method_26204() {
        return block;
    }

    public boolean method_27852(class_2248 other) {
        return block == other;
    }

    public boolean method_26215() {
        // Only this block counts as air here; Minecraft also treats cave air and void air as air.
        return block == class_2246.field_10124;
    }

    public boolean method_31709() {
        return block instanceof class_2343;
    }

    public class_3610 method_26227() {
        return fluid;
    }
}
