package com.example.pregen;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import net.minecraft.class_1922;
import net.minecraft.class_1923;
import net.minecraft.class_1944;
import net.minecraft.class_2791;
import net.minecraft.class_2804;
import net.minecraft.class_2823;
import net.minecraft.class_2826;
import net.minecraft.class_2839;
import net.minecraft.class_3218;
import net.minecraft.class_3568;
import net.minecraft.class_4076;
import net.minecraft.class_8527;

/** Parallel lighting across a square of chunks, each tile in its own private engine. */
final class GridLight {
    /** Switch from the system property fastpregen.parallelLight, on by default. */
    static volatile boolean enabled = Boolean.parseBoolean(
            System.getProperty("fastpregen.parallelLight", "true"));

    /** Switch from the system property fastpregen.lightPerChunk, on by default. */
    static volatile boolean oneTaskPerChunk = Boolean.parseBoolean(
            System.getProperty("fastpregen.lightPerChunk", "true"));

    /** Tile edge in chunks. Each task lights a TILE x TILE block of chunks (plus a
     *  one-chunk ring as light sources) in its own private engine instance. */
    private static final int TILE = Math.max(2, Integer.getInteger("fastpregen.lightTile", 8));

    /** Lit data for one chunk: per-section light arrays indexed from the engine's bottom section. */
    record ChunkLight(class_2839 chunk, class_2804[] block, class_2804[] sky) {
    }

    /** Lit chunks plus the light of the reached chunks, keyed by chunk-pos long. */
    record Result(List<ChunkLight> lit, Map<Long, ChunkLight> reached) {
    }

    private GridLight() {
    }

    /** Lights every chunk in the square, tiled across the pool. */
    static List<ChunkLight> compute(class_3218 level,
                                    Long2ObjectMap<class_2839> chunks, int minX, int minZ,
                                    int maxX, int maxZ, ExecutorService pool) {
        // With empty sets, no chunk is exempt and no reached light is collected, so only the lit
        // list matters.
        return compute(level, chunks, LongSets.EMPTY_SET, LongSets.EMPTY_SET,
                minX, minZ, maxX, maxZ, pool).lit();
    }

    /** As {@link #compute}, but exempt chunks only act as light sources and are not
     *  returned lit; also reports the light of every reached chunk a tile touches. */
    static Result compute(class_3218 level, Long2ObjectMap<class_2839> chunks,
                          LongSet exempt, LongSet reachTargets,
                          int minX, int minZ, int maxX, int maxZ, ExecutorService pool) {
        // Each tile is {minX, minZ, maxX, maxZ}, all inclusive, with the last row and column
        // clipped to the square. For example, minX=0, maxX=19 and TILE=8 give x ranges 0-7, 8-15
        // and 16-19. If min is greater than max, there are no tiles and the result is empty.
        List<int[]> tiles = new ArrayList<>();
        for (int z = minZ; z <= maxZ; z += TILE) {
            for (int x = minX; x <= maxX; x += TILE) {
                tiles.add(new int[]{x, z, Math.min(x + TILE - 1, maxX),
                        Math.min(z + TILE - 1, maxZ)});
            }
        }

        // Phase 1: initialize every chunk's light sources before any tile runs, since
        // rings read chunks belonging to adjacent tiles.
        List<CompletableFuture<?>> sources = new ArrayList<>(tiles.size());
        for (int[] tile : tiles) {
            // Ring 0 tiles never overlap, so each chunk in the square is initialized exactly once.
            sources.add(CompletableFuture.runAsync(() -> forEach(chunks, tile, 0, class_2791::method_51522), pool));
        }
        // Any task failure is rethrown here, before any tile is lit.
        CompletableFuture.allOf(sources.toArray(new CompletableFuture[0])).join();

        // Phase 2: skip tiles whose chunks are all exempt and light the rest.
        List<CompletableFuture<TileLight>> lit = new ArrayList<>(tiles.size());
        for (int[] tile : tiles) {
            // A one-element array lets the lambda set the flag. A tile with no chunk present in
            // the map also stays false and is skipped.
            boolean[] any = new boolean[1];
            forEach(chunks, tile, 0, chunk -> any[0] |= !exempt.contains(chunk.method_12004().method_8324()));
            if (any[0]) {
                lit.add(CompletableFuture.supplyAsync(() -> lightTile(level, chunks, tile, exempt, reachTargets), pool));
            }
        }
        List<ChunkLight> result = new ArrayList<>(chunks.size());
        Map<Long, ChunkLight> reached = new HashMap<>();
        // Joining in submission order keeps the lit list ordered tile by tile, however the tasks
        // finish.
        for (CompletableFuture<TileLight> tile : lit) {
            TileLight light = tile.join();
            result.addAll(light.lit());
            // A chunk can be reached from several tiles; combine their light
            // brighter-wins instead of letting one overwrite another.
            for (ChunkLight one : light.reached()) {
                // On a clash, brighter keeps the first entry's chunk and builds new arrays.
                reached.merge(one.chunk().method_12004().method_8324(), one, GridLight::brighter);
            }
        }
        return new Result(result, reached);
    }

    /**
     * lit holds the tile's own non-exempt chunks. reached holds the reach targets found in the
     * tile or its ring.
     */
    private record TileLight(List<ChunkLight> lit, List<ChunkLight> reached) {
    }

