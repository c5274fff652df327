/*
 * Compiles a density function tree once into Node records, then answers upper-bound questions by
 * walking those nodes. It can give a bound over one column, tell whether any finite bound exists,
 * or tell whether the function stays non-positive once one interpolator is capped. Each query
 * calls the same recursive upper with a different capped interpolator and column. The compiled
 * tree does not change after compile and keeps references to the original functions.
 */
package com.example.pregen.terrain;

import com.example.pregen.mixin.FlatCacheMarker;
import com.example.pregen.mixin.NoiseInterpolatorAccessor;
import com.example.pregen.mixin.RangeChoiceAccessor;
import com.example.pregen.mixin.ShiftedNoiseAccessor;

import net.minecraft.class_6568;
import net.minecraft.class_6910;
import net.minecraft.class_6916;

/**
 * Upper bounds of a density function, read off the parts of its tree that can be seen: holders
 * and interpolators are looked through, a range choice is bounded by its two branches, a part that
 * reads no y is computed exactly in a given column, and any other part answers its own maximum.
 * No bound is ever below a value the function takes.
 */
public final class DensityBounds {
    /**
     * These are the node kinds. OWN is also the switch's default, so any other kind falls back to
     * the part's comp_378.
     */
    private static final int OWN = 0, COLUMN = 1, EITHER = 2, INTERPOLATED = 3;

    /** One part of the tree; first and second are the parts it is bounded by. */
    private record Node(class_6910 function, int kind, Node first, Node second) {}

    private final Node root;

    private DensityBounds(Node root) {
        this.root = root;
    }

    /** The bounds of a function that is evaluated one point at a time. */
    public static DensityBounds compileAtPoint(class_6910 function) {
        return new DensityBounds(compile(function));
    }

    private static Node compile(class_6910 function) {
        while (function instanceof class_6916.class_7051 holder) {
            function = holder.comp_468().comp_349();
        }
        if (function instanceof class_6568.class_5917) {
            class_6910 filler = ((NoiseInterpolatorAccessor) function).pregen$getNoiseFiller();
            return new Node(function, INTERPOLATED, compile(filler), null);
        }
        // The range choice's input is not compiled, because bounding by both branches holds
        // whichever branch the input picks.
        if (function instanceof RangeChoiceAccessor choice) {
            return new Node(function, EITHER,
                    compile(choice.pregen$getWhenInRange()), compile(choice.pregen$getWhenOutOfRange()));
        }
        return new Node(function, readsNoY(function) ? COLUMN : OWN, null, null);
    }

    /**
     * Flat caches are filled once per column; a shifted noise with no y scale reads no y when its
     * shifts read none.
     */
    private static boolean readsNoY(class_6910 function) {
        if (function instanceof FlatCacheMarker || function instanceof ColumnCachedDensity) {
            return true;
        }
        return function instanceof ShiftedNoiseAccessor noise && noise.pregen$getYScale() == 0.0
                && fixedInY(noise.pregen$getShiftX()) && fixedInY(noise.pregen$getShiftY())
                && fixedInY(noise.pregen$getShiftZ());
    }

    private static boolean fixedInY(class_6910 function) {
        // Mutually recursive with readsNoY: a shift counts as fixed when its comp_377 and comp_378
        // are equal, or when it reads no y by the same rules.
        return function.comp_377() == function.comp_378() || readsNoY(function);
    }

    /** False when the function has no finite upper bound anywhere. */
    public boolean decidable() {
        // Example: a range choice whose branches are bounded by 1.5 and positive infinity gives a
        // maximum of infinity, so the answer is false.
        return upper(root, null, 0, null) < Double.POSITIVE_INFINITY;
    }

    /** An upper bound of the function in column (x, z) from fromY to toY. */
    public double upperOver(int x, int z, int fromY, int toY) {
        // Only fromY is used. COLUMN parts read no y, so any y in the range gives the same exact
        // value, and every other part is bounded without a position.
        return upper(root, null, 0, new class_6910.class_6914(x, fromY, z));
    }

    /**
     * True when the function is at most 0 wherever the interpolator is at most bound. No part
     * depends on y here, so the answer holds from bottomY to topY and beyond.
     */
    public boolean nonPositiveWhenAtMost(class_6568.class_5917 interpolator, double bound, int bottomY, int topY) {
        // Example: if the root is this very interpolator and its filler's bound is 3, a bound of
        // -0.2 gives min(-0.2, 3) = -0.2, so the answer is true; a bound of 0.5 gives 0.5 and
        // false.
        return upper(root, interpolator, bound, null) <= 0.0;
    }

    /** at is the column to compute exact parts in, or null for any column. */
    private static double upper(Node node, class_6910 variable, double bound, class_6910.class_6914 at) {
        return switch (node.kind) {
            // With no column there is no position to compute at, so a COLUMN part falls back to
            // comp_378, the same as OWN.
            case COLUMN -> at != null ? node.function.method_40464(at) : node.function.comp_378();
            case EITHER -> Math.max(upper(node.first, variable, bound, at), upper(node.second, variable, bound, at));
            // An interpolated value mixes values of neighbouring columns, so any column is assumed.
            case INTERPOLATED -> node.function == variable
                    ? Math.min(bound, upper(node.first, null, 0, null))
                    : upper(node.first, variable, bound, null);
            default -> node.function.comp_378();
        };
    }
}
