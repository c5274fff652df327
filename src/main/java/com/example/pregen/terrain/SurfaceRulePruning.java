package com.example.pregen.terrain;

import java.util.Arrays;
import java.util.List;

import net.minecraft.class_1959;
import net.minecraft.class_2246;
import net.minecraft.class_2680;
import net.minecraft.class_6686;
import net.minecraft.class_6880;

/**
 * Prunes surface rules whose biome conditions the chunk's biomes already
 * decide: a condition no biome passes drops its rule, one every biome passes
 * drops the test, and a mixed one keeps it.
 */
public final class SurfaceRulePruning extends class_6686 {

    /** A biome condition that can be evaluated against a single biome. */
    public interface BiomeTest {
        boolean pregen$matches(class_6880<class_1959> biome);
    }

    /** A negated condition, exposing the condition it negates. */
    public interface Negation {
        class_6686.class_6693 pregen$getNegated();
    }

    /** Implemented by the surface rule context. */
    public interface ContextBiomes {
        SurfaceBiomes pregen$getSurfaceBiomes();
    }

    private SurfaceRulePruning() {
    }

    public static Class<?> contextClass() {
        return class_6686.class_6694.class;
    }

    private static SurfaceBiomes biomes(Object context) {
        return ((ContextBiomes) context).pregen$getSurfaceBiomes();
    }

    /** 1 = always, -1 = never, 0 = mixed (or the test isn't region-checkable). */
    static int decide(class_6686.class_6693 condition, SurfaceBiomes biomes) {
        if (condition instanceof BiomeTest test) {
            return biomes.decide(test);
        }
        if (condition instanceof Negation negation) {
            // Negation swaps always and never; mixed stays 0 because -0 is 0.
            return -decide(negation.pregen$getNegated(), biomes);
        }
        return 0;
    }

    /**
     * Builds a test rule against the chunk's biomes: {@code NEVER} when no
     * biome passes, the body alone when all do, the test kept when mixed.
     * Null leaves the build to the caller; an already built body is left alone.
     */
    public static Object pruneTest(class_6686.class_6693 ifTrue,
            class_6686.class_6708 thenRun, Object context) {
        SurfaceBiomes biomes = biomes(context);
        // A Built body comes from the mixed case below. Returning null lets that test rule build
        // normally instead of being pruned again.
        if (biomes == null || thenRun instanceof BuiltRules.Built) {
            return null;
        }
        int decision = decide(ifTrue, biomes);
        if (decision < 0) {
            // No biome passes, so the body is never built.
            return NEVER;
        }
        class_6686.class_6694 ruleContext = (class_6686.class_6694) context;
        class_6686.class_6715 thenRule = thenRun.apply(ruleContext);
        // only a mixed region keeps the test; a body that never places stays NEVER
        if (decision <= 0 && thenRule != NEVER) {
            // Wrapping the built body sends this nested build through the null branch above.
            return method_39049(ifTrue, new BuiltRules.Built(thenRule)).apply(ruleContext);
        }
        // Every biome passes or the body never places, so the test is dropped.
        return thenRule;
    }

    /**
     * The sequence pruning's generic children: builds the element rules,
     * drops the {@code NEVER} ones and stops after one that always places.
     */
    public static Object pruneSequence(List<class_6686.class_6708> sources, Object context) {
        if (biomes(context) == null) {
            return null;
        }
        class_6686.class_6694 ruleContext = (class_6686.class_6694) context;
        class_6686.class_6715[] rules = new class_6686.class_6715[sources.size()];
        // built keeps every element in source order, NEVER included, for DeepSurface.guard. Slots
        // after an always-placing element stay null.
        class_6686.class_6715[] built = new class_6686.class_6715[sources.size()];
        int kept = 0;
        int i = 0;
        boolean always = false;
        for (class_6686.class_6708 source : sources) {
            class_6686.class_6715 rule = source.apply(ruleContext);
            built[i++] = rule;
            if (rule == NEVER) {
                continue;
            }
            rules[kept++] = rule;
            if (alwaysPlaces(rule, ruleContext)) {
                always = true;
                break; // nothing can follow in a first-hit sequence
            }
        }
        if (kept == 0) {
            return NEVER;
        }
        // A lone survivor is returned without a Sequence wrapper.
        class_6686.class_6715 full = kept == 1 ? rules[0] : new Sequence(Arrays.copyOf(rules, kept), always);
        return DeepSurface.guard(sources, built, full, ruleContext);
    }

    private static boolean alwaysPlaces(class_6686.class_6715 rule, class_6686.class_6694 context) {
        if (rule instanceof Sequence sequence) {
            return sequence.alwaysPlaces;
        }
        Class<?> ruleClass = stateRule;
        if (ruleClass == null) {
            // The block-state rule class is found once, by building a stone rule, and then cached.
            // Rules of that class are treated as always placing.
            stateRule = ruleClass = method_39047(class_2246.field_10340.method_9564()).apply(context).getClass();
        }
        return rule.getClass() == ruleClass;
    }

    /**
     * Returns null everywhere, so it never places; compared by reference.
     */
    private static final class_6686.class_6715 NEVER = (x, y, z) -> null;
    private static volatile Class<?> stateRule;

    /** First-hit sequence of the surviving rules. */
    private static final class Sequence implements class_6686.class_6715 {
        private final class_6686.class_6715[] rules;
        private final boolean alwaysPlaces;

        Sequence(class_6686.class_6715[] rules, boolean alwaysPlaces) {
            this.rules = rules;
            this.alwaysPlaces = alwaysPlaces;
        }

        @Override
        public class_2680 tryApply(int x, int y, int z) {
            // The first non-null state wins; null means this rule places nothing at that position.
            for (class_6686.class_6715 rule : rules) {
                class_2680 state = rule.tryApply(x, y, z);
                if (state != null) {
                    return state;
                }
            }
            return null;
        }
    }

}
