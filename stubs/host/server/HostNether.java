// Stand-in for Minecraft's nether noise settings: floor and roof from a y gradient cut by seeded waves, stone over a lava sea, surface rules for bedrock and cobblestone.
package host.server;

import java.util.List;
import java.util.Random;
import net.minecraft.class_1959;
import net.minecraft.class_2246;
import net.minecraft.class_5284;
import net.minecraft.class_5309;
import net.minecraft.class_5321;
import net.minecraft.class_5843;
import net.minecraft.class_6686;
import net.minecraft.class_6880;
import net.minecraft.class_6910;
import net.minecraft.class_6916;
import net.minecraft.class_6953;

final class HostNether {
    /** The nether's one biome, keyed so that biome conditions see it. */
    static class_6880.Keyed<class_1959> biome;

    private HostNether() {
    }

    /** Settings over blocks 0 to 127 in cells of 4 by 8 blocks; lava below 32; bedrock floor and roof, cobblestone from y 40 up in the biome. */
    static class_5284 settings(long seed, class_5321<class_1959> biomeKey) {
        Random random = new Random(seed);
        class_6910 waves = class_6916.method_40499(new Waves(random.nextDouble() * 7, random.nextDouble() * 7));
        class_6910 terrain = new class_6916.class_7052(class_6916.Kind.INTERPOLATED, new Terrain(waves, random.nextDouble() * 7));
        class_6686.class_6708 bedrock = class_6686.method_39047(class_2246.field_9987.method_9564());
        class_6686.class_6708 rule = new class_6686.class_6710(List.of(
                class_6686.method_39049(new class_6686.class_6775(new class_5843(0, true), new class_5843(4, true)), bedrock),
                class_6686.method_39049(new class_6686.class_6707(new class_6686.class_6775(new class_5843(122, true), new class_5843(127, true))), bedrock),
                class_6686.method_39049(new class_6686.class_6689(biomeKey::equals), class_6686.method_39049(new class_6686.class_6707(
                        new class_6686.class_6775(new class_5843(36, true), new class_5843(40, true))), class_6686.method_39047(class_2246.field_10445.method_9564())))));
        // Vanilla's nether noise settings use netherrack as the default block. The header names
        // stone for this one.
        return new class_5284(new class_5309(0, 128, 1, 2), class_2246.field_10340.method_9564(), class_2246.field_10164.method_9564(), 32,
                new class_6953(terrain), rule);
    }

    /** Seeded waves over x and z, between -0.8 and 0.8. */
    record Waves(double phaseX, double phaseZ) implements class_6910.Simple {
        @Override
        public double method_40464(class_6910.class_6912 c) {
            return 0.8 * Math.sin(c.comp_371() / 13.0 + phaseX) * Math.cos(c.comp_373() / 11.0 + phaseZ);
        }

        @Override
        public double comp_377() {
            return -0.8;
        }

        @Override
        public double comp_378() {
            return 0.8;
        }
    }

    /** Solid (positive) below 28 and above 100 (y taken within 0 to 128), plus the waves and a seeded slanted wave of 0.5. */
    record Terrain(class_6910 waves, double phase) implements class_6910.Simple {
        @Override
        public double method_40464(class_6910.class_6912 c) {
            int y = Math.max(0, Math.min(128, c.comp_372()));
            return Math.max(28 - y, y - 100) / 12.0 + waves.method_40464(c) + 0.5 * Math.sin((c.comp_371() + c.comp_373()) / 7.0 + y / 9.0 + phase);
        }

        @Override
        public class_6910 method_40469(class_6910.class_6915 visitor) {
            return visitor.apply(new Terrain(waves.method_40469(visitor), phase));
        }

        @Override
        public double comp_377() {
            return -3 + waves.comp_377() - 0.5;
        }

        @Override
        public double comp_378() {
            return 28 / 12.0 + waves.comp_378() + 0.5;
        }
    }
}
