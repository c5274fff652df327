// Stand-in for Minecraft's class_6686 (surface rules: conditions, rule sources, their context), written for this project's callers.
package net.minecraft;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import it.unimi.dsi.fastutil.HashCommon;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;

public class class_6686 {
    private static final class_6693 ABOVE_PRELIMINARY_SURFACE = context -> () -> context.field_35617 >= context.method_39551();

    protected class_6686() {
    }

    /** True at and above the preliminary surface; always the same instance. */
    public static class_6693 method_39473() {
        return ABOVE_PRELIMINARY_SURFACE;
    }

    public static class_6708 method_39049(class_6693 condition, class_6708 then) {
        return new class_6718(condition, then);
    }

    public static class_6708 method_39047(class_2680 state) {
        return new class_6691(state);
    }

    public interface class_6693 extends Function<class_6694, BooleanSupplier> {
    }

    public interface class_6708 extends Function<class_6694, class_6715> {
        class_7243<? extends class_6708> method_39061();
    }

    /** The stand-in's rule sources are built in code and have no codec. */
    interface Uncoded extends class_6708 {
        @Override
        default class_7243<? extends class_6708> method_39061() {
            // Minecraft's rule sources each return a codec.
            throw new UnsupportedOperationException("The stand-in's surface rules have no codec");
        }
    }

    @FunctionalInterface
    public interface class_6715 {
        class_2680 tryApply(int x, int y, int z);
    }

    public static final class class_6689 implements class_6693 {
        private final Predicate<class_5321<class_1959>> field_36415;

        public class_6689(Predicate<class_5321<class_1959>> biomes) {
            this.field_36415 = biomes;
        }

        @Override
        public BooleanSupplier apply(class_6694 context) {
            return () -> context.biome.get().method_40224(field_36415);
        }
    }

    public record class_6691(class_2680 comp_191) implements Uncoded {
        @Override
        public class_6715 apply(class_6694 context) {
            return (x, y, z) -> comp_191;
        }
    }

    public record class_6707(class_6693 comp_207) implements class_6693 {
        @Override
        public BooleanSupplier apply(class_6694 context) {
            BooleanSupplier negated = comp_207.apply(context);
            return () -> !negated.getAsBoolean();
        }
    }

    public record class_6710(List<class_6708> comp_209) implements Uncoded {
        @Override
        public class_6715 apply(class_6694 context) {
            return method_39086(context);
        }

        /** The first rule that places a block decides. */
        class_6715 method_39086(class_6694 context) {
            class_6715[] rules = comp_209.stream().map(source -> source.apply(context)).toArray(class_6715[]::new);
            return (x, y, z) -> {
                for (class_6715 rule : rules) {
                    class_2680 state = rule.tryApply(x, y, z);
                    if (state != null) return state;
                }
                return null;
            };
        }
    }

    public record class_6718(class_6693 comp_215, class_6708 comp_216) implements Uncoded {
        @Override
        public class_6715 apply(class_6694 context) {
            return method_39095(context);
        }

        class_6715 method_39095(class_6694 context) {
            BooleanSupplier test = comp_215.apply(context);
            class_6715 then = comp_216.apply(context);
            return (x, y, z) -> test.getAsBoolean() ? then.tryApply(x, y, z) : null;
        }
    }

    /** True at and below one anchor, false at and above the other, and a positional coin in between. */
    public record class_6775(class_5843 comp_264, class_5843 comp_265) implements class_6693 {
        @Override
        public BooleanSupplier apply(class_6694 context) {
            int trueAt = comp_264.method_33844(context.field_35241), falseAt = comp_265.method_33844(context.field_35241);
            return () -> {
                int y = context.field_35617;
                if (y <= trueAt || y >= falseAt) return y <= trueAt;
                // A fixed position hash decides here; Minecraft draws a float from a named
                // positional random of the random state, so the choices differ.
                long coin = Math.floorMod(HashCommon.mix(class_2338.method_10064(context.blockX, y, context.blockZ)), 1000L);
                return coin < 1000.0 * (falseAt - y) / (falseAt - trueAt);
            };
        }
    }

    /** Where the rules are being run: the chunk, the column and the height. */
    public static final class class_6694 {
        private final class_6724 field_35233;
        private final class_2791 field_35605;
        private final class_6568 noise;
        private final Function<class_2338, class_6880<class_1959>> field_35606;
        private final class_2338.class_2339 field_35613 = new class_2338.class_2339();
        private final class_5868 field_35241;
        private int blockX;
        private int blockZ;
        private int field_35617;
        private long field_35612;
        private Supplier<class_6880<class_1959>> biome;

        public class_6694(class_6724 system, class_2791 chunk, class_6568 noise, Function<class_2338, class_6880<class_1959>> biomes, class_5868 context) {
            this.field_35233 = system;
            this.field_35605 = chunk;
            this.noise = noise;
            this.field_35606 = biomes;
            this.field_35241 = context;
        }

        void method_39072(int x, int z) {
            // Minecraft also samples the run depth and advances its column counter here.
            blockX = x;
            blockZ = z;
        }

        void method_39073(int stoneDepthAbove, int stoneDepthBelow, int waterHeight, int x, int y, int z) {
            // The stone depths and water height are ignored; Minecraft stores them for its depth
            // and water conditions.
            field_35612++;
            biome = Suppliers.memoize(() -> field_35606.apply(field_35613.method_10103(x, y, z)));
            field_35617 = y;
        }

        protected int method_39551() {
            // Reads this exact column with no caching; Minecraft interpolates estimates at the
            // four surrounding quart corners and adds the run depth less 8.
            return noise.surfaceLevel(blockX, blockZ);
        }
    }
}
