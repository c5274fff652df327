package com.example.pregen.terrain;

import com.example.pregen.mixin.RangeChoiceAccessor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.class_5822;
import net.minecraft.class_6910;
import net.minecraft.class_6916;
import net.minecraft.class_6953;

/**
 * Marks the inputs of range choices that one of their branches reads again, so they are computed
 * once per point.
 *
 * <p>Each router gets a marked copy at most once; routers with nothing to mark, or that cannot be
 * read as expected, are answered unchanged.
 */
public final class OnceInputs {
    /** Switched off with {@code -Dfastpregen.onceInputs=false}. */
    public static volatile boolean enabled =
            Boolean.parseBoolean(System.getProperty("fastpregen.onceInputs", "true"));

    /** Inputs marked since startup. */
    public static final LongAdder MARKED = new LongAdder();

    /** {@code marked} is null when the router needs no copy: then {@code of} answers the router. */
    private record Known(WeakReference<class_6953> source, class_6953 marked) {}

    /**
     * Replaced whole under the class lock, so `of` can scan it without locking. Entries whose
     * router has been collected are dropped on the next add.
     */
    private static volatile Known[] known = new Known[0];

    private OnceInputs() {}

    /** What to ask: a marked copy is made once per router and kept. */
    public static class_6953 of(class_6953 router) {
        for (Known entry : known) {
            if (entry.source.get() == router) {
                return entry.marked == null ? router : entry.marked;
            }
        }
        return add(router);
    }

    /** Outside the lock most calls end above; building takes a tree walk. */
    private static synchronized class_6953 add(class_6953 router) {
        List<Known> kept = new ArrayList<>();
        for (Known entry : known) {
            class_6953 source = entry.source.get();
            // Checked again under the lock, because another thread may have added this router
            // since `of` scanned.
            if (source == router) {
                return entry.marked == null ? router : entry.marked;
            }
            if (source != null) {
                kept.add(entry);
            }
        }
        // A router that cannot be read as expected is served from the original: never break it.
        class_6953 marked = null;
        // Any failure leaves marked null. The router is then stored as needing no copy and is not
        // tried again.
        try {
            marked = mark(router);
        } catch (RuntimeException | LinkageError ignored) {
        }
        // A weak reference, so this table does not keep routers alive.
        kept.add(new Known(new WeakReference<>(router), marked));
        known = kept.toArray(new Known[0]);
        return marked == null ? router : marked;
    }

    private static class_6953 mark(class_6953 router) {
        List<class_6910> repeated = new ArrayList<>();
        router.comp_487().method_40469(function -> {
            if (function instanceof RangeChoiceAccessor choice) {
                class_6910 input = choice.pregen$getInput();
                // An input is kept only if it is not marked yet, not already collected (contains
                // compares by equals), worth marking, and read again inside one of the branches.
                if (!cached(input) && !repeated.contains(input) && worthCaching(input)
                        && (reads(choice.pregen$getWhenInRange(), input)
                        || reads(choice.pregen$getWhenOutOfRange(), input))) {
                    repeated.add(input);
                }
            }
            return function;
        });
        if (repeated.isEmpty()) {
            return null;
        }
        // One map for every node: shared subtrees of the input map to one copy, not several.
        Map<class_6910, class_6910> mapped = new HashMap<>();
        // Because repeated.contains uses equals, every equal copy of a collected input is wrapped,
        // not just the instance the choice holds.
        class_6953 marked = router.method_41544(function ->
                mapped.computeIfAbsent(function, same -> repeated.contains(same)
                        ? class_6916.method_40507(same) : same));
        // Counts distinct inputs, not the nodes replaced.
        MARKED.add(repeated.size());
        return marked;
    }

    /** Follows holders down and tells whether the function found there is already marked. */
    private static boolean cached(class_6910 input) {
        class_6910 function = input;
        // A chain of holders is unwrapped until a non-holder is reached; only that function is
        // checked for the mark.
        while (function instanceof class_6916.class_7051 holder) {
            function = holder.comp_468().comp_349();
        }
        return function instanceof class_6916.class_7052;
    }

    /**
     * Does this branch read the input? Compared by class and equality, so equal copies of the input
     * count as well.
     */
    private static boolean reads(class_6910 branch, class_6910 input) {
        boolean[] found = {false};
        branch.method_40469(function -> {
            // Classes are compared first, so equals only runs between functions of one class. Once
            // found, the walk still covers the whole branch but stops comparing.
            if (!found[0] && function.getClass() == input.getClass() && function.equals(input)) {
                found[0] = true;
            }
            return function;
        });
        return found[0];
    }

    /**
     * Is this input worth marking? Only when the tree consists of Minecraft's own functions and
     * samples noise somewhere.
     */
    private static boolean worthCaching(class_6910 input) {
        boolean[] own = {true};
        boolean[] noise = {false};
        input.method_40469(new class_6910.class_6915() {
            @Override
            public class_6910 apply(class_6910 function) {
                if (!function.getClass().getName().startsWith("net.minecraft.")) {
                    own[0] = false;
                }
                if (function instanceof class_5822) {
                    noise[0] = true;
                }
                return function;
            }

            @Override
            public class_6910.class_7270 method_42358(class_6910.class_7270 holder) {
                noise[0] = true;
                return holder;
            }
        });
        // Both conditions must hold: an input with foreign functions or without noise is not
        // marked.
        return own[0] && noise[0];
    }
}
