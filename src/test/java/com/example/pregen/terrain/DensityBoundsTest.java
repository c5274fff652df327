package com.example.pregen.terrain;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.pregen.mixin.FlatCacheAccessor;
import com.example.pregen.mixin.RangeChoiceAccessor;

import net.minecraft.class_6880;
import net.minecraft.class_6910;
import net.minecraft.class_6916;

import org.junit.jupiter.api.Test;

class DensityBoundsTest {
    /** Reads no y: bounded per column. */
    private static final class Flat implements class_6910.Simple, FlatCacheAccessor {
        @Override
        public double method_40464(class_6910.class_6912 c) {
            return Math.sin(c.comp_371() * 0.07) * Math.cos(c.comp_373() * 0.05);
        }

        @Override
        public double comp_377() {
            return -1.0;
        }

        @Override
        public double comp_378() {
            return 1.0;
        }
    }

    /** Falls with height: bounded by its own range. */
    private static final class Slope implements class_6910.Simple {
        @Override
        public double method_40464(class_6910.class_6912 c) {
            return Math.max(-2.0, Math.min(0.5, 0.4 - c.comp_372() / 100.0 + Math.sin(c.comp_371()) * 0.1));
        }

        @Override
        public double comp_377() {
            return -2.0;
        }

        @Override
        public double comp_378() {
            return 0.5;
        }
    }

    private record Choice(class_6910 pregen$getInput, class_6910 pregen$getWhenInRange, class_6910 pregen$getWhenOutOfRange)
            implements class_6910.Simple, RangeChoiceAccessor {
        @Override
        public double method_40464(class_6910.class_6912 c) {
            return pregen$getInput.method_40464(c) < 0.0
                    ? pregen$getWhenInRange.method_40464(c) : pregen$getWhenOutOfRange.method_40464(c);
        }

        @Override
        public double comp_377() {
            return Math.min(pregen$getWhenInRange.comp_377(), pregen$getWhenOutOfRange.comp_377());
        }

        @Override
        public double comp_378() {
            return Math.max(pregen$getWhenInRange.comp_378(), pregen$getWhenOutOfRange.comp_378());
        }
    }

    @Test
    void upperBoundIsNeverBelowAValue() {
        class_6910 function = new Choice(new Slope(), new class_6916.class_7051(class_6880.method_40223(new Flat())), new Slope());
        DensityBounds bounds = DensityBounds.compileAtPoint(function);
        assertTrue(bounds.decidable());
        for (int x = -64; x <= 64; x += 4) {
            for (int z = -64; z <= 64; z += 4) {
                for (int from = -64; from < 320; from += 32) {
                    double upper = bounds.upperOver(x, z, from, 319);
                    for (int y = from; y <= 319; y++) {
                        assertTrue(function.method_40464(new class_6910.class_6914(x, y, z)) <= upper);
                    }
                }
            }
        }
    }
}
