/*
 * Checks AquiferCenterCache against a brute-force search, using test functions for where each grid
 * cell's centre lies and what fluid level it has. findNearest must report the same three smallest
 * squared distances as a scan of the 12 candidate cells, with positions matching those distances.
 * isAboveAllFluid must answer true only at or above the levels of those three centres.
 */
package com.example.pregen.terrain;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Random;

import net.minecraft.class_2338;

import org.junit.jupiter.api.Test;

class AquiferCenterCacheTest {
    /** Centres placed as the aquifer places them: a random offset inside each grid cell. */
    private static long center(int gx, int gy, int gz) {
        // Seeding with the cell coordinates fixes each cell's centre across calls, so the cache
        // and the brute force see the same centres. Offsets are 0-9 in x and z and 0-8 in y,
        // within 16x12x16 cells.
        Random random = new Random(gx * 341873128712L + gy * 132897987541L + gz);
        return class_2338.method_10064(gx * 16 + random.nextInt(10), gy * 12 + random.nextInt(9), gz * 16 + random.nextInt(10));
    }

    private static int level(long center) {
        // Gives each centre a fixed level from -40 to 56, since floorMod by 97 yields 0 to 96.
        return Math.floorMod(center * 0x9E3779B97F4A7C15L, 97) - 40;
    }

    private static int distance(long center, int x, int y, int z) {
        int dx = class_2338.method_10061(center) - x, dy = class_2338.method_10071(center) - y, dz = class_2338.method_10083(center) - z;
        return dx * dx + dy * dy + dz * dz;
    }

    @Test
    void nearestThreeMatchBruteForce() {
        AquiferCenterCache cache = new AquiferCenterCache(AquiferCenterCacheTest::center, AquiferCenterCacheTest::level);
        Random random = new Random(7);
        for (int i = 0; i < 2000; i++) {
            int x = random.nextInt(400) - 200, y = random.nextInt(300) - 64, z = random.nextInt(400) - 200;
            int[] all = new int[12];
            int n = 0;
            // Scans 2x3x2 = 12 cells: in x and z from floorDiv(c-5,16) and the next cell up, in y
            // from floorDiv(y+1,12)-1 to +1. For x=3, floorDiv(-2,16) is -1, so x cells -1 and 0
            // are scanned.
            for (int dx = 0; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = 0; dz <= 1; dz++) {
                        all[n++] = distance(center(Math.floorDiv(x - 5, 16) + dx, Math.floorDiv(y + 1, 12) + dy,
                                Math.floorDiv(z - 5, 16) + dz), x, y, z);
                    }
                }
            }
            Arrays.sort(all);
            cache.findNearest(x, y, z);
            // Only distances are compared, so ties may pick either centre; the next assert checks
            // that the reported positions give those distances.
            assertArrayEquals(Arrays.copyOf(all, 3),
                    new int[]{cache.firstDistance, cache.secondDistance, cache.thirdDistance});
            assertArrayEquals(new int[]{cache.firstDistance, cache.secondDistance, cache.thirdDistance},
                    new int[]{distance(cache.firstPosition, x, y, z), distance(cache.secondPosition, x, y, z),
                            distance(cache.thirdPosition, x, y, z)});
        }
    }

    @Test
    void aboveAllFluidOnlyAboveTheNearestThree() {
        AquiferCenterCache cache = new AquiferCenterCache(AquiferCenterCacheTest::center, AquiferCenterCacheTest::level);
        Random random = new Random(11);
        int above = 0;
        for (int i = 0; i < 2000; i++) {
            // y spans -64 to 55, both below and above the -40 to 56 levels, so both answers occur.
            int x = random.nextInt(400) - 200, y = random.nextInt(120) - 64, z = random.nextInt(400) - 200;
            if (cache.isAboveAllFluid(x, y, z)) {
                above++;
                cache.findNearest(x, y, z);
                // Checks one direction only: a point reported above all fluid lies at or above
                // each of the three nearest levels.
                assertTrue(y >= level(cache.firstPosition) && y >= level(cache.secondPosition)
                        && y >= level(cache.thirdPosition));
            }
        }
        // Keeps the check above from passing because no point was ever reported.
        assertTrue(above > 0);
    }
}
