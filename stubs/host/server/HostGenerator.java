// Stand-in for a Minecraft world generator: plain terrain (bedrock, stone, dirt, grass, water below sea level) whose height follows the seed, with seeded cobblestone boulders; its step hook also runs a noise-based generator's steps.
package host.server;

import java.util.concurrent.CompletableFuture;
import net.minecraft.class_1923;
import net.minecraft.class_1959;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2248;
import net.minecraft.class_2680;
import net.minecraft.class_2791;
import net.minecraft.class_2794;
import net.minecraft.class_2806;
import net.minecraft.class_2826;
import net.minecraft.class_2839;
import net.minecraft.class_2902;
import net.minecraft.class_3233;
import net.minecraft.class_3754;
import net.minecraft.class_5138;
import net.minecraft.class_5539;
import net.minecraft.class_6748;
import net.minecraft.class_6880;
import net.minecraft.class_7138;
import net.minecraft.class_9770;

final class HostGenerator extends class_2794 {
    static final int SEA_LEVEL = 63;
    private final double phaseA;
    private final double phaseB;
    private final long seed;

    HostGenerator(long seed, class_6880<class_1959> biome) {
        super((x, y, z, sampler) -> biome);
        this.seed = seed;
        java.util.Random random = new java.util.Random(seed);
        phaseA = random.nextDouble() * Math.PI * 2;
        phaseB = random.nextDouble() * Math.PI * 2;
    }

    /** Rolling hills: two seeded waves per axis, from about 40 to 90. */
    int height(int x, int z) {
        double a = phaseA, b = phaseB;
        double h = 64 + 14 * Math.sin(x / 37.0 + a) * Math.cos(z / 43.0 + b) + 8 * Math.sin((x + z) / 17.0 + b)
                + 4 * Math.cos((x - z) / 9.0 + a);
        return (int) Math.floor(h);
    }

    @Override
    public int method_16397(int x, int z, class_2902.class_2903 type, class_5539 heights, class_7138 random) {
        return Math.max(height(x, z), type == class_2902.class_2903.field_13195 || type == class_2902.class_2903.OCEAN_FLOOR ? 0 : SEA_LEVEL) + 1;
    }

    /** Fills the chunk's columns; the step hook calls it for the noise step. */
    void fill(class_2791 chunk) {
        class_2826[] sections = chunk.method_12006();
        int minY = chunk.method_31607(), maxY = minY + chunk.method_31605();
        int cx = chunk.method_12004().field_9181 << 4, cz = chunk.method_12004().field_9180 << 4;
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int top = height(cx + x, cz + z);
                for (int y = minY; y < maxY && y <= Math.max(top, SEA_LEVEL); y++) {
                    class_2248 block = y == minY ? class_2246.field_9987 : y > top ? class_2246.field_10382
                            : y < top - 3 ? class_2246.field_10340 : y < top || top < SEA_LEVEL ? class_2246.field_10566
                            : class_2246.field_10219;
                    sections[(y - minY) >> 4].method_12256(x, y & 15, z, block.method_9564(), false);
                }
            }
        }
        class_2902.method_16684(chunk, class_2806.field_12804.method_12160());
    }

    /** The one feature: a seeded cobblestone boulder, five blocks wide, on the ground of half the chunks; it may reach into the neighbours. */
    void placeBoulder(class_3233 region) {
        class_1923 pos = region.method_33561();
        java.util.Random random = new java.util.Random(seed ^ pos.method_8324() * 0x9E3779B97F4A7C15L);
        if (random.nextBoolean()) return;
        int x = (pos.field_9181 << 4) + random.nextInt(16), z = (pos.field_9180 << 4) + random.nextInt(16), y = height(x, z);
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -2; dz <= 2; dz++) {
                    if (dx * dx + dy * dy + dz * dz <= 4) region.method_8652(new class_2338(x + dx, y + dy, z + dz), class_2246.field_10445.method_9564(), 2);
                }
            }
        }
    }

    /** The step hook: a noise-based generator's biome, noise and surface steps go to it; for this generator the noise step fills the chunk with this generator's terrain, the features step primes the final heightmaps and places the boulder through a region over the step's neighbours, the light steps go to the light engine; other steps only advance. */
    static void install() {
        class_9770.work = (step, context, cache, chunk) -> {
            if (context.generator() instanceof class_3754 noise && chunk instanceof class_2839 proto && (step.comp_2803() == class_2806.field_12794
                    || step.comp_2803() == class_2806.field_12804 || step.comp_2803() == class_2806.field_12796)) {
                class_3233 region = new class_3233(context.level(), cache, step, proto);
                class_6748 blender = class_6748.method_39342(region);
                class_5138 structures = context.level().method_27056().method_29951(region);
                class_7138 random = context.level().method_14178().method_41248();
                if (step.comp_2803() == class_2806.field_12794) return noise.createBiomes(random, blender, structures, chunk);
                if (step.comp_2803() == class_2806.field_12804) return noise.fillFromNoise(blender, random, structures, chunk);
                noise.method_12110(region, structures, random, chunk);
            } else if (step.comp_2803() == class_2806.field_12804 && context.generator() instanceof HostGenerator generator) {
                generator.fill(chunk);
            } else if (step.comp_2803() == class_2806.field_12795) {
                class_2902.method_16684(chunk, class_2806.field_12795.method_12160());
                if (context.generator() instanceof HostGenerator generator && chunk instanceof class_2839 proto) {
                    generator.placeBoulder(new class_3233(context.level(), cache, step, proto));
                }
            } else if (step.comp_2803() == class_2806.field_44633 || step.comp_2803() == class_2806.field_12805) {
                boolean lit = chunk.method_12009().method_12165(class_2806.field_12805) && chunk.method_12038();
                if (step.comp_2803() == class_2806.field_12805) return context.lightEngine().method_17310(chunk, lit);
                chunk.method_51522();
                if (chunk instanceof class_2839 proto) proto.method_17032(context.lightEngine());
                return context.lightEngine().method_51285(chunk, lit);
            }
            return CompletableFuture.completedFuture(chunk);
        };
    }
}
