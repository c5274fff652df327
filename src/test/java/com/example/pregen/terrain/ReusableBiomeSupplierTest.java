/*
 * Checks that ReusableBiomeSupplier calls its lookup once per reset, returning the same biome from
 * further get calls until the next reset moves it to new coordinates.
 */
package com.example.pregen.terrain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_6880;

import org.junit.jupiter.api.Test;

class ReusableBiomeSupplierTest {
    @Test
    void looksUpOncePerReset() {
        List<class_2338> asked = new ArrayList<>();
        class_6880<class_1959> biome = class_6880.method_40223(new class_1959());
        class_2338.class_2339 cursor = new class_2338.class_2339();
        ReusableBiomeSupplier supplier = new ReusableBiomeSupplier(pos -> {
            // Records a new position from the coordinates, so later resets cannot change what was
            // recorded even if the lookup is handed the shared cursor.
            asked.add(new class_2338(pos.method_10263(), pos.method_10264(), pos.method_10260()));
            return biome;
        }, cursor);
        supplier.reset(1, 2, 3);
        assertSame(biome, supplier.get());
        assertSame(biome, supplier.get());
        supplier.reset(4, 5, 6);
        supplier.get();
        // Two gets after the first reset asked only once; the second reset asked again, at its own
        // coordinates.
        assertEquals(List.of(new class_2338(1, 2, 3), new class_2338(4, 5, 6)), asked);
    }
}
