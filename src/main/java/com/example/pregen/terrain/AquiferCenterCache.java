/*
 * Answers two questions about the twelve aquifer centres near a block. isAboveAllFluid compares y
 * with the highest fluid level among those centres, caching that level per base cell. findNearest
 * ranks the three closest centres by squared distance. Positions come from Location as packed
 * longs, and fluid levels come from the LongToIntFunction. The results of findNearest stay in the
 * public fields until the next call overwrites them.
 */
package com.example.pregen.terrain;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.function.LongToIntFunction;

import net.minecraft.class_2338;

/**
 * The aquifer centres around a block, searched as the aquifer itself does: the twelve grid cells
 * from (x - 5) / 16, (y + 1) / 12 - 1, (z - 5) / 16 up to one cell further in X and Z and two in Y.
 */
public final class AquiferCenterCache {
    /** The packed centre position of the grid cell (gx, gy, gz). */
    @FunctionalInterface
    public interface Location {
        long at(int gridX, int gridY, int gridZ);
    }

    private final Location location;
    private final LongToIntFunction fluidLevel;
    /** Per base cell of the search: the highest fluid level of its twelve centres. */
    private final Long2IntOpenHashMap highestLevel = new Long2IntOpenHashMap();

    /** Written by findNearest: the nearest three centres and their squared distances. */
    public long firstPosition;
    public long secondPosition;
    public long thirdPosition;
    public int firstDistance;
    public int secondDistance;
    public int thirdDistance;

    public AquiferCenterCache(Location location, LongToIntFunction fluidLevel) {
        this.location = location;
        this.fluidLevel = fluidLevel;
        // Integer.MIN_VALUE marks a base cell not yet computed, because get on a missing key
        // returns the default. It also serves as the starting value of the running maximum below.
        this.highestLevel.defaultReturnValue(Integer.MIN_VALUE);
    }

    /**
     * True when y is at or above the fluid level of every centre the search can pick, so whichever
     * is nearest answers air here.
     */
    public boolean isAboveAllFluid(int x, int y, int z) {
        // Example: x=20, y=30, z=-3 gives gx=floorDiv(15,16)=0, gy=floorDiv(31,12)=2 and
        // gz=floorDiv(-8,16)=-1, so the search covers gx 0..1, gy 1..3 and gz -1..0. floorDiv
        // rounds negative values down, which plain division would not.
        int gx = Math.floorDiv(x - 5, 16), gy = Math.floorDiv(y + 1, 12), gz = Math.floorDiv(z - 5, 16);
        // 24 bits per axis is far more than the grid of a world needs.
        long key = ((long) gx & 0xFFFFFF) << 40 | ((long) gy & 0xFFFF) << 24 | gz & 0xFFFFFF;
        // The key's masks stop a negative axis from spreading sign bits into the other fields; for
        // example, gz=-1 is stored as 0xFFFFFF in the low 24 bits only.
        int highest = highestLevel.get(key);
        if (highest == Integer.MIN_VALUE) {
            for (int dx = 0; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = 0; dz <= 1; dz++) {
                        highest = Math.max(highest, fluidLevel.applyAsInt(location.at(gx + dx, gy + dy, gz + dz)));
                    }
                }
            }
            highestLevel.put(key, highest);
        }
        // A y equal to the highest level counts as above, so a block exactly at the top fluid
        // level answers true.
        return y >= highest;
    }

    /**
     * Fills the nearest three centres in the aquifer's own order: a later centre at an equal
     * distance goes before an earlier one.
     */
    public void findNearest(int x, int y, int z) {
        int gx = Math.floorDiv(x - 5, 16), gy = Math.floorDiv(y + 1, 12), gz = Math.floorDiv(z - 5, 16);
        int first = Integer.MAX_VALUE, second = Integer.MAX_VALUE, third = Integer.MAX_VALUE;
        long firstPos = 0, secondPos = 0, thirdPos = 0;
        for (int dx = 0; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = 0; dz <= 1; dz++) {
                    long center = location.at(gx + dx, gy + dy, gz + dz);
                    int ox = class_2338.method_10061(center) - x;
                    int oy = class_2338.method_10071(center) - y;
                    int oz = class_2338.method_10083(center) - z;
                    int distance = ox * ox + oy * oy + oz * oz;
                    // This is an insertion into a sorted top three using >=. A tie pushes the
                    // earlier centre down, so distances 5 then 5 leave the second centre seen in
                    // first place. The nesting order of the dx, dy and dz loops therefore decides
                    // ties.
                    if (first >= distance) {
                        thirdPos = secondPos;
                        secondPos = firstPos;
                        firstPos = center;
                        third = second;
                        second = first;
                        first = distance;
                    } else if (second >= distance) {
                        thirdPos = secondPos;
                        secondPos = center;
                        third = second;
                        second = distance;
                    } else if (third >= distance) {
                        thirdPos = center;
                        third = distance;
                    }
                }
            }
        }
        // All twelve centres are tried and the slots start at Integer.MAX_VALUE, so all three
        // slots are always filled. The fields are written only once the ranking is complete.
        firstPosition = firstPos;
        secondPosition = secondPos;
        thirdPosition = thirdPos;
        firstDistance = first;
        secondDistance = second;
        thirdDistance = third;
    }
}
