package com.example.pregen.terrain;

import com.example.pregen.mixin.ShiftedNoiseAccessor;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.class_6910;
import net.minecraft.class_6916;

/**
 * Helpers around the noise chunk's wrapping visitor: which functions may skip the lookup, and a
 * memo for repeated wraps of literally the same node.
 */
public final class NoiseChunkWrap {
    /** Switched off with {@code -Dfastpregen.noiseChunkWrap=false}. */
    public static volatile boolean enabled =
            Boolean.parseBoolean(System.getProperty("fastpregen.noiseChunkWrap", "true"));

    /** The class of the marker function the wrap has to see. */
    private static final Class<?> MARKER =
            class_6916.method_40499(class_6916.method_40479()).getClass();

    private NoiseChunkWrap() {}

    /**
     * May this function skip the lookup? Only Minecraft's own functions that are neither the marker
     * nor a shifted noise do.
     */
    public static boolean bypassesLookup(class_6910 function) {
        // A function from any other package always takes the lookup, as do the marker and shifted
        // noises.
        return function.getClass() != MARKER
                && !(function instanceof ShiftedNoiseAccessor)
                && function.getClass().getName().startsWith("net.minecraft.");
    }

    /**
     * The node's already computed result for this visitor, or {@code null}. Nodes are compared by
     * identity.
     */
    public static Object known(class_6910.class_6915 visitor, Object node) {
        // Only a Memo visitor remembers results. Any other visitor gets null here, so the caller
        // computes as usual.
        return visitor instanceof Memo memo ? memo.results.get(node) : null;
    }

    /**
     * A visitor that is not a Memo keeps nothing.
     */
    public static void remember(class_6910.class_6915 visitor, Object node, Object result) {
        if (visitor instanceof Memo memo) {
            memo.results.put(node, result);
        }
    }

    /** The builder's visitor with a memory for the results of repeated wraps. */
    public static final class Memo implements class_6910.class_6915 {
        private final class_6910.class_6915 wrap;
        /**
         * Identity keys: equal but distinct nodes get separate entries. The map is never cleared,
         * so results live as long as this Memo.
         */
        private final Map<Object, Object> results = new IdentityHashMap<>();

        public Memo(class_6910.class_6915 wrap) {
            this.wrap = wrap;
        }

        /**
         * Both methods only delegate; the Memo adds nothing but the results map.
         */
        @Override
        public class_6910 apply(class_6910 function) {
            return wrap.apply(function);
        }

        @Override
        public class_6910.class_7270 method_42358(class_6910.class_7270 noise) {
            return wrap.method_42358(noise);
        }
    }
}
