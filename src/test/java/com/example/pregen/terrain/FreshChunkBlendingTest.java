/*
 * Checks that FreshChunkBlending.canSkip allows skipping only when every chunk within the radius
 * of the centre is found by the lookup and none of them has been marked by method_39294. A map of
 * 5x5 chunks backs the lookup.
 */
package com.example.pregen.terrain;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1923;
import net.minecraft.class_2791;
import net.minecraft.class_2839;
import net.minecraft.class_5539;

import org.junit.jupiter.api.Test;

class FreshChunkBlendingTest {
    @Test
    void skipsOnlyWithoutOldChunksAround() {
        Map<Long, class_2791> made = new HashMap<>();
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                // Makes chunks -2 to 2 on both axes; for any chunk outside them the lookup returns
                // null.
                made.put(class_1923.method_8331(x, z), new class_2839(new class_1923(x, z), null, class_5539.method_39034(-64, 384), null, null));
            }
        }
        FreshChunkBlending.Lookup lookup = (x, z) -> made.get(class_1923.method_8331(x, z));
        class_1923 center = new class_1923(0, 0);
        List<class_2791> region = List.of(made.get(class_1923.method_8331(0, 0)));
        // Radius 2 around (0,0) covers exactly the 25 chunks made.
        assertTrue(FreshChunkBlending.canSkip(region, center, 2, lookup));
        // A chunk in the radius that is not made yet may be an old one on disk.
        assertFalse(FreshChunkBlending.canSkip(region, center, 3, lookup));
        // Once (2,-1) is marked, radius 2 reaches it and skipping is refused; radius 1 stops at
        // x=1, so skipping is still allowed.
        made.get(class_1923.method_8331(2, -1)).method_39294(new Object());
        assertFalse(FreshChunkBlending.canSkip(region, center, 2, lookup));
        assertTrue(FreshChunkBlending.canSkip(region, center, 1, lookup));
    }
}