    /**
     * ring widens the bounds on every side. For example, an 8x8 tile with ring 1 visits 10x10 =
     * 100 positions. Positions absent from the map are skipped.
     */
    private static void forEach(Long2ObjectMap<class_2839> chunks, int[] tile, int ring,
                                Consumer<class_2839> action) {
        for (int z = tile[1] - ring; z <= tile[3] + ring; z++) {
            for (int x = tile[0] - ring; x <= tile[2] + ring; x++) {
                class_2839 chunk = chunks.get(class_1923.method_8331(x, z));
                if (chunk != null) {
                    action.accept(chunk);
                }
            }
        }
    }

    private static TileLight lightTile(class_3218 level, Long2ObjectMap<class_2839> chunks,
                                   int[] tile, LongSet exempt, LongSet reachTargets) {
        int minX = tile[0] - 1;
        int minZ = tile[1] - 1;
        int maxX = tile[2] + 1;
        int maxZ = tile[3] + 1;
        // The engine only sees the tile and its one-chunk ring.
        class_3568 engine = new class_3568(new class_2823() {
            @Override
            public class_8527 method_12246(int x, int z) {
                // Anything outside the tile and ring is null to the engine, so the engine never
                // sees the rest of the map.
                if (x < minX || x > maxX || z < minZ || z > maxZ) {
                    return null;
                }
                return chunks.get(class_1923.method_8331(x, z));
            }

            @Override
            public class_1922 method_16399() {
                return level;
            }

        }, true, level.method_8597().comp_642());

        List<class_2839> area = new ArrayList<>();
        forEach(chunks, tile, 1, area::add);
        // Register every non-empty section of the tile and its ring.
        for (class_2839 chunk : area) {
            class_2826[] sections = chunk.method_12006();
            for (int i = 0; i < chunk.method_32890(); i++) {
                if (sections[i].method_38292()) {
                    continue;
                }
                engine.method_15551(class_4076.method_18681(chunk.method_12004(), level.method_31604(i)), false);
            }
        }
        // Section registration is processed before the per-chunk calls and before propagation.
        runUpdates(engine);
        for (class_2839 chunk : area) {
            engine.method_15512(chunk.method_12004(), false);
            engine.method_20601(chunk.method_12004(), false);
        }
        // Propagate light from every chunk in the area; exempt chunks are light sources too.
        for (class_2839 chunk : area) {
            engine.method_51471(chunk.method_12004());
        }
        // A second drain, so that all propagation is done before the arrays are read.
        runUpdates(engine);

        List<ChunkLight> result = new ArrayList<>();
        // Ring chunks are left out, so each chunk appears in lit at most once, from the tile that
        // contains it.
        forEach(chunks, tile, 0, chunk -> {
            if (!exempt.contains(chunk.method_12004().method_8324())) {
                result.add(lightOf(engine, chunk));
            }
        });
        // Exempt chunks are not returned lit, but their light still reaches the
        // chunks around them; report each reached chunk of the area so compute can
        // merge the light from several tiles.
        List<ChunkLight> reached = new ArrayList<>();
        if (!reachTargets.isEmpty()) {
            // Ring chunks count here. A tile corner chunk, such as (7,7) with TILE 8, can be
            // reported by up to four tiles.
            for (class_2839 chunk : area) {
                if (reachTargets.contains(chunk.method_12004().method_8324())) {
                    reached.add(lightOf(engine, chunk));
                }
            }
        }
        return new TileLight(result, reached);
    }

    private static ChunkLight lightOf(class_3568 engine, class_2839 chunk) {
        // Both arrays cover the engine's full section count. Index 0 is the section at
        // method_31929.
        int bottom = engine.method_31929();
        int count = engine.method_31928();
        class_2804[] block = new class_2804[count];
        class_2804[] sky = new class_2804[count];
        for (int i = 0; i < count; i++) {
            // The engine's own arrays are kept, not copied.
            class_4076 section = class_4076.method_18681(chunk.method_12004(), bottom + i);
            // Entries may be null. brighter treats null as no light.
            block[i] = engine.method_15562(class_1944.field_9282).method_15544(section);
            sky[i] = engine.method_15562(class_1944.field_9284).method_15544(section);
        }
        return new ChunkLight(chunk, block, sky);
    }

    /** Per voxel, the brighter of two lights: each nibble keeps the higher value. */
    static ChunkLight brighter(ChunkLight a, ChunkLight b) {
        // Sizes come from a, so b must be at least as long or indexing throws.
        class_2804[] block = new class_2804[a.block().length];
        class_2804[] sky = new class_2804[a.sky().length];
        for (int i = 0; i < block.length; i++) {
            block[i] = brighter(a.block()[i], b.block()[i]);
            sky[i] = brighter(a.sky()[i], b.sky()[i]);
        }
        return new ChunkLight(a.chunk(), block, sky);
    }

    static class_2804 brighter(class_2804 a, class_2804 b) {
        // The other side is returned as is, not copied, so the result may share an array with an
        // input.
        if (a == null || a.method_12146()) return b;
        if (b == null || b.method_12146()) return a;
        // A new array, so neither input is changed.
        return new class_2804(brighter(a.method_12137(), b.method_12137()));
    }

    static byte[] brighter(byte[] a, byte[] b) {
        byte[] out = new byte[a.length];
        for (int i = 0; i < out.length; i++) {
            // Each byte holds two 4-bit values, compared separately. For a=0x3A and b=0x52, low is
            // 0xA and high is 0x50, giving 0x5A. A whole-byte max would give 0x52.
            int low = Math.max(a[i] & 0x0F, b[i] & 0x0F);
            int high = Math.max(a[i] & 0xF0, b[i] & 0xF0);
            out[i] = (byte) (high | low);
        }
        return out;
    }

    private static void runUpdates(class_3568 engine) {
        // Runs at least once and repeats while method_15518 returns true.
        do {
            engine.method_15516();
        } while (engine.method_15518());
    }
}
