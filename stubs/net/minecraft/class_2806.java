// Stand-in for Minecraft's class_2806 (chunk status, in generation order), written for this project's callers.
package net.minecraft;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public final class class_2806 {
    static final List<class_2806> ALL = new ArrayList<>();
    private static final EnumSet<class_2902.class_2903> WORLDGEN = EnumSet.of(
            class_2902.class_2903.WORLD_SURFACE_WG, class_2902.class_2903.field_13195);
    private static final EnumSet<class_2902.class_2903> FINAL = EnumSet.of(class_2902.class_2903.WORLD_SURFACE,
            class_2902.class_2903.OCEAN_FLOOR, class_2902.class_2903.MOTION_BLOCKING,
            class_2902.class_2903.MOTION_BLOCKING_NO_LEAVES);
    public static final class_2806 EMPTY = new class_2806("empty", WORLDGEN);
    public static final class_2806 field_16423 = new class_2806("structure_starts", WORLDGEN);
    public static final class_2806 field_16422 = new class_2806("structure_references", WORLDGEN);
    public static final class_2806 field_12794 = new class_2806("biomes", WORLDGEN);
    public static final class_2806 field_12804 = new class_2806("noise", WORLDGEN);
    public static final class_2806 field_12796 = new class_2806("surface", WORLDGEN);
    public static final class_2806 field_12801 = new class_2806("carvers", WORLDGEN);
    public static final class_2806 field_12795 = new class_2806("features", FINAL);
    public static final class_2806 field_44633 = new class_2806("initialize_light", FINAL);
    public static final class_2806 field_12805 = new class_2806("light", FINAL);
    public static final class_2806 field_12786 = new class_2806("spawn", FINAL);
    public static final class_2806 field_12803 = new class_2806("full", FINAL);

    private final String name;
    final int index;
    private final EnumSet<class_2902.class_2903> heightmaps;

    /**
     * Each status here holds only its name, its place in the order and its heightmap types;
     * Minecraft's statuses also carry the generation and loading work of their step and the range
     * of neighbours it needs.
     */
    private class_2806(String name, EnumSet<class_2902.class_2903> heightmaps) {
        this.name = name;
        this.index = ALL.size();
        this.heightmaps = heightmaps;
        ALL.add(this);
    }

    public boolean method_12165(class_2806 other) {
        return index >= other.index;
    }

    public EnumSet<class_2902.class_2903> method_12160() {
        return EnumSet.copyOf(heightmaps);
    }

    /** Accepts "full" and "minecraft:full"; an unknown name gives the first status, as an empty chunk has. */
    public static class_2806 method_12168(String name) {
        String plain = name.startsWith("minecraft:") ? name.substring(10) : name;
        for (class_2806 status : ALL) {
            if (status.name.equals(plain)) return status;
        }
        return EMPTY;
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
