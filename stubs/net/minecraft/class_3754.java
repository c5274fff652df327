// Stand-in for Minecraft's class_3754 (noise-based chunk generator), written for this project's callers.
package net.minecraft;

import it.unimi.dsi.fastutil.objects.ObjectLists;
import java.util.concurrent.CompletableFuture;

public class class_3754 extends class_2794 {
    private final class_6880<class_5284> settings;

    public class_3754(BiomeSource biomeSource, class_6880<class_5284> settings) {
        super(biomeSource);
        this.settings = settings;
    }

    public class_6880<class_5284> method_41541() {
        return settings;
    }

    /** One above the highest block of positive final density in the column. */
    @Override
    public int method_16397(int x, int z, class_2902.class_2903 type, class_5539 heights, class_7138 random) {
        // The heightmap type is ignored here, so every type gets the same answer from density
        // alone; Minecraft's generator instead tests each noise block state against the type's own
        // predicate, so fluid can count for one type and not for another.
        class_6910 density = random.method_42370().comp_487();
        int bottom = Math.max(heights.method_31607(), settings.comp_349().comp_474().comp_173());
        for (int y = heights.method_31607() + heights.method_31605() - 1; y >= bottom; y--) {
            if (density.method_40464(new class_6910.class_6914(x, y, z)) > 0) return y + 1;
        }
        return bottom;
    }

    /** The chunk's noise chunk; structures are not modelled, so the beardifier has no pieces. */
    private class_6568 noiseChunk(class_2791 chunk, class_6748 blender, class_7138 randomState) {
        class_5284 generator = settings.comp_349();
        class_5309 noise = generator.comp_474().method_42368(chunk);
        int cellWidth = noise.cellWidth();
        class_1923 pos = chunk.method_12004();
        return new class_6568(16 / cellWidth, randomState, Math.floorDiv(pos.method_8326(), cellWidth), Math.floorDiv(pos.method_8328(), cellWidth),
                noise, new class_5817(ObjectLists.<class_5817.class_7301>emptyList().iterator(), ObjectLists.<class_3780>emptyList().iterator()),
                generator, (x, y, z) -> new class_6350.class_6351(generator.seaLevel(), generator.defaultFluid()), blender);
    }

    /** Sets every section's quart biomes from the biome source. */
    private void method_38327(class_6748 blender, class_7138 randomState, class_5138 structures, class_2791 chunk) {
        ClimateSampler sampler = noiseChunk(chunk, blender, randomState).method_40531();
        class_1923 pos = chunk.method_12004();
        class_2826[] sections = chunk.method_12006();
        for (int i = 0; i < sections.length; i++) {
            for (int q = 0; q < 64; q++) {
                int qx = q >> 4, qy = q >> 2 & 3, qz = q & 3;
                sections[i].method_38294().method_16678(qx, qy, qz, biomeSource.method_38109((pos.field_9181 << 2) + qx,
                        (chunk.method_31604(i) << 2) + qy, (pos.field_9180 << 2) + qz, sampler));
            }
        }
    }

    /** Fills the cells and primes the heightmaps of the noise step. */
    private class_2791 method_33754(class_6748 blender, class_5138 structures, class_7138 randomState, class_2791 chunk, int minCellY, int cellCountY) {
        noiseChunk(chunk, blender, randomState).fill(chunk, minCellY, cellCountY, settings.comp_349().defaultBlock());
        class_2902.method_16684(chunk, class_2806.field_12804.method_12160());
        return chunk;
    }

    /** The biome step. */
    public CompletableFuture<class_2791> createBiomes(class_7138 randomState, class_6748 blender, class_5138 structures, class_2791 chunk) {
        method_38327(blender, randomState, structures, chunk);
        // This completes at once on the calling thread; Minecraft's generator runs the biome step,
        // and the noise step below, asynchronously on a background executor.
        return CompletableFuture.completedFuture(chunk);
    }

    /** The noise step: every cell of the settings' heights clamped to the chunk's. */
    public CompletableFuture<class_2791> fillFromNoise(class_6748 blender, class_7138 randomState, class_5138 structures, class_2791 chunk) {
        class_5309 noise = settings.comp_349().comp_474().method_42368(chunk);
        int cellHeight = noise.method_39545();
        return CompletableFuture.completedFuture(method_33754(blender, structures, randomState, chunk,
                Math.floorDiv(noise.comp_173(), cellHeight), Math.floorDiv(noise.comp_174(), cellHeight)));
    }

    /** The surface step: the settings' surface rule over a fresh noise chunk, biomes zoomed by the region's biome manager. */
    public void method_12110(class_3233 region, class_5138 structures, class_7138 randomState, class_2791 chunk) {
        class_5284 generator = settings.comp_349();
        new class_6724(generator.defaultBlock()).method_39106(randomState, region.method_22385(), region.method_30349().method_30530(class_7924.field_41236),
                false, new class_5868(chunk.method_31607(), chunk.method_31605()), chunk, noiseChunk(chunk, class_6748.method_39342(region), randomState),
                generator.surfaceRule());
    }
}
