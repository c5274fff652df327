/*
 * Runs chunk generation steps over a core area padded on every side and held wholly in memory, so
 * each step reads its neighbors from the grid's own holders. The constructor allocates every grid
 * chunk and holder. executeLayer runs structures, terrain and carvers, executePhased runs features
 * and lighting, and executeSpawn and the encode methods finish and serialize chunks. With the
 * pipelined head, per-chunk futures for the structure, biome, noise and carver steps all start in
 * the STRUCTURES layer, and later layers only wait on them. Static lookups find grid chunks
 * through a registry of active grids and per-thread flags. dispose runs last: it stops the head
 * and drops every array.
 */
package com.example.pregen;

import com.example.pregen.mixin.ChunkMapAccessor;
import com.example.pregen.mixin.NoiseBasedChunkGeneratorInvoker;
import com.example.pregen.mixin.ThreadedLevelLightEngineInvoker;
import com.example.pregen.terrain.BlockBits;
import com.example.pregen.terrain.FreshChunkBlending;
import com.example.pregen.terrain.SharedCorners;
import com.example.pregen.terrain.SharedSurfaceLevels;
import com.example.pregen.terrain.TerrainGenerationContext;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.IntBinaryOperator;
import java.util.function.LongPredicate;
import java.util.function.Supplier;

import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_1944;
import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_2343;
import net.minecraft.class_2378;
import net.minecraft.class_247;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2501;
import net.minecraft.class_2507;
import net.minecraft.class_2586;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2791;
import net.minecraft.class_2794;
import net.minecraft.class_2804;
import net.minecraft.class_2806;
import net.minecraft.class_2826;
import net.minecraft.class_2839;
import net.minecraft.class_2841;
import net.minecraft.class_2843;
import net.minecraft.class_2852;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3227;
import net.minecraft.class_3233;
import net.minecraft.class_3485;
import net.minecraft.class_3532;
import net.minecraft.class_4076;
import net.minecraft.class_4486;
import net.minecraft.class_5138;
import net.minecraft.class_5309;
import net.minecraft.class_5539;
import net.minecraft.class_6748;
import net.minecraft.class_6759;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_8527;
import net.minecraft.class_9312;
import net.minecraft.class_9761;
import net.minecraft.class_9762;
import net.minecraft.class_9768;

/**
 * Holds a padded grid of proto chunks in memory and runs the chunk generation
 * steps over it.
 */
public class InMemoryChunkGrid {

    /**
     * Width of the terrain box around the core on each side; terrainMinX and the other box bounds
     * add or subtract it.
     */
    static final int TERRAIN_HALO = 1; // terrain runs one chunk beyond the core
    /** How far structure references reach around the terrain box. */
    static final int STRUCTURE_REFERENCE_RANGE = 8;
    /**
     * Nine padding chunks per side let a references step with radius 8 on the outermost terrain
     * chunk find every neighbor in the grid: terrainMinX is coreMin − 1, and 8 further is coreMin
     * − 9, exactly gridMinChunkX. A 10 by 10 core gives a 28 by 28 grid.
     */
    static final int PADDING = TERRAIN_HALO + STRUCTURE_REFERENCE_RANGE; // 9

    /** The grid currently being pregenerated. */
    private static volatile InMemoryChunkGrid currentGrid = null;
    /**
     * Holds grids from setCurrentGrid until their dispose. chunkForWorker, owning and
     * chunkForLighting scan it and take the first grid that matches. It is a concurrent set, so
     * workers can scan it while another thread adds or removes a grid.
     */
    private static final Set<InMemoryChunkGrid> activeGrids = ConcurrentHashMap.newKeySet();
    /**
     * Non-null while a grid step runs on this thread. asGridStep sets it, and chunkForWorker shows
     * grid chunks to threads other than WorkerThread only while it is set.
     */
    private static final ThreadLocal<Boolean> runningStep = new ThreadLocal<>();
    /**
     * Non-null only while a step of status field_12795 runs through placing with darkFeatures on.
     */
    private static final ThreadLocal<Boolean> placingFeatures = new ThreadLocal<>();
    /**
     * Read from the system property once at class load, with a default of true. It is volatile, so
     * a later change applies to the next step on any thread.
     */
    static volatile boolean darkFeatures =
            Boolean.parseBoolean(System.getProperty("fastpregen.darkFeatures", "true"));

    public static boolean placingFeatures() {
        // True only inside placing's field_12795 branch on the calling thread.
        return placingFeatures.get() != null;
    }

    private static <T> T placing(class_2806 status, Supplier<T> step) {
        // Only the field_12795 status is flagged, and only when darkFeatures is on; every other
        // step runs the supplier unchanged.
        if (status == class_2806.field_12795 && darkFeatures) {
            placingFeatures.set(Boolean.TRUE);
            try {
                return step.get();
            } finally {
                // Removed in finally, so a failing step does not leave the flag set on a pooled
                // thread that later runs other work.
                placingFeatures.remove();
            }
        }
        return step.get();
    }

    /**
     * Worker thread with its own cache of whether a collision shape is a full
     * block, keyed by shape identity.
     */
    public static final class WorkerThread extends Thread {

        public WorkerThread(Runnable task, String name) {
            super(task, name);
        }

        public boolean isShapeFullBlock(class_265 shape) {
            // A direct-mapped cache: the identity hash masked by length − 1 picks one of 1024
            // slots, which works because the length is a power of two. A hash of 0x12345 lands in
            // slot 0x345, which is 837. Two shapes sharing a slot evict each other and are
            // recomputed; keys are compared by identity, so one shape never reads another's value.
            int i = System.identityHashCode(shape) & fullShapeKeys.length - 1;
            if (fullShapeKeys[i] == shape) {
                return fullShapeValues[i];
            }
            // A shape counts as full when method_1074 reports false for method_1077 against it
            // under field_16892.
            boolean full = !class_259.method_1074(
                    class_259.method_1077(), shape, class_247.field_16892);
            fullShapeKeys[i] = shape;
            fullShapeValues[i] = full;
            return full;
        }

        /**
         * Keys and values share one index; the 1024 length must stay a power of two for the mask
         * in isShapeFullBlock.
         */
        private final class_265[] fullShapeKeys = new class_265[1024];
        private final boolean[] fullShapeValues = new boolean[1024];
    }

    /** Which chunks belong to this run's area. */
    @FunctionalInterface
    interface ChunkAreaFilter {
        boolean contains(int chunkX, int chunkZ);
    }

    public static class_2791 chunkForWorker(class_1937 level, int chunkX, int chunkZ, class_2806 status) {
        // Threads that are neither grid workers nor inside a grid step get null here.
        if (!(Thread.currentThread() instanceof WorkerThread) && runningStep.get() == null) {
            return null;
        }
        // Grids are matched by level identity. A chunk that exists but is below the requested
        // status makes the search go on to the next grid.
        for (InMemoryChunkGrid grid : activeGrids) {
            if (grid.level != level) {
                continue;
            }
            class_2839 chunk = grid.getChunk(chunkX, chunkZ);
            // method_12165 is true once the chunk's status has reached the requested one.
            if (chunk != null && chunk.method_12009().method_12165(status)) {
                return chunk;
            }
        }
        return null;
    }

    /** The grid set by {@link #setCurrentGrid}, or null. */
    public static InMemoryChunkGrid getCurrentGrid() {
        return currentGrid;
    }

    /**
     * Sets the grid being pregenerated. It stays registered until
     * {@link #dispose()} runs, so grids working at the same time stay visible to
     * each other.
     */
    public static void setCurrentGrid(InMemoryChunkGrid grid) {
        currentGrid = grid;
        // Passing null clears the current grid but leaves every grid in activeGrids; only dispose
        // removes one.
        if (grid != null) {
            activeGrids.add(grid);
        }
    }

    /** The in-memory grid whose holders the chunk cache was built over, if any. */
    public static InMemoryChunkGrid owning(class_1937 level, class_9762<class_9761> cache,
                                           class_1923 center) {
        // The first active grid of the same level whose own holder sits at the cache's center
        // wins.
        for (InMemoryChunkGrid grid : activeGrids) {
            if (grid.level == level && grid.ownsRegionCache(cache, center)) {
                return grid;
            }
        }
        return null;
    }

    /**
     * The grid chunk to light while a grid is lighting it, or null when the
     * chunk is left to the server.
     */
    public static class_8527 chunkForLighting(class_1937 level, int chunkX, int chunkZ, class_8527 held) {
        for (InMemoryChunkGrid grid : activeGrids) {
            // The first lighting grid of the level whose terrain includes the chunk decides the
            // answer alone. Other grids are not consulted, even when this one returns null.
            if (grid.lighting && grid.level == level && grid.isTerrain(chunkX, chunkZ)) {
                long pos = class_1923.method_8331(chunkX, chunkZ);
                // A chunk in lightReplaced is lit by the grid whether or not the server holds it.
                if (grid.lightReplaced.contains(pos)) {
                    return grid.getChunk(chunkX, chunkZ);
                }
                // Otherwise the grid lights the chunk only when the caller passes no held chunk
                // and the server does not hold it either.
                if (held == null && !grid.lightHeld.contains(pos)) {
                    return grid.getChunk(chunkX, chunkZ);
                }
                return null;
            }
        }
        return null;
    }

    /**
     * The default area accepts every chunk; setArea replaces it and drops the cached core
     * positions.
     */
    private ChunkAreaFilter area = (x, z) -> true;
    /**
     * Cache for getCorePositions, null until first computed and again after setArea.
     */
    private long[] corePositions;
    /**
     * Chunks outside the area that still place features. getFeaturePositions appends them after
     * the core, and encodeRing encodes them.
     */
    private LongSet ring = LongSets.EMPTY_SET;
    /**
     * The dark mode switch, turned on by setOutsideUnlit; dark and keepsLight read it.
     */
    private boolean outsideUnlit;
    /**
     * Chunks outside the area that are lit anyway in dark mode.
     */
    private LongSet litOutside = LongSets.EMPTY_SET;
    /** Light kept for chunks outside the area, set by each lighting run. */
    private volatile Map<Long, GridLight.ChunkLight> outsideLight = Map.of();
    /**
     * Chunks whose computed light lightInParallel copies into relit.
     */
    private LongSet relight = LongSets.EMPTY_SET;
    /**
     * Finished blocks of ring neighbors. lightInParallel builds an extra chunk from each entry
     * that is not already in its lit or unlit lists.
     */
    private Map<Long, SeamWrites.Final> lightRing = Map.of();
    /**
     * The lightRing chunks that lightInParallel marks dark.
     */
    private LongSet lightRingDark = LongSets.EMPTY_SET;
    /**
     * Relit chunks outside the terrain box; lightInParallel stretches its light box to include
     * them.
     */
    private LongSet relightOutside = LongSets.EMPTY_SET;
    /** Copies of the light computed for the chunks in {@code relight}. */
    private volatile Map<Long, GridLight.ChunkLight> relit = Map.of();

    // Padded grid extent in grid coordinates (grid index = worldChunk − gridMinChunkX)
    private final int gridMinChunkX, gridMinChunkZ, gridChunksX, gridChunksZ;

    // 2D array of chunks so we can access them by local grid coordinates
    private class_2839[][] chunks;
    /**
     * True only while executeLighting runs, and reset in its finally; chunkForLighting ignores
     * grids without it.
     */
    private volatile boolean lighting;
    /**
     * Set once lighting starts and not reset here, so dispose releases engine light data only for
     * grids that lit.
     */
    private volatile boolean lightStarted;
    /**
     * The chunks whose light the server holds. executeLighting skips them unless they are also in
     * lightReplaced, and its parallel path runs only when this set is empty.
     */
    private volatile LongSet lightHeld = LongSets.EMPTY_SET;
    private volatile LongSet lightReplaced = LongSets.EMPTY_SET;

    // Backing private grid holders bypassing ChunkMap machinery
    private GridHolder[][] holders;
    /**
     * Chunks outside the grid, made on demand with one per packed position. getChunkOrFallback
     * creates them; canSkipBlendingScan only reads them.
     */
    private final Map<Long, class_2839> fallbackChunks = new ConcurrentHashMap<>();
    /**
     * One holder per fallback position, wrapping that position's fallback chunk.
     */
    private final Map<Long, GridHolder> fallbackHolders = new ConcurrentHashMap<>();

    /**
     * Adders let many worker threads count at once; the diagnostics methods sum them.
     */
    private final LongAdder skippedBlendingScans = new LongAdder();
    private final LongAdder terrainSetupNanos = new LongAdder();
    private final LongAdder biomeNanos = new LongAdder();
    private final LongAdder noiseNanos = new LongAdder();
    /**
     * Opened in the first STRUCTURES layer when fast noise fill is allowed, and closed by dispose.
     */
    private SharedSurfaceLevels surfaceLevels;
    private final LongAdder surfaceNanos = new LongAdder();
    private final LongAdder terrainChunks = new LongAdder();
    private final LongAdder encodeNanos = new LongAdder();
    private final LongAdder encodedChunks = new LongAdder();
    private final LongAdder spawnedEntities = new LongAdder();

    public class_3218 getLevel() {
        return level;
    }

    /**
     * Ranges are half-open, so gx runs from 0 to gridChunksX − 1.
     */
    public boolean isInsideGrid(int chunkX, int chunkZ) {
        int gx = chunkX - gridMinChunkX;
        int gz = chunkZ - gridMinChunkZ;
        return gx >= 0 && gx < gridChunksX && gz >= 0 && gz < gridChunksZ;
    }

    /**
     * Holder over one grid chunk that reports that chunk's own status. The grid field lets
     * ownsRegionCache tell which grid a cache was built over.
     */
    static final class GridHolder extends class_9761 {
        private final InMemoryChunkGrid grid;
        private final class_2839 chunk;

        GridHolder(InMemoryChunkGrid grid, class_2839 chunk) {
            super(chunk.method_12004());
            this.grid = grid;
            this.chunk = chunk;
        }

        /**
         * Both int methods report 0 for every grid holder.
         */
        @Override public int method_14005() { return 0; }
        @Override public int method_17208() { return 0; }

        @Override
        public class_2791 method_60457(class_2806 status) {
            // Gives null until the chunk's status has reached the requested one, so callers get
            // null for a neighbor that has not gone far enough.
            return chunk.method_12009().method_12165(status) ? chunk : null;
        }

        @Override
        public class_2791 method_60463(class_2806 status) {
            return method_60457(status);
        }

        @Override
        public class_2791 method_60471() {
            return chunk;
        }

        @Override
        public class_2806 method_60472() {
            return chunk.method_12009();
        }
    }

    /*
     * True when a cache was built over this grid's holder array, not merely by
     * its coordinates.
     */
    public boolean ownsRegionCache(class_9762<class_9761> cache, class_1923 center) {
        // The center must be in the cache, and its holder must be a GridHolder of this grid.
        // Fallback holders point at this grid too, so a cache centered just outside the grid can
        // pass.
        return chunks != null // false once disposed, so a dead cache is rejected
                && cache.method_60485(center.field_9181, center.field_9180)
                && cache.method_60482(center.field_9181, center.field_9180)
                instanceof GridHolder holder && holder.grid == this;
    }

    public boolean canSkipBlendingScan(class_9762<class_9761> cache, class_1923 center, int radius) {
        // Only caches built over this grid qualify; any other cache gets the full scan.
        if (!ownsRegionCache(cache, center)) {
            return false;
        }
        List<class_2791> regionCache = new ArrayList<>();
        // Collects the chunk of every holder in the cache, in the order method_60484 visits them.
        cache.method_60484(holder -> regionCache.add(holder.method_60471()));
        boolean fresh = FreshChunkBlending.canSkip(regionCache, center, radius, (x, z) -> {
            class_2791 chunk = getChunk(x, z);
            // Lookups outside the grid read existing fallback chunks with get and never create
            // one; a position with neither gives null to canSkip.
            return chunk != null ? chunk : fallbackChunks.get(class_1923.method_8331(x, z));
        });
        if (fresh) {
            skippedBlendingScans.increment();
        }
        return fresh;
    }

    public String getTerrainDiagnostics() {
        // A count of zero means the fused terrain steps never ran, so only the skip count is
        // reported.
        long count = terrainChunks.sum();
        if (count == 0) {
            return "Stage 2 used Minecraft's per-status pipeline | Skipped disk blending queries: "
                    + skippedBlendingScans.sum();
        }
        // Nanoseconds divided by count × 10^6 gives milliseconds per chunk: 5·10^9 ns of noise
        // over 1000 chunks prints noise=5.00ms.
        double divisor = count * 1.0e6;
        return String.format(Locale.ROOT,
                "Stage 2 worker time/chunk: setup=%.2fms, biomes=%.2fms, noise=%.2fms, surface=%.2fms | Skipped disk blending queries: %d",
                terrainSetupNanos.sum() / divisor,
                biomeNanos.sum() / divisor,
                noiseNanos.sum() / divisor,
                surfaceNanos.sum() / divisor,
                skippedBlendingScans.sum());
    }

    public class_9761 holderOrFallback(int worldChunkX, int worldChunkZ) {
        // Read into a local once, so a dispose that nulls holders cannot take effect between the
        // check and the index.
        GridHolder[][] all = holders;
        int gx = worldChunkX - gridMinChunkX;
        int gz = worldChunkZ - gridMinChunkZ;
        // Inside the grid the array holder is returned. After dispose, holders is null and every
        // position falls through to a fallback holder.
        if (all != null && gx >= 0 && gx < gridChunksX && gz >= 0 && gz < gridChunksZ) {
            return all[gx][gz];
        }
        // computeIfAbsent makes exactly one holder per outside position, wrapping the fallback
        // chunk that getChunkOrFallback returns there.
        return fallbackHolders.computeIfAbsent(
                class_1923.method_8331(worldChunkX, worldChunkZ),
                k -> new GridHolder(this,
                        (class_2839) getChunkOrFallback(worldChunkX, worldChunkZ)));
    }

    public class_2791 getChunkOrFallback(int worldChunkX, int worldChunkZ) {
        // Grid chunks come first; null means the position is outside the grid or the grid is
        // disposed.
        class_2839 c = getChunk(worldChunkX, worldChunkZ);
        if (c != null) {
            return c;
        }
        long key = class_1923.method_8331(worldChunkX, worldChunkZ);
        // Created once per position and then shared, so every caller sees the same fallback chunk.
        return fallbackChunks.computeIfAbsent(key, k -> {
            class_2839 fallback = new class_2839(
                    new class_1923(worldChunkX, worldChunkZ),
                    class_2843.field_12950,
                    heights,
                    level.method_30349().method_30530(class_7924.field_41236),
                    null);
            // The status is set inside the mapping function, before computeIfAbsent publishes the
            // chunk, so no caller sees the fallback at its initial status.
            fallback.method_12308(class_2806.field_12803);
            return fallback;
        });
    }

    public InMemoryChunkGrid(class_3218 level, int minBlockX, int minBlockZ, int coreChunksX, int coreChunksZ,
                             boolean fusedTerrain, boolean parallelSteps) {
        this.level = level;
        // A height accessor spanning the level's minimum Y and height, shared by every grid and
        // fallback chunk.
        heights = class_5539.method_39034(level.method_31607(), level.method_31605());
        generator = level.method_14178().method_12129();
        templateManager = level.method_14183();
        lightEngine = level.method_14178().method_17293();
        // One context, built from the level's generator, template manager and light engine, is
        // reused by every step this grid runs.
        context = new class_9312(level, generator, templateManager, lightEngine, null);
        this.fusedTerrain = fusedTerrain;
        this.parallelSteps = parallelSteps;
        parallelFeatures = parallelSteps;
        // floorDiv rounds toward negative infinity, so block −1 lies in chunk −1 and block −17 in
        // chunk −2, where plain division would give 0 and −1.
        coreMinChunkX = Math.floorDiv(minBlockX, 16);
        coreMinChunkZ = Math.floorDiv(minBlockZ, 16);
        this.coreChunksX = coreChunksX;
        this.coreChunksZ = coreChunksZ;
        // The grid origin sits PADDING chunks before the core, and each axis grows by two
        // paddings.
        gridMinChunkX = coreMinChunkX - PADDING;
        gridMinChunkZ = coreMinChunkZ - PADDING;
        gridChunksX = this.coreChunksX + 2 * PADDING;
        gridChunksZ = this.coreChunksZ + 2 * PADDING;
        chunks = new class_2839[gridChunksX][gridChunksZ];
        holders = new GridHolder[gridChunksX][gridChunksZ];
        class_2378<class_1959> biomeRegistry = level.method_30349().method_30530(class_7924.field_41236);
        for (int gx = 0; gx < gridChunksX; gx++) {
            for (int gz = 0; gz < gridChunksZ; gz++) {
                int worldChunkX = gridMinChunkX + gx;
                int worldChunkZ = gridMinChunkZ + gz;
                // Every grid chunk and its holder exist from construction, so getChunk returns
                // non-null for any in-grid position until dispose.
                chunks[gx][gz] = new class_2839(new class_1923(worldChunkX, worldChunkZ),
                        class_2843.field_12950, heights, biomeRegistry, null);
                holders[gx][gz] = new GridHolder(this, chunks[gx][gz]);
            }
        }
    }

    public class_2839 getChunk(int worldChunkX, int worldChunkZ) {
        int gx = worldChunkX - gridMinChunkX;
        int gz = worldChunkZ - gridMinChunkZ;
        // Bounds are checked before chunks, so after dispose every position yields null.
        if (gx >= 0 && gx < gridChunksX && gz >= 0 && gz < gridChunksZ && chunks != null) {
            return chunks[gx][gz];
        }
        return null;
    }

    public class_9762<class_9761> getNeighborhoodCache(int worldChunkX, int worldChunkZ, int radius) {
        // The cache covers a square of side 2·radius + 1 around the chunk, taken only from the
        // grid's holders.
        return class_9762.method_60483(worldChunkX, worldChunkZ, radius, (cx, cz) -> {
            int gx = cx - gridMinChunkX;
            int gz = cz - gridMinChunkZ;
            if (holders != null && gx >= 0 && gx < gridChunksX && gz >= 0 && gz < gridChunksZ) {
                return holders[gx][gz];
            }
            // A neighbor outside the grid, or any lookup after dispose, throws instead of reading
            // a fallback. The padding is sized so the steps run here stay inside the grid.
            throw new IllegalStateException(String.format(
                    "Missing neighbor chunk at [%d, %d] in grid cache", cx, cz));
        });
    }

    private CompletableFuture<class_2791> generate(class_2806 status, class_2791 chunk, int radius) {
        // The step for the status comes from class_9768.field_51900 and runs with the grid's
        // context, a neighborhood of the given radius and the chunk. The returned future may still
        // be pending, so callers join or compose it.
        class_1923 pos = chunk.method_12004();
        return asGridStep(() -> placing(status, () -> class_9768.field_51900.method_60518(status)
                .method_60560(context,
                        getNeighborhoodCache(pos.field_9181, pos.field_9180, radius), chunk)));
    }

    private static <T> T asGridStep(Supplier<T> step) {
        // Only the outermost call sets and clears the flag, so a step nested inside another, such
        // as the surface step inside a fused terrain step, does not clear it early.
        boolean outermost = runningStep.get() == null;
        if (outermost) {
            runningStep.set(Boolean.TRUE);
        }
        try {
            return step.get();
        } finally {
            if (outermost) {
                runningStep.remove();
            }
        }
    }

    private final class_3218 level;
    private final class_5539 heights;
    private final class_2794 generator;
    private final class_3485 templateManager;
    private final class_3227 lightEngine;
    private final class_9312 context;
    private final boolean fusedTerrain;
    private final boolean parallelSteps;
    /**
     * Not final: setParallelFeatures can turn it off.
     */
    private boolean parallelFeatures;

    // Core is the exact generation volume, padded for reference dependencies.
    private final int coreMinChunkX, coreMinChunkZ, coreChunksX, coreChunksZ;

    public int getGridTotalChunks() {
        return gridChunksX * gridChunksZ;
    }

    public int getPaddedChunksCount() {
        // The size of the terrain box, which is the core plus one chunk on each side: a 10 by 10
        // core gives 144.
        return (coreChunksX + 2) * (coreChunksZ + 2);
    }

    /** The count of chunks the terrain stage covers: all needed ones when a need was set. */
    public int getTerrainStageChunks() {
        // needed stays null unless setTerrainNeed filled it, and then the whole terrain box
        // counts.
        LongSet used = needed;
        return used == null ? getPaddedChunksCount() : used.size();
    }

    public int getCarverStageChunks() {
        LongSet used = needed;
        // Expected saved chunks are subtracted, since at first they get biomes only and no
        // carvers.
        return used == null
                ? getPaddedChunksCount()
                : used.size() - savedExpected;
    }

    /** Describes how much terrain runs when it is limited to where it is needed. */
    public String getTerrainNeedDiagnostics() {
        LongSet used = needed;
        // && binds tighter than ||, so the result is empty when no need was set, or when the need
        // covers the whole box with nothing expected from disk.
        if (used == null || used.size() == getPaddedChunksCount() && savedExpected == 0) {
            return "";
        }
        return String.format(Locale.ROOT,
                "Terrain where needed: %d of %d chunks, %d more from saved chunks%s",
                used.size() - savedExpected, getPaddedChunksCount(), savedExpected,
                terrainMadeLate == 0 ? ""
                        : " (" + terrainMadeLate + " made after all)");
    }

    public int getStructureStageChunks() {
        // Every grid chunk gets a start step and every terrain box chunk a references step: a 10
        // by 10 core gives 784 + 144 = 928.
        return getGridTotalChunks() + getPaddedChunksCount();
    }

    public int getCoreTotalChunks() {
        // Reads the cache once; when it is empty, getCorePositions computes and stores it.
        long[] positions = corePositions;
        return positions != null ? positions.length
                : getCorePositions().length;
    }

    void setArea(ChunkAreaFilter filter) {
        // Cleared so the next getCorePositions recomputes with the new filter.
        area = filter;
        corePositions = null;
    }

    void setRing(LongSet chunks) {
        // Stored as given, not copied, so later changes to the set show through.
        ring = chunks;
    }

    public long[] getRingPositions() {
        return ring.toLongArray();
    }

    /** The core positions followed by the ring's. */
    private long[] getFeaturePositions() {
        // The core comes first, then the ring in the set's iteration order; without a ring the
        // core copy is returned as it is.
        long[] core = getCorePositions();
        if (ring.isEmpty()) {
            return core;
        }
        long[] all = java.util.Arrays.copyOf(core, core.length + ring.size());
        int index = core.length;
        for (long pos : ring) {
            all[index++] = pos;
        }
        return all;
    }

    public int getFeatureStageChunks() {
        return getCoreTotalChunks() + ring.size();
    }

    private boolean placesFeatures(int chunkX, int chunkZ) {
        // The area test runs first; the ring lookup runs only for chunks outside the area.
        return area.contains(chunkX, chunkZ)
                || ring.contains(class_1923.method_8331(chunkX, chunkZ));
    }

    /** Dark mode: chunks outside the area are not lit, except those in {@code litOutside}. */
    void setOutsideUnlit(LongSet litOutside) {
        outsideUnlit = true;
        this.litOutside = litOutside;
    }

    /** Whether a chunk stays unlit in dark mode. */
    private boolean dark(int chunkX, int chunkZ) {
        // Chunks in the area are never dark, nor are listed litOutside chunks; without dark mode
        // no chunk is dark.
        return outsideUnlit && !area.contains(chunkX, chunkZ)
                && !litOutside.contains(class_1923.method_8331(chunkX, chunkZ));
    }

    /** Whether the light reaching a chunk is kept: in dark mode, a featured chunk outside the area. */
    private boolean keepsLight(class_2839 chunk) {
        // True only in dark mode, only outside the area, and only once the chunk's status has
        // reached field_12795.
        class_1923 pos = chunk.method_12004();
        return outsideUnlit && !area.contains(pos.field_9181, pos.field_9180)
                && chunk.method_12009().method_12165(class_2806.field_12795);
    }

    void setSeamRelight(LongSet relight, Map<Long, SeamWrites.Final> ring, LongSet dark) {
        // Replaces the three sets outright, while addSeamRelight merges into them.
        this.relight = relight;
        lightRing = ring;
        lightRingDark = dark;
    }

    void addSeamRelight(LongSet inGrid, Map<Long, SeamWrites.Final> targets,
                        Map<Long, SeamWrites.Final> ring, LongSet dark) {
        // New collections are built and then assigned, so sets already handed out stay unchanged.
        // When keys clash, ring overrides lightRing and targets override both.
        LongOpenHashSet all = new LongOpenHashSet(relight);
        all.addAll(inGrid);
        all.addAll(targets.keySet());
        Map<Long, SeamWrites.Final> blocks = new HashMap<>(lightRing);
        blocks.putAll(ring);
        blocks.putAll(targets);
        LongOpenHashSet darkNow = new LongOpenHashSet(lightRingDark);
        darkNow.addAll(dark);
        // The keys of targets join both relight and relightOutside, so those chunks get relit and
        // also widen the light box in lightInParallel.
        LongOpenHashSet outside = new LongOpenHashSet(relightOutside);
        outside.addAll(targets.keySet());
        relight = all;
        lightRing = blocks;
        lightRingDark = darkNow;
        relightOutside = outside;
    }

    boolean hasLightBlocks(long packed) {
        return lightRing.containsKey(packed);
    }

    boolean isRelit(long packed) {
        return relight.contains(packed);
    }

    Map<Long, GridLight.ChunkLight> getRelit() {
        return relit;
    }

    private static GridLight.ChunkLight copyOf(GridLight.ChunkLight light) {
        // The new arrays keep the source lengths. Each non-null layer is copied through
        // method_12144, and nulls stay null.
        class_2804[] block = new class_2804[light.block().length];
        class_2804[] sky = new class_2804[light.sky().length];
        for (int i = 0; i < block.length; i++) {
            block[i] = light.block()[i] == null ? null : light.block()[i].method_12144();
            sky[i] = light.sky()[i] == null ? null : light.sky()[i].method_12144();
        }
        return new GridLight.ChunkLight(light.chunk(), block, sky);
    }

    Map<Long, GridLight.ChunkLight> getOutsideLight() {
        return outsideLight;
    }

    /**
     * Core positions inside the area filter. Cached; each call returns a copy.
     */
    public long[] getCorePositions() {
        // Computed once over the core rectangle, with X outer and Z inner, keeping only chunks the
        // area accepts.
        long[] positions = corePositions;
        if (positions == null) {
            LongArrayList inArea =
                    new LongArrayList(coreChunksX * coreChunksZ);
            for (int cx = coreMinChunkX; cx < coreMinChunkX + coreChunksX; cx++) {
                for (int cz = coreMinChunkZ; cz < coreMinChunkZ + coreChunksZ; cz++) {
                    if (area.contains(cx, cz)) {
                        inArea.add(class_1923.method_8331(cx, cz));
                    }
                }
            }
            positions = inArea.toLongArray();
            corePositions = positions;
        }
        // Returns a clone, so callers may change the result without touching the cache.
        return positions.clone();
    }

    public void setParallelFeatures(boolean parallel) {
        // Features can run in parallel only when the grid was built with parallelSteps.
        parallelFeatures = parallel && parallelSteps;
    }

    private CompletableFuture<?> generateOnPool(class_2806 status, ExecutorService workerPool, class_2791 chunk, int radius) {
        return generateOnPool(status, workerPool, chunk, radius, parallelSteps);
    }

    private CompletableFuture<?> generateOnPool(class_2806 status, ExecutorService workerPool, class_2791 chunk, int radius, boolean parallel) {
        // Without parallelism the step starts on the calling thread, though its future can still
        // finish later.
        if (!parallel) {
            return generate(status, chunk, radius);
        }
        // Submits generate to the pool and flattens the nested future, so the result completes
        // when the step does, not merely when it started.
        return CompletableFuture.supplyAsync(() -> generate(status, chunk, radius), workerPool).thenCompose(f -> f);
    }

    /**
     * Step-chaining: each step of a chunk starts as soon as the steps it depends
     * on are done, with no layer-wide barrier.
     */
    static volatile boolean pipelinedHead =
            Boolean.parseBoolean(System.getProperty("fastpregen.pipelinedHead", "true"));
    /**
     * Starts are grouped in 8 by 8 blocks, so each references step waits on a few group futures
     * instead of the 17 by 17 individual starts in its range.
     */
    private static final int START_GROUP = 8;

    /** The pipelined head's futures per grid chunk and stage, and what its steps share. */
    private final class Head {
        /**
         * Per-chunk futures live in arrays indexed by grid coordinates and are created once, so
         * every neighbor asking for the same step shares one future. The lists collect the futures
         * each layer waits on, and all holds every step for cancelHead.
         */
        final List<CompletableFuture<?>> structures = new ArrayList<>();
        final List<CompletableFuture<?>> terrain = new ArrayList<>();
        final List<CompletableFuture<?>> carvers = new ArrayList<>();
        final List<CompletableFuture<?>> all = new ArrayList<>();
        final ExecutorService pool;
        final NoiseBasedChunkGeneratorInvoker invoker;
        final net.minecraft.class_7138 randomState;
        final class_5138 structureManager;
        final class_5309 noiseSettings;
        final CompletableFuture<?>[][] starts = new CompletableFuture[gridChunksX][gridChunksZ];
        final CompletableFuture<?>[][] references = new CompletableFuture[gridChunksX][gridChunksZ];
        final CompletableFuture<?>[][] biomes = new CompletableFuture[gridChunksX][gridChunksZ];
        final CompletableFuture<?>[][] shaped = new CompletableFuture[gridChunksX][gridChunksZ];
        final CompletableFuture<?>[][] carved = new CompletableFuture[gridChunksX][gridChunksZ];
        final TerrainRegion[][] regions = new TerrainRegion[gridChunksX][gridChunksZ];
        /**
         * Read by steps on pool threads; only cancelHead sets it.
         */
        volatile boolean cancelled;
        /**
         * Set in startHead, and cleared once under the lock by closeCorners.
         */
        boolean cornersOpen;

        Head(ExecutorService pool, net.minecraft.class_3754 noiseGen) {
            this.pool = pool;
            // The generator is cast to the invoker so its biome and fill methods can be called
            // directly.
            this.invoker = (NoiseBasedChunkGeneratorInvoker) noiseGen;
            this.randomState = level.method_14178().method_41248();
            this.structureManager = level.method_27056();
            this.noiseSettings = noiseGen.method_41541().comp_349().comp_474();
        }

        /** Wraps a step so a dropped batch skips it instead of running it. */
        CompletableFuture<?> step(ExecutorService pool, CompletableFuture<?> after, Runnable step) {
            Runnable guarded = () -> {
                // Checked when the step begins, so steps already running finish normally.
                if (cancelled) {
                    throw new java.util.concurrent.CancellationException("The batch was dropped");
                }
                step.run();
            };
            // A step with a predecessor runs only after the predecessor completes normally. If the
            // predecessor fails, this future fails too without running.
            CompletableFuture<?> future = after == null
                    ? CompletableFuture.runAsync(guarded, pool)
                    : after.thenRunAsync(guarded, pool);
            // Every step is added to all so cancelHead can wait for it.
            all.add(future);
            return future;
        }

        /** Region of its neighborhood, blend context and biomes, made once per chunk. */
        CompletableFuture<?> biomes(int x, int z) {
            int gx = x - gridMinChunkX, gz = z - gridMinChunkZ;
            // Memoized: the first caller creates the step and later callers share it.
            if (biomes[gx][gz] != null) {
                return biomes[gx][gz];
            }
            class_2839 chunk = chunks[gx][gz];
            // Terrain box chunks wait on their references step. Other chunks have none and wait on
            // their start step, which already marks them with status field_16422.
            CompletableFuture<?> ready = references[gx][gz] != null
                    ? references[gx][gz] : starts[gx][gz];
            return biomes[gx][gz] = step(pool, ready, () -> {
                try (TerrainGenerationContext ignored = TerrainGenerationContext.enter()) {
                    long partStart = System.nanoTime();
                    class_3233 region = new class_3233(level,
                            getNeighborhoodCache(x, z, 1),
                            class_9768.field_51900.method_60518(class_2806.field_12794), chunk);
                    TerrainRegion terrain = new TerrainRegion(
                            class_6748.method_39342(region),
                            structureManager.method_29951(region));
                    // Stored for the shaped step, which reads it only after waiting on this step.
                    regions[gx][gz] = terrain;
                    terrainSetupNanos.add(System.nanoTime() - partStart);
                    partStart = System.nanoTime();
                    invoker.callDoCreateBiomes(terrain.blender(), randomState,
                            terrain.structureManager(), chunk);
                    // The status is set after the biomes are filled.
                    chunk.method_12308(class_2806.field_12794);
                    biomeNanos.add(System.nanoTime() - partStart);
                }
            });
        }

        /** Noise fill and surface, once the biomes of its 3x3 neighborhood exist. */
        CompletableFuture<?> shaped(int x, int z) {
            int gx = x - gridMinChunkX, gz = z - gridMinChunkZ;
            if (shaped[gx][gz] != null) {
                return shaped[gx][gz];
            }
            class_2839 chunk = chunks[gx][gz];
            // Nine biome futures, Z outer and X inner, are created here when missing. The chunk's
            // own future is among them, so its region is set before the fill reads it.
            List<CompletableFuture<?>> neighbors = new ArrayList<>(9);
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    neighbors.add(biomes(x + dx, z + dz));
                }
            }
            CompletableFuture<?> step = step(pool,
                    CompletableFuture.allOf(neighbors.toArray(new CompletableFuture[0])), () -> {
                        try (TerrainGenerationContext ignored = TerrainGenerationContext.enter()) {
                            TerrainRegion terrain = regions[gx][gz];
                            // minCellY and cellCountY come from the settings clamped to the
                            // chunk's heights, through class_3532.method_48116 of each value with
                            // method_39545.
                            class_5309 clamped =
                                    noiseSettings.method_42368(chunk.method_39460());
                            int minCellY = class_3532.method_48116(
                                    clamped.comp_173(), clamped.method_39545());
                            int cellCountY = class_3532.method_48116(
                                    clamped.comp_174(), clamped.method_39545());
                            long partStart = System.nanoTime();
                            invoker.callDoFill(terrain.blender(),
                                    terrain.structureManager(), randomState,
                                    chunk, minCellY, cellCountY);
                            chunk.method_12308(class_2806.field_12804);
                            noiseNanos.add(System.nanoTime() - partStart);
                            partStart = System.nanoTime();
                            // The surface step is joined inside, so this future completes only
                            // once surface is done.
                            generate(class_2806.field_12796, chunk, 1).join();
                            surfaceNanos.add(System.nanoTime() - partStart);
                            terrainChunks.increment();
                        }
                    });
            // Added to terrain so the TERRAIN_PIPELINE layer waits on it.
            terrain.add(step);
            shaped[gx][gz] = step;
            return step;
        }

        /** Carvers, once the chunk's own noise and surface are done. */
        CompletableFuture<?> carved(int x, int z) {
            int gx = x - gridMinChunkX, gz = z - gridMinChunkZ;
            if (carved[gx][gz] != null) {
                return carved[gx][gz];
            }
            class_2839 chunk = chunks[gx][gz];
            // Creates the shaped step if it is missing. The carver step runs with radius 1 and is
            // joined inside.
            CompletableFuture<?> step = step(pool, shaped(x, z),
                    () -> generate(class_2806.field_12801, chunk, 1).join());
            carvers.add(step);
            carved[gx][gz] = step;
            return step;
        }

        /** Releases the shared corner tables once. */
        synchronized void closeCorners() {
            // Called both when the terrain layer ends and by cancelHead; the flag keeps
            // SharedCorners.close to a single call.
            if (cornersOpen) {
                cornersOpen = false;
                SharedCorners.close(randomState);
            }
        }
    }

    /** Whether the pipelined head runs the structure and terrain layers. */
    private boolean chained() {
        // The same condition executeLayer uses to build a head; setTerrainNeed does nothing unless
        // it holds.
        return pipelinedHead && parallelSteps && fusedTerrain
                && generator instanceof net.minecraft.class_3754;
    }

    /**
     * Set by the STRUCTURES layer when chained, and null without a head and after dispose. Later
     * layers and completeTerrain check it.
     */
    private Head head;

    /** Generate terrain only where it will be used. */
    static volatile boolean terrainWhereNeeded =
            Boolean.parseBoolean(System.getProperty("fastpregen.terrainWhereNeeded", "true"));

    /**
     * Null means every terrain box chunk is needed. It is volatile and written last by
     * setTerrainNeed, so a reader that sees the new set also sees expectSaved and savedExpected.
     */
    private volatile LongSet needed;
    /** Needed terrain chunks likely saved on disk; generated later only if not adopted. */
    private LongSet expectSaved = LongSets.EMPTY_SET;
    /** Chunks whose saved blocks were adopted into the grid. */
    private final LongSet adopted = new LongOpenHashSet();
    /**
     * The size of expectSaved when it was set; completeTerrain does not reduce it.
     */
    private int savedExpected;
    /** Expected saved chunks whose terrain had to be generated after all. */
    private int terrainMadeLate;
    /**
     * Block states per chunk copied by snapshotHalo and cleared by collectHaloWrites.
     */
    private Map<Long, class_2841<class_2680>[]> haloSnapshot;

    void setTerrainNeed(LongSet generate, LongPredicate savedLikely) {
        // This form marks each chunk's 3 by 3 neighborhood as needed.
        setTerrainNeed(generate, savedLikely, true);
    }

    /** {@code neighbors} also marks each chunk's 3x3 neighborhood as needed. */
    void setTerrainNeed(LongSet generate,
                        LongPredicate savedLikely,
                        boolean neighbors) {
        // This form passes no finished chunks.
        setTerrainNeed(generate, LongSets.EMPTY_SET, savedLikely, neighbors);
    }

    /** {@code finished} chunks count as worked too, so their neighborhoods are needed as well. */
    void setTerrainNeed(LongSet generate, LongSet finished,
                        LongPredicate savedLikely,
                        boolean neighbors) {
        // Without terrain-where-needed or a chained head, needed stays null and every box chunk
        // counts as terrain.
        if (!terrainWhereNeeded || !chained()) {
            return;
        }
        // Reach 1 adds the 3 by 3 around each worked chunk, while reach 0 adds only the chunk
        // itself. Generating {(5,5)} with neighbors gives the nine chunks from (4,4) to (6,6),
        // clipped to the terrain box.
        int reach = neighbors ? 1 : 0;
        LongOpenHashSet used = new LongOpenHashSet(generate.size() * 2);
        LongOpenHashSet worked = new LongOpenHashSet(generate);
        worked.addAll(finished);
        for (long pos : worked) {
            int x = class_1923.method_8325(pos);
            int z = class_1923.method_8332(pos);
            for (int dz = -reach; dz <= reach; dz++) {
                for (int dx = -reach; dx <= reach; dx++) {
                    if (inTerrainBox(x + dx, z + dz)) {
                        used.add(class_1923.method_8331(x + dx, z + dz));
                    }
                }
            }
        }
        LongOpenHashSet saved = new LongOpenHashSet();
        for (long pos : used) {
            // A chunk this batch generates is never expected from disk.
            if (!generate.contains(pos) && savedLikely.test(pos)) {
                saved.add(pos);
            }
        }
        // expectSaved and savedExpected are written before needed.
        expectSaved = saved;
        savedExpected = saved.size();
        // Published last.
        needed = used;
    }

    /** Generates the terrain of expected saved chunks that were not adopted. */
    public void completeTerrain(ExecutorService workerPool) {
        Head head = this.head;
        LongSet expected = expectSaved;
        // Does nothing without a head or when no saved chunks are expected.
        if (head == null || expected.isEmpty()) {
            return;
        }
        // Cleared first, so a second call finds nothing left.
        expectSaved = LongSets.EMPTY_SET;
        List<CompletableFuture<?>> late = new ArrayList<>();
        for (long pos : expected) {
            // Adopted chunks already carry saved blocks. carved is memoized, so a chunk already
            // queued returns its existing future.
            if (!adopted.contains(pos)) {
                late.add(head.carved(class_1923.method_8325(pos),
                        class_1923.method_8332(pos)));
            }
        }
        if (late.isEmpty()) {
            return;
        }
        // Counted in terrainMadeLate for the diagnostics line.
        terrainMadeLate += late.size();
        awaitHead(late, null);
    }

    /**
     * Makes sure every feature chunk's 3x3 neighborhood has terrain, and skips
     * feature chunks that have no terrain at all.
     */
    private void prepareFeatureInputs(ExecutorService workerPool) {
        Head head = this.head;
        LongSet used = needed;
        if (head == null || used == null) {
            return;
        }
        // Expected saved chunks that were not adopted get their terrain first.
        completeTerrain(workerPool);
        LongOpenHashSet skip = null;
        List<CompletableFuture<?>> late = new ArrayList<>();
        for (long packed : getFeaturePositions()) {
            // Chunks already in featureSkip are ignored here.
            if (featureSkip.contains(packed)) {
                continue;
            }
            if (!used.contains(packed)) {
                // No terrain here to decorate.
                if (skip == null) {
                    // Copied before adding, so the set passed to setFeatureSkip is never changed.
                    skip = new LongOpenHashSet(featureSkip);
                }
                skip.add(packed);
                continue;
            }
            int cx = class_1923.method_8325(packed);
            int cz = class_1923.method_8332(packed);
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    int nx = cx + dx;
                    int nz = cz + dz;
                    // inTerrainBox is tested first, so the carved index stays within the grid.
                    // Adopted neighbors and neighbors already carved need nothing more.
                    if (!inTerrainBox(nx, nz)
                            || adopted.contains(class_1923.method_8331(nx, nz))
                            || head.carved[nx - gridMinChunkX][nz - gridMinChunkZ] != null) {
                        continue;
                    }
                    late.add(head.carved(nx, nz));
                }
            }
        }
        // The enlarged copy replaces featureSkip only when something was added.
        if (skip != null) {
            featureSkip = skip;
        }
        if (late.isEmpty()) {
            return;
        }
        terrainMadeLate += late.size();
        awaitHead(late, null);
    }

    /**
     * Starts every step of the head: structure starts and references, then the
     * terrain steps chained behind them. Nothing waits here.
     */
    private Head startHead(ExecutorService workerPool, net.minecraft.class_3754 noiseGen) {
        Head head = new Head(workerPool, noiseGen);
        int minX = terrainMinX(), maxX = terrainMaxX();
        int minZ = terrainMinZ(), maxZ = terrainMaxZ();

        // Held for the whole head, released by closeCorners.
        SharedCorners.open(head.randomState);
        // Records that the corners are open, so closeCorners releases them exactly once.
        head.cornersOpen = true;

        // STRUCTURES start layer — no immediate neighbor reads, full throughput.
        CompletableFuture<?>[][] starts = head.starts;
        // Every grid chunk gets a start step with radius 0, so starts need no neighbors and run at
        // full throughput.
        for (int gx = 0; gx < gridChunksX; gx++) {
            for (int gz = 0; gz < gridChunksZ; gz++) {
                class_2839 chunk = chunks[gx][gz];
                boolean terrainChunk = inTerrainBox(gridMinChunkX + gx, gridMinChunkZ + gz);
                // terrainChunk is computed outside the lambda, so the step does not recompute the
                // box test.
                starts[gx][gz] = head.step(workerPool, null, () -> {
                    generate(class_2806.field_16423, chunk, 0).join();
                    // Chunks outside the terrain box get no references pass of their own.
                    if (!terrainChunk
                            && !chunk.method_12009().method_12165(class_2806.field_16422)) {
                        chunk.method_12308(class_2806.field_16422);
                    }
                });
                head.structures.add(starts[gx][gz]);
            }
        }
        // STRUCTURES references: each waits only for the start groups within its
        // reference range, not for the whole start layer.
        int groupsX = (gridChunksX + START_GROUP - 1) / START_GROUP;
        // Ceiling division: a 28-chunk axis gives (28 + 7) / 8 = 4 groups.
        int groupsZ = (gridChunksZ + START_GROUP - 1) / START_GROUP;
        CompletableFuture<?>[][] groups = new CompletableFuture[groupsX][groupsZ];
        for (int bx = 0; bx < groupsX; bx++) {
            for (int bz = 0; bz < groupsZ; bz++) {
                List<CompletableFuture<?>> members = new ArrayList<>(
                        START_GROUP * START_GROUP);
                for (int gx = bx * START_GROUP;
                     gx < Math.min(gridChunksX, (bx + 1) * START_GROUP); gx++) {
                    for (int gz = bz * START_GROUP;
                         gz < Math.min(gridChunksZ, (bz + 1) * START_GROUP); gz++) {
                        members.add(starts[gx][gz]);
                    }
                }
                // Each group future completes once all of its start steps, up to 64, have
                // completed.
                groups[bx][bz] = CompletableFuture.allOf(members.toArray(new CompletableFuture[0]));
            }
        }
        CompletableFuture<?>[][] references = head.references;
        for (int cz = minZ; cz <= maxZ; cz++) {
            for (int cx = minX; cx <= maxX; cx++) {
                int gx = cx - gridMinChunkX, gz = cz - gridMinChunkZ;
                List<CompletableFuture<?>> needed = new ArrayList<>(9);
                // A terrain chunk's grid index runs from 8 to the width − 9, so index ± 8 stays in
                // the grid and the division never sees a negative number. At gx = 8, groups 0 to 2
                // are awaited; they cover columns 0 through 23 and so all of 0 to 16.
                for (int bx = (gx - STRUCTURE_REFERENCE_RANGE) / START_GROUP;
                     bx <= (gx + STRUCTURE_REFERENCE_RANGE) / START_GROUP; bx++) {
                    for (int bz = (gz - STRUCTURE_REFERENCE_RANGE) / START_GROUP;
                         bz <= (gz + STRUCTURE_REFERENCE_RANGE) / START_GROUP; bz++) {
                        needed.add(groups[bx][bz]);
                    }
                }
                class_2839 chunk = chunks[gx][gz];
                // References run with radius 8 once every start within 8 chunks is done.
                references[gx][gz] = head.step(workerPool,
                        CompletableFuture.allOf(needed.toArray(new CompletableFuture[0])),
                        () -> generate(class_2806.field_16422, chunk, STRUCTURE_REFERENCE_RANGE).join());
                head.structures.add(references[gx][gz]);
            }
        }

        // Biomes for every terrain chunk and for every chunk a generated
        // (not saved) terrain neighbor reads.
        LongSet saved = expectSaved;
        // Scans the terrain box plus one chunk, which the 9-chunk padding keeps inside the grid. A
        // chunk gets biomes if it is terrain itself or borders a terrain chunk that will be
        // generated rather than read from disk.
        for (int cz = minZ - 1; cz <= maxZ + 1; cz++) {
            for (int cx = minX - 1; cx <= maxX + 1; cx++) {
                boolean read = isTerrain(cx, cz);
                for (int dz = -1; dz <= 1 && !read; dz++) {
                    for (int dx = -1; dx <= 1 && !read; dx++) {
                        // An expected saved neighbor does not count, so a halo chunk next to saved
                        // chunks only gets no biomes.
                        read = isTerrain(cx + dx, cz + dz)
                                && !saved.contains(class_1923.method_8331(cx + dx, cz + dz));
                    }
                }
                if (read) {
                    head.biomes(cx, cz);
                }
            }
        }

        // Terrain chunks: generate them through carvers, except the expected saved
        // ones, which only get biomes for now.
        for (int cz = minZ; cz <= maxZ; cz++) {
            // Chunks outside the need get no terrain steps at all.
            for (int cx = minX; cx <= maxX; cx++) {
                if (!isTerrain(cx, cz)) {
                    continue;
                }
                // Expected saved chunks get only their biomes step, added to terrain so the
                // terrain layer waits for it. completeTerrain carves them later if they were not
                // adopted.
                if (saved.contains(class_1923.method_8331(cx, cz))) {
                    head.terrain.add(head.biomes(cx, cz));
                } else {
                    // carved creates the shaped step and its biome inputs along the way, adding
                    // them to terrain and carvers.
                    head.carved(cx, cz);
                }
            }
        }
        return head;
    }

    /** Waits for the head's steps, cancelling the head if one fails. */
    private void awaitHead(List<CompletableFuture<?>> steps, Runnable onChunkDone) {
        // thenRun runs onChunkDone only after a step completes normally, and its returned future
        // is not awaited.
        if (onChunkDone != null) {
            for (CompletableFuture<?> step : steps) {
                step.thenRun(onChunkDone);
            }
        }
        try {
            // join wraps a step failure in an unchecked exception, which is caught below.
            CompletableFuture.allOf(steps.toArray(new CompletableFuture[0])).join();
        } catch (RuntimeException failure) {
            // Unstarted steps are stopped before the failure is rethrown.
            cancelHead();
            throw failure;
        }
    }

    /**
     * Stops the head's steps that have not started, waits for all of them to
     * settle and releases the corner tables. A no-op without a head.
     */
    private void cancelHead() {
        Head head = this.head;
        if (head == null) {
            return;
        }
        // Set before waiting, so steps that have not begun throw instead of running.
        head.cancelled = true;
        try {
            // handle turns every outcome into null, so the wait covers all steps, failed ones
            // included.
            CompletableFuture.allOf(head.all.toArray(new CompletableFuture[0]))
                    .handle((done, failure) -> null).join();
        } catch (RuntimeException ignored) {
            // Failures are already reported by whoever waited on the steps.
        }
        head.closeCorners();
    }

    public void executeLayer(ChunkLayer layer, ExecutorService workerPool, Runnable onChunkDone) {
        // STRUCTURES builds the head when chained. Other layers either wait on the head or run
        // their own passes over the terrain box.
        if (layer == ChunkLayer.STRUCTURES) {
            // Shared surface levels only when fast noise fill is allowed.
            if (surfaceLevels == null && WorldgenCompat.fastNoiseFillAllowed()) {
                // Opened only once per grid, even if the layer runs again.
                surfaceLevels = SharedSurfaceLevels
                        .open(level.method_14178().method_41248());
            }

            if (pipelinedHead && parallelSteps && fusedTerrain
                    && generator instanceof net.minecraft.class_3754 noiseGen) {
                // Terrain and carver steps are queued at the same time and keep running while only
                // the structure steps are awaited here.
                head = startHead(workerPool, noiseGen);
                awaitHead(head.structures, onChunkDone);
                return;
            }

            // Structure Phase 1: Generate STRUCTURE_STARTS for all grid chunks
            List<CompletableFuture<?>> futures = new ArrayList<>(gridChunksX * gridChunksZ);
            // Starts run with radius 0 for every grid chunk, and the join below is a full barrier
            // before any references step.
            for (int gx = 0; gx < gridChunksX; gx++) {
                for (int gz = 0; gz < gridChunksZ; gz++) {
                    class_2839 chunk = chunks[gx][gz];
                    CompletableFuture<?> f = generateOnPool(class_2806.field_16423, workerPool, chunk, 0);
                    if (onChunkDone != null) f = f.thenRun(onChunkDone);
                    futures.add(f);
                }
            }
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
            futures.clear();

            // Structure Phase 2: Generate STRUCTURE_REFERENCES on the terrain box (using radius 8 for global dependencies)
            for (int cz = terrainMinZ(); cz <= terrainMaxZ(); cz++) {
                // References run over the terrain box with radius 8 each, after all starts are
                // done.
                for (int cx = terrainMinX(); cx <= terrainMaxX(); cx++) {
                    CompletableFuture<?> f = generateOnPool(class_2806.field_16422, workerPool, getChunk(cx, cz), STRUCTURE_REFERENCE_RANGE);
                    if (onChunkDone != null) f = f.thenRun(onChunkDone);
                    futures.add(f);
                }
            }
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();

            // Mark the rest of the grid as STRUCTURE_REFERENCES as well.
            for (int gx = 0; gx < gridChunksX; gx++) {
                for (int gz = 0; gz < gridChunksZ; gz++) {
                    if (!chunks[gx][gz].method_12009().method_12165(class_2806.field_16422)) {
                        chunks[gx][gz].method_12308(class_2806.field_16422);
                    }
                }
            }
        } else {
            // TERRAIN_PIPELINE and CARVERS run over the terrain box.
            int minX = terrainMinX(), maxX = terrainMaxX();
            // Bounds of the terrain box: the core plus one chunk on each side.
            int minZ = terrainMinZ(), maxZ = terrainMaxZ();

            // The head's terrain futures were queued during STRUCTURES, and the corners close even
            // when one of them fails.
            if (head != null && layer == ChunkLayer.TERRAIN_PIPELINE) {
                try {
                    awaitHead(head.terrain, onChunkDone);
                } finally {
                    head.closeCorners();
                }
                return;
            }
            // CARVERS waits only on the head's carver futures.
            if (head != null && layer == ChunkLayer.CARVERS) {
                awaitHead(head.carvers, onChunkDone);
                return;
            }

            if (layer == ChunkLayer.TERRAIN_PIPELINE) {
                // Sized for one future per terrain box chunk.
                List<CompletableFuture<?>> futures = new ArrayList<>((maxX - minX + 1) * (maxZ - minZ + 1));

                // Runs the same biomes, noise and surface sequence as the head, but with a full
                // barrier after the whole layer instead of per-chunk chaining into carvers.
                if (fusedTerrain && generator instanceof net.minecraft.class_3754 noiseGen) {
                    // Fuses BIOMES → NOISE → SURFACE per chunk on the worker pool.
                    NoiseBasedChunkGeneratorInvoker invoker = (NoiseBasedChunkGeneratorInvoker) noiseGen;
                    // Read once and shared by every step of this layer.
                    net.minecraft.class_7138 randomState = level.method_14178().method_41248();
                    class_5138 structureManager = level.method_27056();
                    class_5309 noiseSettings = noiseGen.method_41541().comp_349().comp_474();
                    // Closed in the finally after the layer's join.
                    SharedCorners.open(randomState);
                    // Local arrays span the box plus one chunk on each side: a 12-chunk box axis
                    // gives 14 entries, with the halo at indices 0 and 13.
                    int sizeX = maxX - minX + 3;
                    int sizeZ = maxZ - minZ + 3;
                    TerrainRegion[][] regions = new TerrainRegion[sizeX][sizeZ];

                    // BIOMES over T + 1-chunk halo
                    CompletableFuture<?>[][] biomesDone = new CompletableFuture[sizeX][sizeZ];
                    // Biomes cover the box and its one-chunk halo, so every noise step below finds
                    // the biomes of all nine neighbors.
                    for (int cz = minZ - 1; cz <= maxZ + 1; cz++) {
                        for (int cx = minX - 1; cx <= maxX + 1; cx++) {
                            int x = cx, z = cz;
                            class_2839 chunk = getChunk(x, z);
                            if (chunk == null) continue;
                            // The box origin maps to index 1, leaving index 0 for the halo.
                            int ix = x - minX + 1, iz = z - minZ + 1;
                            biomesDone[ix][iz] = CompletableFuture.runAsync(() -> {
                                try (TerrainGenerationContext ignored =
                                             TerrainGenerationContext.enter()) {
                                    long partStart = System.nanoTime();
                                    class_3233 region = new class_3233(level,
                                            getNeighborhoodCache(x, z, 1),
                                            class_9768.field_51900.method_60518(class_2806.field_12794),
                                            chunk);
                                    TerrainRegion terrain = new TerrainRegion(
                                            class_6748.method_39342(region),
                                            structureManager.method_29951(region));
                                    regions[ix][iz] = terrain;
                                    terrainSetupNanos.add(System.nanoTime() - partStart);
                                    partStart = System.nanoTime();
                                    invoker.callDoCreateBiomes(terrain.blender(), randomState,
                                            terrain.structureManager(), chunk);
                                    chunk.method_12308(class_2806.field_12794);
                                    biomeNanos.add(System.nanoTime() - partStart);
                                }
                            }, workerPool);
                        }
                    }

                    // NOISE + SURFACE only over the grid core T, once the 3x3 biomes
                    // around each chunk are done.
                    for (int cz = minZ; cz <= maxZ; cz++) {
                        // Noise and surface run only for box chunks; halo chunks keep biomes only.
                        for (int cx = minX; cx <= maxX; cx++) {
                            class_2839 chunk = getChunk(cx, cz);
                            if (chunk == null) continue;
                            final int ix = cx - minX + 1, iz = cz - minZ + 1;
                            List<CompletableFuture<?>> neighbors = new ArrayList<>(9);
                            // Neighbors with no biome step are left out, so the wait covers only
                            // steps that exist.
                            for (int dz = -1; dz <= 1; dz++)
                                for (int dx = -1; dx <= 1; dx++)
                                    if (biomesDone[ix + dx][iz + dz] != null)
                                        neighbors.add(biomesDone[ix + dx][iz + dz]);

                            // Runs on the pool after the nine biome steps. Surface is joined
                            // inside, so the future ends with surface done.
                            CompletableFuture<?> f = CompletableFuture.allOf(
                                            neighbors.toArray(new CompletableFuture[0]))
                                    .thenRunAsync(() -> {
                                        try (TerrainGenerationContext ignored =
                                                     TerrainGenerationContext.enter()) {
                                            TerrainRegion terrain = regions[ix][iz];
                                            // Cell counts of the noise settings clamped to the chunk's heights.
                                            class_5309 clamped =
                                                    noiseSettings.method_42368(chunk.method_39460());
                                            int minCellY = class_3532.method_48116(
                                                    clamped.comp_173(), clamped.method_39545());
                                            int cellCountY = class_3532.method_48116(
                                                    clamped.comp_174(), clamped.method_39545());
                                            long partStart = System.nanoTime();
                                            invoker.callDoFill(terrain.blender(),
                                                    terrain.structureManager(), randomState,
                                                    chunk, minCellY, cellCountY);
                                            chunk.method_12308(class_2806.field_12804);
                                            noiseNanos.add(System.nanoTime() - partStart);
                                            partStart = System.nanoTime();
                                            generate(class_2806.field_12796, chunk, 1).join();
                                            surfaceNanos.add(System.nanoTime() - partStart);
                                            terrainChunks.increment();
                                        }
                                    }, workerPool);
                            // onChunkDone fires once per box chunk, after its surface step.
                            futures.add(onChunkDone != null ? f.thenRun(onChunkDone) : f);
                        }
                    }
                } else {
                    // Fallback: use vanilla's chained generate() path (still parallelised).
                    // Biomes run over grid T + 1-chunk halo so each noise step
                    // has its 3×3 biome neighbours available.
                    int sizeX = maxX - minX + 3;
                    // Uses the same halo layout, but each stage runs through the generic step for
                    // its status.
                    int sizeZ = maxZ - minZ + 3;
                    CompletableFuture<?>[][] biomesDone = new CompletableFuture[sizeX][sizeZ];

                    for (int cz = minZ - 1; cz <= maxZ + 1; cz++) {
                        for (int cx = minX - 1; cx <= maxX + 1; cx++) {
                            class_2839 chunk = getChunk(cx, cz);
                            // Biomes run via status field_12794 with radius 1, on the pool when
                            // parallelSteps is set.
                            biomesDone[cx - minX + 1][cz - minZ + 1] = generateOnPool(class_2806.field_12794, workerPool, chunk, 1);
                        }
                    }

                    for (int cz = minZ; cz <= maxZ; cz++) {
                        for (int cx = minX; cx <= maxX; cx++) {
                            class_2839 chunk = getChunk(cx, cz);
                            int ix = cx - minX + 1, iz = cz - minZ + 1;
                            List<CompletableFuture<?>> neighbors = new ArrayList<>(9);
                            for (int dz = -1; dz <= 1; dz++)
                                for (int dx = -1; dx <= 1; dx++)
                                    neighbors.add(biomesDone[ix + dx][iz + dz]);

                            // Noise then surface, each composed so the next starts only when the
                            // previous future completes.
                            CompletableFuture<?> f = CompletableFuture.allOf(neighbors.toArray(new CompletableFuture[0]))
                                    .thenCompose(v -> generateOnPool(class_2806.field_12804, workerPool, chunk, 1))
                                    .thenCompose(v -> generateOnPool(class_2806.field_12796, workerPool, chunk, 1));
                            if (onChunkDone != null) f = f.thenRun(onChunkDone);
                            futures.add(f);
                        }
                    }
                }

                // The closing call runs even when a step fails.
                try {
                    CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
                } finally {
                    SharedCorners.close(
                            level.method_14178().method_41248());
                }
            } else if (layer == ChunkLayer.CARVERS) {
                List<CompletableFuture<?>> futures = new ArrayList<>((maxX - minX + 1) * (maxZ - minZ + 1));
                for (int cz = minZ; cz <= maxZ; cz++) {
                    for (int cx = minX; cx <= maxX; cx++) {
                        // Carvers run with radius 1 over the box, with no ordering between chunks.
                        CompletableFuture<?> f = generateOnPool(class_2806.field_12801, workerPool, getChunk(cx, cz), 1);
                        if (onChunkDone != null) f = f.thenRun(onChunkDone);
                        futures.add(f);
                    }
                }
                CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
            } else {
                // LIGHTING and FEATURES are handled by executePhased.
                throw new IllegalArgumentException(
                        "Layer " + layer + " must be executed with executePhased()");
            }
        }
    }

    /** Whether a position lies within the pregenerated core region. */
    private boolean isCore(int chunkX, int chunkZ) {
        // Requires both the core rectangle and the area filter; the rectangle is half-open on its
        // upper side.
        return chunkX >= coreMinChunkX && chunkX < coreMinChunkX + coreChunksX
                && chunkZ >= coreMinChunkZ && chunkZ < coreMinChunkZ + coreChunksZ
                && area.contains(chunkX, chunkZ);
    }

    public void adoptSaved(long packed, SeamWrites.Final saved) {
        // The position must lie inside the grid, since getChunk gives null elsewhere.
        class_2839 chunk = getChunk(class_1923.method_8325(packed),
                class_1923.method_8332(packed));
        // Take over the saved block states and heightmaps.
        class_2826[] sections = chunk.method_12006();
        // Each section gets a writable copy of the saved states and keeps the old section's
        // method_38294 value.
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new class_2826(SeamWrites.writableCopy(saved.states()[i]),
                    sections[i].method_38294());
        }
        // Collects the heightmap types that have no saved data, so they can be filled together
        // after the loop.
        java.util.EnumSet<class_2902.class_2903> missing =
                java.util.EnumSet.noneOf(class_2902.class_2903.class);
        for (class_2902.class_2903 type : class_2902.class_2903.values()) {
            long[] data = saved.heightmaps().get(type);
            if (data != null) {
                // Saved heightmap data is cloned, so the chunk never shares the array with saved.
                chunk.method_12037(type, data.clone());
            } else {
                // No saved heightmap of this type: rebuilt from the blocks below.
                chunk.method_12037(type, new class_2902(chunk, type).method_12598());
                // The missing types are recomputed together by method_16684 below.
                missing.add(type);
            }
        }
        if (!missing.isEmpty()) {
            class_2902.method_16684(chunk, missing);
        }

        // Each merged write updates the heightmaps that status field_12795 lists, at coordinates
        // local to the chunk: world x −3 gives 13 through & 15.
        for (SeamWrites.Write write : saved.merged()) {
            for (class_2902.class_2903 type : class_2806.field_12795.method_12160()) {
                chunk.method_12032(type).method_12597(
                        write.x() & 15, write.y(), write.z() & 15, write.after());
            }
        }

        // Marked with status field_12795, so status checks such as keepsLight treat the chunk as
        // past that stage.
        chunk.method_12308(class_2806.field_12795);
        // completeTerrain and prepareFeatureInputs skip adopted chunks when they generate late
        // terrain.
        adopted.add(packed);
    }

    boolean isCore(long packed) {
        return isCore(class_1923.method_8325(packed), class_1923.method_8332(packed));
    }

    boolean isAdopted(long packed) {
        return adopted.contains(packed);
    }

    /**
     * Continues one saved chunk: adopts its merged blocks, then takes its block
     * entities, entities, post-processing positions and scheduled ticks from the
     * stored tag.
     */
    public boolean continueSaved(long packed,
                                 class_2487 stored,
                                 SeamWrites.Final blocks) {
        // Blocks are adopted first, and the tagged content is then added to the same chunk.
        adoptSaved(packed, blocks);
        class_2839 chunk = getChunk(class_1923.method_8325(packed),
                class_1923.method_8332(packed));
        // Type 10 asks for a list of compounds; type 9 below asks for a list of lists.
        class_2499 blockEntities = stored.method_10554("block_entities", 10);
        for (int i = 0; i < blockEntities.size(); i++) {
            chunk.method_12042(blockEntities.method_10602(i));
        }
        class_2499 entities = stored.method_10554("entities", 10);
        for (int i = 0; i < entities.size(); i++) {
            chunk.method_12302(entities.method_10602(i));
        }
        // The outer index i is passed as the section index for each of its positions.
        class_2499 postProcessing = stored.method_10554("PostProcessing", 9);
        for (int i = 0; i < postProcessing.size(); i++) {
            class_2499 positions = postProcessing.method_10603(i);
            for (int j = 0; j < positions.size(); j++) {
                chunk.method_12029(positions.method_10609(j), i);
            }
        }
        class_2499 blockTicks = stored.method_10554("block_ticks", 10);
        for (int i = 0; i < blockTicks.size(); i++) {
            // Each tag is parsed with ids looked up in the registry, and a tick is added to the
            // chunk's list only when the parse yields one.
            class_6759.method_40559(blockTicks.method_10602(i),
                    id -> class_7923.field_41175.method_17966(class_2960.method_12829(id)))
                    .ifPresent(tick -> chunk.method_12013().method_39363(tick.method_39400(0L, 0L)));
        }
        class_2499 fluidTicks = stored.method_10554("fluid_ticks", 10);
        for (int i = 0; i < fluidTicks.size(); i++) {
            class_6759.method_40559(fluidTicks.method_10602(i),
                    id -> class_7923.field_41173.method_17966(class_2960.method_12829(id)))
                    .ifPresent(tick -> chunk.method_12014().method_39363(tick.method_39400(0L, 0L)));
        }
        // Always returns true.
        return true;
    }

    public long[] getTerrainPositions() {
        // Z outer and X inner, unlike the core positions, which run X outer.
        LongArrayList positions = new LongArrayList(
                (terrainMaxX() - terrainMinX() + 1) * (terrainMaxZ() - terrainMinZ() + 1));
        for (int cz = terrainMinZ(); cz <= terrainMaxZ(); cz++) {
            for (int cx = terrainMinX(); cx <= terrainMaxX(); cx++) {
                if (isTerrain(cx, cz)) {
                    positions.add(class_1923.method_8331(cx, cz));
                }
            }
        }
        return positions.toLongArray();
    }

    /**
     * Replaced whole and never changed in place; prepareFeatureInputs swaps in an enlarged copy.
     */
    private LongSet featureSkip = LongSets.EMPTY_SET;

    public void setFeatureSkip(LongSet chunks) {
        featureSkip = chunks;
    }

    public List<WorldChunkIO.EncodedChunk> encodePartGenerated(
            LongCollection positions,
            ExecutorService workerPool) {
        // Chunk tags are written in the version taken from class_4486.field_20443.
        class_4486 version = class_4486.field_20443;
        List<CompletableFuture<WorldChunkIO.EncodedChunk>> futures = new ArrayList<>(positions.size());
        for (long packed : positions) {
            class_2839 chunk = getChunk(class_1923.method_8325(packed),
                    class_1923.method_8332(packed));
            // Chunks are serialized as they are, with no status change and no extra heightmap or
            // entity handling, unlike encodeForSaving.
            futures.add(CompletableFuture.supplyAsync(() -> {
                class_2487 tag = class_2852.method_12410(level, chunk);
                FramedChunkBuffer framed = new FramedChunkBuffer(version.method_21882());
                try (DataOutputStream stream =
                             new DataOutputStream(version.method_21886(framed))) {
                    class_2507.method_10628(tag, stream);
                } catch (IOException e) {
                    // The unchecked wrapper names the chunk, and join below rethrows it wrapped
                    // again.
                    throw new UncheckedIOException(String.format(
                            "Failed to encode chunk [%d, %d]",
                            chunk.method_12004().field_9181,
                            chunk.method_12004().field_9180), e);
                }
                return new WorldChunkIO.EncodedChunk(chunk.method_12004(), framed.frame());
            }, workerPool));
        }
        // Joined in submission order, so results follow the iteration order of positions.
        List<WorldChunkIO.EncodedChunk> encoded = new ArrayList<>(futures.size());
        for (CompletableFuture<WorldChunkIO.EncodedChunk> future : futures) {
            encoded.add(future.join());
        }
        return encoded;
    }

    /** Encodes ring chunks together with the light kept for them and their heightmaps. */
    public List<WorldChunkIO.EncodedChunk> encodeRing(LongCollection positions, ExecutorService workerPool) {
        class_4486 version = class_4486.field_20443;
        // Read once, so every chunk of this call uses the same light map.
        Map<Long, GridLight.ChunkLight> reached = outsideLight;
        int bottom = lightEngine.method_31929();
        List<CompletableFuture<WorldChunkIO.EncodedChunk>> futures = new ArrayList<>(positions.size());
        for (long packed : positions) {
            class_2839 chunk = getChunk(class_1923.method_8325(packed),
                    class_1923.method_8332(packed));
            // A ring chunk without kept light passes null arrays to putLight.
            GridLight.ChunkLight light = reached.get(packed);
            futures.add(CompletableFuture.supplyAsync(() -> {
                // Status field_44633 is set on the worker before the tag is made.
                chunk.method_12308(class_2806.field_44633);
                class_2487 tag = class_2852.method_12410(level, chunk);
                SeamWrites.putLight(tag, light == null ? null : light.block(),
                        light == null ? null : light.sky(), bottom, false, false);
                class_2487 heightmaps = tag.method_10562("Heightmaps");
                // Only types whose method_20454 is false are written, replacing any same-named
                // entry the tag already had.
                for (Map.Entry<class_2902.class_2903, class_2902> entry : chunk.method_12011()) {
                    if (!entry.getKey().method_20454()) {
                        heightmaps.method_10566(entry.getKey().method_12605(),
                                new class_2501(entry.getValue().method_12598()));
                    }
                }
                tag.method_10566("Heightmaps", heightmaps);
                FramedChunkBuffer framed = new FramedChunkBuffer(version.method_21882());
                try (DataOutputStream stream = new DataOutputStream(version.method_21886(framed))) {
                    class_2507.method_10628(tag, stream);
                } catch (IOException e) {
                    throw new UncheckedIOException(String.format(
                            "Failed to encode chunk [%d, %d]",
                            chunk.method_12004().field_9181,
                            chunk.method_12004().field_9180), e);
                }
                return new WorldChunkIO.EncodedChunk(chunk.method_12004(), framed.frame());
            }, workerPool));
        }
        List<WorldChunkIO.EncodedChunk> encoded = new ArrayList<>(futures.size());
        for (CompletableFuture<WorldChunkIO.EncodedChunk> future : futures) {
            encoded.add(future.join());
        }
        return encoded;
    }

    /**
     * Copies the block states of the terrain chunks outside the core and ring,
     * and of the kept core chunks, so later writes into them can be found.
     */
    public void snapshotHalo(LongSet keptCore) {
        // A new map replaces any earlier snapshot.
        haloSnapshot = new HashMap<>();
        for (int cz = terrainMinZ(); cz <= terrainMaxZ(); cz++) {
            for (int cx = terrainMinX(); cx <= terrainMaxX(); cx++) {
                if (!isTerrain(cx, cz)) {
                    continue;
                }
                // Terrain chunks outside both the core and the ring are snapshotted, as are core
                // chunks listed in keptCore.
                if (!(isCore(cx, cz) || ring.contains(class_1923.method_8331(cx, cz)))
                        || keptCore.contains(class_1923.method_8331(cx, cz))) {
                    class_2839 chunk = getChunk(cx, cz);
                    if (chunk != null) {
                        class_2826[] sections = chunk.method_12006();
                        class_2841<class_2680>[] copy = new class_2841[sections.length];
                        for (int i = 0; i < sections.length; i++) {
                            // method_39957 copies each section's states, so later writes into the
                            // chunk leave the snapshot unchanged.
                            copy[i] = sections[i].method_12265().method_39957();
                        }
                        haloSnapshot.put(class_1923.method_8331(cx, cz), copy);
                    }
                }
            }
        }
    }

    /**
     * Read once at class load. When false, every section of a snapshotted chunk is compared block
     * by block.
     */
    private static final boolean HALO_SECTIONS_AT_ONCE =
            Boolean.parseBoolean(System.getProperty("fastpregen.haloSections", "true"));

    /** World coordinates written after the snapshot, per chunk. */
    public Map<Long, List<SeamWrites.Write>> collectHaloWrites(
            ExecutorService workerPool) {
        Map<Long, List<SeamWrites.Write>> writes =
                new ConcurrentHashMap<>();
        // Without a snapshot the result is empty.
        if (haloSnapshot == null) {
            return writes;
        }
        List<CompletableFuture<?>> futures = new ArrayList<>(haloSnapshot.size());
        for (Map.Entry<Long, class_2841<class_2680>[]> entry
                : haloSnapshot.entrySet()) {
            // One diff per chunk runs on the pool, and only chunks with changes enter the
            // concurrent map.
            futures.add(CompletableFuture.runAsync(() -> {
                List<SeamWrites.Write> changed = diffHalo(entry.getKey(), entry.getValue());
                if (!changed.isEmpty()) {
                    writes.put(entry.getKey(), changed);
                }
            }, workerPool));
        }
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
        // Dropped after use, so a second call returns an empty map.
        haloSnapshot = null;
        return writes;
    }

    /** Block-by-block diff of a chunk against its snapshot, skipping unchanged sections. */
    private List<SeamWrites.Write> diffHalo(long packed, class_2841<class_2680>[] before) {
        class_2839 chunk = getChunk(class_1923.method_8325(packed),
                class_1923.method_8332(packed));
        // Chunk coordinates times 16: chunk −2 starts at block −32.
        int minX = class_1923.method_8325(packed) << 4;
        int minZ = class_1923.method_8332(packed) << 4;
        class_2826[] sections = chunk.method_12006();
        List<SeamWrites.Write> writes = new ArrayList<>();
        class_2338.class_2339 pos = new class_2338.class_2339();
        for (int i = 0; i < sections.length; i++) {
            class_2841<class_2680> after = sections[i].method_12265();
            // A section whose contents compare equal to its snapshot is skipped whole.
            if (HALO_SECTIONS_AT_ONCE && BlockBits.sameContents(before[i], after)) {
                continue;
            }
            // baseY is method_31604 of the section index, times 16.
            int baseY = chunk.method_31604(i) << 4;
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        class_2680 now = after.method_12321(x, y, z);
                        class_2680 was = before[i].method_12321(x, y, z);
                        // States are compared by reference.
                        if (now != was) {
                            pos.method_10103(minX + x, baseY + y, minZ + z);
                            // For a new state with method_31709 true, the chunk's block entity tag
                            // at that position is recorded with the write.
                            class_2487 blockEntity = now.method_31709()
                                    ? chunk.method_20598(pos, level.method_30349()) : null;
                            writes.add(new SeamWrites.Write(minX + x, baseY + y, minZ + z,
                                    was, now, blockEntity));
                        }
                    }
                }
            }
        }
        return writes;
    }

    /**
     * The bounds are inclusive.
     */
    private int terrainMinX() { return coreMinChunkX - TERRAIN_HALO; }
    private int terrainMaxX() { return coreMinChunkX + coreChunksX - 1 + TERRAIN_HALO; }
    private int terrainMinZ() { return coreMinChunkZ - TERRAIN_HALO; }
    private int terrainMaxZ() { return coreMinChunkZ + coreChunksZ - 1 + TERRAIN_HALO; }

    public void executePhased(ChunkLayer layer, ExecutorService workerPool, Runnable onChunkDone) {
        // The core rectangle, with inclusive bounds.
        int minX = coreMinChunkX, maxX = coreMinChunkX + coreChunksX - 1;
        int minZ = coreMinChunkZ, maxZ = coreMinChunkZ + coreChunksZ - 1;

        // Lighting runs over the terrain box instead of the core.
        if (layer == ChunkLayer.LIGHTING) {
            executeLighting(workerPool, onChunkDone);
            return;
        }
        // Late terrain is made before any feature runs, so the 3 by 3 around every feature chunk
        // has its blocks.
        if (layer == ChunkLayer.FEATURES) {
            prepareFeatureInputs(workerPool);
        }

        // Features use spacing 3: chunks in the same phase are at least 3 apart, so their radius-1
        // neighborhoods never overlap. Other layers use spacing 2.
        int spacing = layer == ChunkLayer.FEATURES ? 3 : 2;
        IntBinaryOperator groups = featureGroups;
        // A feature grouping takes precedence. Otherwise, parallel features use neighbor ordering,
        // and the fallback runs the nine phases with a barrier after each.
        if (layer == ChunkLayer.FEATURES && groups != null) {
            executeFeaturesInGroups(groups, workerPool, onChunkDone);
        } else if (layer == ChunkLayer.FEATURES && parallelFeatures && featuresByNeighbors) {
            executeFeaturesByNeighbors(workerPool, onChunkDone);
        } else {
            // Phases run one after another, and each is joined before the next starts.
            for (int phase = 0; phase < spacing * spacing; phase++) {
                List<CompletableFuture<?>> phaseFutures = new ArrayList<>();
                for (int cz = minZ; cz <= maxZ; cz++) {
                    for (int cx = minX; cx <= maxX; cx++) {
                        if (phaseOf(cx, cz, spacing) != phase) {
                            continue;
                        }
                        class_2839 chunk = getChunk(cx, cz);
                        if (chunk == null) {
                            continue;
                        }
                        if (layer == ChunkLayer.FEATURES) {
                            // Skipped chunks and chunks that place no features are left as they are.
                            if (featureSkip.contains(class_1923.method_8331(cx, cz))
                                    || !placesFeatures(cx, cz)) {
                                continue;
                            }
                            // Runs on the pool only when parallelFeatures is set, and otherwise on
                            // the calling thread.
                            CompletableFuture<?> f = generateOnPool(class_2806.field_12795,
                                    workerPool, chunk, 1, parallelFeatures);
                            if (onChunkDone != null) f = f.thenRun(onChunkDone);
                            phaseFutures.add(f);
                        }
                    }
                }
                // A full barrier between phases.
                CompletableFuture.allOf(phaseFutures.toArray(new CompletableFuture[0])).join();
            }
        }
    }

    /** The chunks whose light the server holds, and those of them the grid lights anyway. */
    public void setLightOwnership(LongSet heldByServer, LongSet replaced) {
        // Both sets are stored as given; chunkForLighting and executeLighting read them.
        lightHeld = heldByServer;
        lightReplaced = replaced;
    }

    private boolean inTerrainBox(int chunkX, int chunkZ) {
        // Inclusive on every side.
        return chunkX >= terrainMinX() && chunkX <= terrainMaxX()
                && chunkZ >= terrainMinZ() && chunkZ <= terrainMaxZ();
    }

    /** Inside the terrain box and needed; every box chunk counts when no need was set. */
    private boolean isTerrain(int chunkX, int chunkZ) {
        if (!inTerrainBox(chunkX, chunkZ)) {
            return false;
        }
        // A null need means every box chunk is terrain.
        LongSet used = needed;
        return used == null || used.contains(class_1923.method_8331(chunkX, chunkZ));
    }

    private void executeLighting(ExecutorService workerPool, Runnable onChunkDone) {
        // lit gets the chunks to light. unlit gets the dark ones, which are still initialized and
        // read as neighbors.
        List<class_2839> lit = new ArrayList<>();
        List<class_2839> unlit = new ArrayList<>();
        for (int cz = terrainMinZ(); cz <= terrainMaxZ(); cz++) {
            for (int cx = terrainMinX(); cx <= terrainMaxX(); cx++) {
                if (!isTerrain(cx, cz)) {
                    continue;
                }
                long pos = class_1923.method_8331(cx, cz);
                // Held chunks are left to the server unless the grid replaces them.
                if (lightHeld.contains(pos) && !lightReplaced.contains(pos)) {
                    continue;
                }
                class_2839 chunk = getChunk(cx, cz);
                if (chunk != null) {
                    (dark(cx, cz) ? unlit : lit).add(chunk);
                }
            }
        }

        // Both flags are set before any light work, so chunkForLighting answers during it;
        // lighting is cleared in the finally.
        lightStarted = true;
        lighting = true;
        try {
        // The parallel path needs the server to hold no grid chunk, and both switches must allow
        // it.
        if (lightHeld.isEmpty() && GridLight.enabled
                && WorldgenCompat.parallelLightAllowed()) {
            lightInParallel(lit, unlit, workerPool, onChunkDone);
            return;
        }

        // Every chunk, lit or dark, first runs field_44633 with radius 0, and all of them are
        // awaited before any lighting.
        List<CompletableFuture<?>> initFutures = new ArrayList<>(lit.size() + unlit.size());
        for (class_2839 chunk : lit) {
            initFutures.add(generate(class_2806.field_44633, chunk, 0));
        }
        for (class_2839 chunk : unlit) {
            initFutures.add(generate(class_2806.field_44633, chunk, 0));
        }
        awaitLight(initFutures);

        // Checkerboarded in 2x2 phases so neighbors never light at the same time.
        for (int phase = 0; phase < 4; phase++) {
            // Only lit chunks run the lighting step, and phaseOf with spacing 2 keeps chunks of
            // the same phase two apart.
            List<CompletableFuture<?>> phaseFutures = new ArrayList<>();
            for (class_2839 chunk : lit) {
                class_1923 pos = chunk.method_12004();
                if (phaseOf(pos.field_9181, pos.field_9180, 2) != phase) {
                    continue;
                }
                // The lighting step runs with radius 1.
                CompletableFuture<?> f = generate(class_2806.field_12805, chunk, 1);
                // Only core chunks report progress.
                if (onChunkDone != null && isCore(pos.field_9181, pos.field_9180)) {
                    f = f.thenRun(onChunkDone);
                }
                phaseFutures.add(f);
            }
            awaitLight(phaseFutures);
        }

        // In dark mode, the engine's light for kept chunks is copied into outsideLight, which
        // encodeRing reads.
        if (outsideUnlit) {
            outsideLight = lightInServerEngine(lit, unlit);
        }
        } finally {
            lighting = false;
        }
    }

    /** Copies the light the server engine holds for the chunks whose light is kept. */
    private Map<Long, GridLight.ChunkLight> lightInServerEngine(
            List<class_2839> lit, List<class_2839> unlit) {
        Map<Long, GridLight.ChunkLight> reached = new HashMap<>();
        // bottom is the first section index and count the number of sections, both taken from the
        // light engine.
        int bottom = lightEngine.method_31929();
        int count = lightEngine.method_31928();
        for (List<class_2839> list : List.of(lit, unlit)) {
            for (class_2839 chunk : list) {
                // Only dark-mode chunks outside the area whose status has reached field_12795 are
                // copied.
                if (!keepsLight(chunk)) {
                    continue;
                }
                class_2804[] block = new class_2804[count];
                class_2804[] sky = new class_2804[count];
                for (int i = 0; i < count; i++) {
                    class_4076 section =
                            class_4076.method_18681(chunk.method_12004(), bottom + i);
                    class_2804 blockLayer = lightEngine.method_15562(class_1944.field_9282)
                            .method_15544(section);
                    class_2804 skyLayer = lightEngine.method_15562(class_1944.field_9284)
                            .method_15544(section);
                    // Each layer the engine has is copied, and missing layers stay null.
                    block[i] = blockLayer == null ? null : blockLayer.method_12144();
                    sky[i] = skyLayer == null ? null : skyLayer.method_12144();
                }
                // Keyed by the chunk's packed position.
                reached.put(chunk.method_12004().method_8324(),
                        new GridLight.ChunkLight(chunk, block, sky));
            }
        }
        return reached;
    }

    /** Computes the light on the worker pool, then hands each lit chunk's light to the engine. */
    private void lightInParallel(List<class_2839> lit, List<class_2839> unlit,
                                 ExecutorService workerPool, Runnable onChunkDone) {
        // Every chunk the light computation may read, keyed by packed position.
        Long2ObjectOpenHashMap<class_2839> byPos =
                new Long2ObjectOpenHashMap<>(lit.size() + unlit.size());
        // Packed positions of unlit chunks, passed to the computation as dark.
        LongOpenHashSet dark = new LongOpenHashSet(unlit.size());
        // Positions whose light the computation keeps for outsideLight.
        LongOpenHashSet reached = new LongOpenHashSet();
        for (class_2839 chunk : lit) {
            byPos.put(chunk.method_12004().method_8324(), chunk);
            if (keepsLight(chunk)) {
                reached.add(chunk.method_12004().method_8324());
            }
        }
        for (class_2839 chunk : unlit) {
            long pos = chunk.method_12004().method_8324();
            byPos.put(pos, chunk);
            dark.add(pos);
            if (keepsLight(chunk)) {
                reached.add(pos);
            }
        }
        // Ring neighbors not in the grid take part with their finished blocks.
        for (Map.Entry<Long, SeamWrites.Final> entry : lightRing.entrySet()) {
            // Ring entries already in the lists are not rebuilt.
            long pos = entry.getKey();
            if (byPos.containsKey(pos)) {
                continue;
            }
            // A fresh chunk takes the finished states directly for each section, and method_51522
            // runs before it joins the computation.
            class_2839 chunk = new class_2839(new class_1923(pos),
                    class_2843.field_12950, heights,
                    level.method_30349().method_30530(class_7924.field_41236), null);
            class_2826[] sections = chunk.method_12006();
            for (int i = 0; i < sections.length; i++) {
                sections[i] = new class_2826(entry.getValue().states()[i],
                        sections[i].method_38294());
            }
            chunk.method_51522();
            byPos.put(pos, chunk);
            if (lightRingDark.contains(pos)) {
                dark.add(pos);
            }
        }

        // Only the results for lit chunks go to the engine; dark and ring chunks take part as
        // neighbors.
        LongOpenHashSet own = new LongOpenHashSet(lit.size());
        for (class_2839 chunk : lit) {
            own.add(chunk.method_12004().method_8324());
        }

        // Widen the light box to the relit chunks outside the terrain box.
        {
            // The box starts as the terrain box and grows to cover every relightOutside position.
            int minX = terrainMinX(), minZ = terrainMinZ(), maxX = terrainMaxX(), maxZ = terrainMaxZ();
            for (long pos : relightOutside) {
                minX = Math.min(minX, class_1923.method_8325(pos));
                minZ = Math.min(minZ, class_1923.method_8332(pos));
                maxX = Math.max(maxX, class_1923.method_8325(pos));
                maxZ = Math.max(maxZ, class_1923.method_8332(pos));
            }
            // The result holds the light of the lit chunks and the kept light for the reached
            // positions.
            GridLight.Result result = GridLight.compute(level, byPos, dark, reached,
                    minX, minZ, maxX, maxZ, workerPool);
            outsideLight = result.reached();
            List<GridLight.ChunkLight> computed =
                    new ArrayList<>(result.lit().size());
                    // Keeps only the results for this grid's own lit chunks.
                    for (GridLight.ChunkLight light : result.lit()) {
                        if (own.contains(light.chunk().method_12004().method_8324())) {
                            computed.add(light);
                        }
                    }
            // Keep copies of the light of the chunks that get relit.
            if (!relight.isEmpty()) {
                // Only relight positions are copied. relit is replaced only when relight is
                // non-empty, so an empty relight keeps the earlier map.
                Map<Long, GridLight.ChunkLight> copies = new HashMap<>();
                for (GridLight.ChunkLight light : result.lit()) {
                    long pos = light.chunk().method_12004().method_8324();
                    if (relight.contains(pos)) {
                        copies.put(pos, copyOf(light));
                    }
                }
                this.relit = copies;
            }
            // bottom is the light engine's lowest section index, used to build each section
            // position.
            int bottom = lightEngine.method_31929();

            // Hand each chunk's light to the engine in one task when the engine
            // supports it; otherwise set its sections one by one.
            LitChunkTaker taker = GridLight.oneTaskPerChunk
                    && lightEngine instanceof LitChunkTaker one ? one : null;
            // One future per own chunk.
            List<CompletableFuture<?>> futures = new ArrayList<>(computed.size());
            for (GridLight.ChunkLight light : computed) {
                class_2839 chunk = light.chunk();
                class_1923 pos = chunk.method_12004();
                if (taker != null) {
                    // method_17032 is called with the engine before the taker gets the chunk's
                    // light.
                    chunk.method_17032(lightEngine);
                    CompletableFuture<?> taken = taker.pregen$takeLitChunk(
                            chunk, light.block(), light.sky());
                    // A null from the taker sends this chunk, and every later one, down the
                    // per-section path, since taker is cleared below.
                    if (taken != null) {
                        CompletableFuture<?> f = taken.thenRun(() ->
                                chunk.method_12308(class_2806.field_12805));
                        if (onChunkDone != null && isCore(pos.field_9181, pos.field_9180)) {
                            f = f.thenRun(onChunkDone);
                        }
                        futures.add(f);
                        continue;
                    }
                    // Cleared once, so the taker is not tried again in this run.
                    taker = null;
                }
                // The per-section path calls method_20601 for the position, then sets each
                // section's layers.
                lightEngine.method_20601(pos, true);
                for (int i = 0; i < light.sky().length; i++) {
                    class_4076 section = class_4076.method_18681(pos, bottom + i);
                    class_2804 block = light.block()[i];
                    // A block layer is set only when it is present and method_12146 is false; a
                    // present sky layer is always set.
                    if (block != null && !block.method_12146()) {
                        lightEngine.method_15558(class_1944.field_9282, section, block);
                    }
                    if (light.sky()[i] != null) {
                        lightEngine.method_15558(class_1944.field_9284, section, light.sky()[i]);
                    }
                }
                chunk.method_17032(lightEngine);
                // The chunk's status becomes field_12805 once both engine futures complete.
                CompletableFuture<?> f = CompletableFuture.allOf(
                        lightEngine.method_51285(chunk, true),
                        lightEngine.method_17310(chunk, true))
                        .thenRun(() -> chunk.method_12308(class_2806.field_12805));
                if (onChunkDone != null && isCore(pos.field_9181, pos.field_9180)) {
                    f = f.thenRun(onChunkDone);
                }
                futures.add(f);
            }
            // Waited on with the stall guard.
            awaitLight(futures);
        }
    }

    /**
     * Three minutes without a newly finished future ends the wait with an error.
     */
    private static final long LIGHT_STALL_NANOS = java.util.concurrent.TimeUnit.MINUTES.toNanos(3);

    /**
     * Waits for the light futures, failing once none of them has finished for
     * three minutes.
     */
    private static void awaitLight(List<CompletableFuture<?>> futures) {
        // One combined future, polled below instead of blocking without limit.
        CompletableFuture<Void> all = CompletableFuture
                .allOf(futures.toArray(new CompletableFuture[0]));
        // Starting at −1 makes the first timeout always record progress and restart the clock.
        long done = -1;
        long progressAt = System.nanoTime();
        for (;;) {
            try {
                // Polls every five seconds, and each timeout counts the finished futures.
                all.get(5, java.util.concurrent.TimeUnit.SECONDS);
                return;
            } catch (java.util.concurrent.TimeoutException timeout) {
                long doneNow = 0;
                for (CompletableFuture<?> future : futures) {
                    if (future.isDone()) {
                        doneNow += 1;
                    }
                }
                // Any change in the count restarts the clock. With 40 of 100 done at one poll and
                // 41 at the next, the clock resets; 40 at every poll for three minutes throws.
                if (doneNow != done) {
                    done = doneNow;
                    progressAt = System.nanoTime();
                } else if (System.nanoTime() - progressAt > LIGHT_STALL_NANOS) {
                    throw new IllegalStateException("Lighting stalled: no chunk's light "
                            + "finished for 3 minutes (" + done + " of " + futures.size()
                            + " done). The light engine may have failed; see the errors "
                            + "earlier in the log.");
                }
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while lighting", interrupted);
            } catch (java.util.concurrent.ExecutionException failure) {
                // The cause is rewrapped as unchecked, so callers see the step's own failure.
                throw new java.util.concurrent.CompletionException(failure.getCause());
            }
        }
    }

    /**
     * When set, features run one group at a time, each split into the nine
     * chunk-mod-3 phases. Negative group ids are skipped.
     */
    static volatile IntBinaryOperator featureGroups;

    private void executeFeaturesInGroups(IntBinaryOperator groups, ExecutorService workerPool, Runnable onChunkDone) {
        // A TreeSet orders ids ascending, so groups run in increasing id.
        TreeSet<Integer> ids = new TreeSet<>();
        long[] featurePositions = getFeaturePositions();
        for (long packed : featurePositions) {
            // Each feature position is mapped to its group once here, and the phases below map it
            // again.
            ids.add(groups.applyAsInt(class_1923.method_8325(packed), class_1923.method_8332(packed)));
        }
        // Positions with a negative id are not run by this method.
        for (int id : ids) {
            if (id < 0) {
                continue;
            }
            // Each group runs nine phases with a barrier after each, and the next group starts
            // only after the last phase.
            for (int phase = 0; phase < 9; phase++) {
                List<CompletableFuture<?>> futures = new ArrayList<>();
                for (long packed : featurePositions) {
                    int cx = class_1923.method_8325(packed);
                    int cz = class_1923.method_8332(packed);
                    // A position runs in its group's pass at its own phase, unless featureSkip
                    // holds it.
                    if (groups.applyAsInt(cx, cz) == id && phaseOf(cx, cz, 3) == phase
                            && !featureSkip.contains(packed)) {
                        CompletableFuture<?> f = generateOnPool(class_2806.field_12795, workerPool,
                                getChunk(cx, cz), 1, parallelFeatures);
                        futures.add(onChunkDone != null ? f.thenRun(onChunkDone) : f);
                    }
                }
                CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
            }
        }
    }

    /**
     * Phase of a chunk in a spacing x spacing checkerboard.
     */
    static int phaseOf(int chunkX, int chunkZ, int spacing) {
        // floorMod maps negatives into 0..spacing − 1, so the phase lies in 0..spacing² − 1: chunk
        // (−1, 4) with spacing 3 gives 2 + 3·1 = 5.
        return Math.floorMod(chunkX, spacing) + spacing * Math.floorMod(chunkZ, spacing);
    }

    /**
     * Whether a feature chunk may start as soon as the earlier-phase chunks
     * within two chunks of it are done, instead of waiting for whole phases.
     */
    static volatile boolean featuresByNeighbors = true;

    private void executeFeaturesByNeighbors(ExecutorService workerPool, Runnable onChunkDone) {
        // Nine phases as in the barrier scheduler, but each chunk waits only on its own
        // earlier-phase neighbors.
        int spacing = 3;
        long stageStart = System.nanoTime();
        // Per-chunk step time by core index, read later by featureStats.
        long[][] took = new long[coreChunksX][coreChunksZ];
        CompletableFuture<?>[][] done = new CompletableFuture[coreChunksX][coreChunksZ];
        List<CompletableFuture<?>> all = new ArrayList<>(coreChunksX * coreChunksZ);
        for (int phase = 0; phase < spacing * spacing; phase++) {
            for (int z = 0; z < coreChunksZ; z++) {
                for (int x = 0; x < coreChunksX; x++) {
                    int cx = coreMinChunkX + x, cz = coreMinChunkZ + z;
                    if (phaseOf(cx, cz, spacing) != phase) {
                        continue;
                    }
                    class_2839 chunk = getChunk(cx, cz);
                    if (chunk == null) {
                        continue;
                    }
                    if (featureSkip.contains(class_1923.method_8331(cx, cz))
                            || !placesFeatures(cx, cz)) {
                        // Skipped chunks get a finished future, so neighbors never wait on them.
                        done[x][z] = CompletableFuture.completedFuture(null);
                        continue;
                    }
                    // Phases are visited in order, so every earlier-phase neighbor already has a
                    // future. Chunks within two of each other have overlapping 3 by 3
                    // neighborhoods, so the 5 by 5 around the chunk is checked; neighbors outside
                    // the core arrays are not.
                    List<CompletableFuture<?>> before = new ArrayList<>(16);
                    for (int dz = -2; dz <= 2; dz++) {
                        for (int dx = -2; dx <= 2; dx++) {
                            int nx = x + dx, nz = z + dz;
                            if (nx >= 0 && nz >= 0 && nx < coreChunksX && nz < coreChunksZ
                                    && phaseOf(cx + dx, cz + dz, spacing) < phase
                                    && done[nx][nz] != null) {
                                before.add(done[nx][nz]);
                            }
                        }
                    }
                    int ix = x, iz = z;
                    // Starts on the pool once all listed neighbors finish, then flattens the
                    // step's own future.
                    CompletableFuture<?> f = CompletableFuture.allOf(
                                    before.toArray(new CompletableFuture[0]))
                            .thenApplyAsync(ignored -> {
                                long started = System.nanoTime();
                                try {
                                    return generate(class_2806.field_12795, chunk, 1);
                                } finally {
                                    // Measures the generate call on the worker, and is written in
                                    // finally so a throwing call still records its time.
                                    took[ix][iz] = System.nanoTime() - started;
                                }
                            }, workerPool)
                            .thenCompose(java.util.function.Function.identity());
                    done[x][z] = f;
                    all.add(onChunkDone != null ? f.thenRun(onChunkDone) : f);
                }
            }
        }
        // All chunks, including the finished futures of skipped ones, are joined before the stats
        // are built.
        CompletableFuture.allOf(all.toArray(new CompletableFuture[0])).join();
        // Only this scheduler updates the feature diagnostics.
        featureDiagnostics = featureStats(took, stageStart, spacing);
    }

    private volatile String featureDiagnostics = "";

    public String getFeatureDiagnostics() {
        return featureDiagnostics;
    }

    /** The neighbor-ordered stage's busy fraction, the longest chain of chunks
     * waiting on one another, and the slowest chunk. */
    private String featureStats(long[][] took, long stageStart, int spacing) {
        // wall is the number of seconds since the stage began.
        double wall = (System.nanoTime() - stageStart) / 1e9;
        long busy = 0;
        long slowest = 0;
        class_1923 slowestPos = null;
        long[][] finish = new long[coreChunksX][coreChunksZ];
        long longest = 0;
        for (int phase = 0; phase < spacing * spacing; phase++) {
            for (int z = 0; z < coreChunksZ; z++) {
                for (int x = 0; x < coreChunksX; x++) {
                    int cx = coreMinChunkX + x, cz = coreMinChunkZ + z;
                    if (phaseOf(cx, cz, spacing) != phase) {
                        continue;
                    }
                    long start = 0;
                    // Replays the same dependencies with measured times: a chunk starts when its
                    // latest earlier-phase neighbor within two chunks finishes.
                    for (int dz = -2; dz <= 2; dz++) {
                        for (int dx = -2; dx <= 2; dx++) {
                            int nx = x + dx, nz = z + dz;
                            if (nx >= 0 && nz >= 0 && nx < coreChunksX && nz < coreChunksZ
                                    && phaseOf(cx + dx, cz + dz, spacing) < phase) {
                                start = Math.max(start, finish[nx][nz]);
                            }
                        }
                    }
                    // finish is start plus the chunk's own time. The largest finish is the
                    // critical chain, the least wall time any worker count could reach under these
                    // dependencies.
                    finish[x][z] = start + took[x][z];
                    longest = Math.max(longest, finish[x][z]);
                    busy += took[x][z];
                    if (took[x][z] > slowest) {
                        slowest = took[x][z];
                        slowestPos = new class_1923(cx, cz);
                    }
                }
            }
        }
        // At least one thread, so the busy share never divides by zero workers.
        int threads = Math.max(1, workerThreads);
        // The busy share is total step time over wall time times threads: 40 s of work in 10 s on
        // 8 workers prints 50%.
        return String.format(Locale.ROOT,
                "features: busy %.0f%% of %d workers, neighbor-order minimum %.1fs, slowest chunk %.2fs %s",
                busy / 1e9 / (wall * threads) * 100, threads, longest / 1e9,
                slowest / 1e9, slowestPos);
    }

    /**
     * Defaults to the processor count; featureStats uses it.
     */
    private int workerThreads = Runtime.getRuntime().availableProcessors();

    public void setWorkerThreads(int threads) {
        workerThreads = threads;
    }

    /** Runs the spawn step on the core chunks not in {@code skip}, counting the entities added. */
    public void executeSpawn(ExecutorService workerPool, LongSet skip, Runnable onChunkDone) {
        // Core positions in getCorePositions order, minus those in skip.
        List<CompletableFuture<?>> futures = new ArrayList<>(getCoreTotalChunks());
        for (long packed : getCorePositions()) {
            if (skip.contains(packed)) {
                continue;
            }
            class_2839 chunk = getChunk(class_1923.method_8325(packed),
                    class_1923.method_8332(packed));
            // After the spawn step with radius 1, the full size of the chunk's method_12295 list
            // is added.
            CompletableFuture<?> f = generate(class_2806.field_12786, chunk, 1)
                    .thenRun(() -> spawnedEntities.add(chunk.method_12295().size()));
            if (onChunkDone != null) {
                f = f.thenRun(onChunkDone);
            }
            futures.add(f);
        }
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
    }

    public long getSpawnedEntities() {
        return spawnedEntities.sum();
    }

    /**
     * The blender and structure manager built for one chunk's 3 by 3 region in its biome step and
     * reused by its noise fill.
     */
    private record TerrainRegion(class_6748 blender, class_5138 structureManager) {}

    /**
     * Encodes the core chunks not in {@code skip} on the worker pool, with their
     * heightmaps and entities.
     */
    public List<WorldChunkIO.EncodedChunk> encodeForSaving(ExecutorService workerPool, LongSet skip, Runnable onChunkDone) {
        // Written in the version taken from class_4486.field_20443.
        class_4486 version = class_4486.field_20443;
        List<CompletableFuture<WorldChunkIO.EncodedChunk>> futures = new ArrayList<>(getCoreTotalChunks());
        for (long packed : getCorePositions()) {
            if (skip.contains(packed)) {
                continue;
            }
            class_2839 chunk = getChunk(class_1923.method_8325(packed),
                    class_1923.method_8332(packed));
            // Status field_12803 is set on the calling thread before the task is submitted.
            chunk.method_12308(class_2806.field_12803);
            futures.add(CompletableFuture.supplyAsync(() -> {
                long started = System.nanoTime();
                // Dummy block entities are resolved before the tag is made, so the tag carries the
                // real ones.
                promoteDummyBlockEntities(chunk);
                class_2487 tag = class_2852.method_12410(level, chunk);
                // Heightmaps whose type's method_20454 is false are added to the tag's own
                // Heightmaps compound, which is then written back.
                class_2487 heightmaps = tag.method_10562(
                        "Heightmaps");
                for (Map.Entry<class_2902.class_2903, class_2902> entry
                        : chunk.method_12011()) {
                    if (!entry.getKey().method_20454()) {
                        heightmaps.method_10566(entry.getKey().method_12605(),
                                new class_2501(entry.getValue().method_12598()));
                    }
                }
                tag.method_10566("Heightmaps", heightmaps);
                // The entities list is written only when the chunk has any entities.
                if (!chunk.method_12295().isEmpty()) {
                    class_2499 entities = new class_2499();
                    entities.addAll(chunk.method_12295());
                    tag.method_10566("entities", entities);
                }
                FramedChunkBuffer framed = new FramedChunkBuffer(version.method_21882());
                try (DataOutputStream stream = new DataOutputStream(version.method_21886(framed))) {
                    class_2507.method_10628(tag, stream);
                } catch (IOException e) {
                    throw new UncheckedIOException(String.format(
                        "Failed to encode chunk [%d, %d]",
                        chunk.method_12004().field_9181,
                        chunk.method_12004().field_9180), e);
                }
                encodeNanos.add(System.nanoTime() - started);
                encodedChunks.increment();
                // onChunkDone runs on the worker inside the task, and only after a successful
                // encode.
                if (onChunkDone != null) {
                    onChunkDone.run();
                }
                return new WorldChunkIO.EncodedChunk(chunk.method_12004(), framed.frame());
            }, workerPool));
        }
        // Joined in submission order; join rethrows the first failure it meets.
        List<WorldChunkIO.EncodedChunk> encoded = new ArrayList<>(futures.size());
        for (CompletableFuture<WorldChunkIO.EncodedChunk> future : futures) {
            encoded.add(future.join());
        }
        return encoded;
    }

    /**
     * Replaces pending {@code DUMMY} block entities with real ones where the
     * block has one, and drops them where it does not.
     *
     * @return the number of dummy block entities replaced by
     *     a real one.
     */
    static int promoteDummyBlockEntities(class_2839 chunk) {
        int promoted = 0;
        // Iterates a copy of the pending entries, so the map can change during the loop.
        for (var pending : List.copyOf(chunk.method_12316().entrySet())) {
            // Only pending entries whose id is DUMMY are handled.
            if (!"DUMMY".equals(pending.getValue().method_10558("id"))) {
                continue;
            }
            class_2338 pos = pending.getKey();
            // A block entity already present is left alone.
            if (chunk.method_8321(pos) != null) {
                continue;
            }
            class_2680 state = chunk.method_8320(pos);
            // A real block entity is made only when the state has one and its block is a
            // class_2343.
            class_2586 blockEntity =
                    state.method_31709() && state.method_26204() instanceof class_2343 block
                            ? block.method_10123(pos, state)
                            : null;
            // A made block entity is set on the chunk and counted; with none, the pending position
            // is dropped.
            if (blockEntity != null) {
                chunk.method_12007(blockEntity);
                promoted++;
            } else {
                chunk.method_12041(pos); // the block no longer takes one
            }
        }
        return promoted;
    }

    public String getEncodeDiagnostics() {
        long count = encodedChunks.sum();
        if (count == 0) {
            return "Saving: no new chunks to encode.";
        }
        // For example, 2·10^9 ns over 400 chunks prints 5.00ms.
        return String.format(Locale.ROOT, "Saving worker time/chunk: serialize+deflate=%.2fms",
                encodeNanos.sum() / (count * 1.0e6));
    }

    /**
     * Releases the light engine's data for grid chunks the server does not
     * track, on the server thread.
     */
    private CompletableFuture<Void> releaseLightData() {
        // Every grid position, padding included.
        long[] positions = new long[gridChunksX * gridChunksZ];
        int index = 0;
        for (int gx = 0; gx < gridChunksX; gx++) {
            for (int gz = 0; gz < gridChunksZ; gz++) {
                positions[index++] = class_1923.method_8331(
                        gridMinChunkX + gx, gridMinChunkZ + gz);
            }
        }
        class_3218 target = level;
        class_3227 engine = lightEngine;
        ThreadedLevelLightEngineInvoker invoker =
                (ThreadedLevelLightEngineInvoker) engine;
        CompletableFuture<Void> released = new CompletableFuture<>();
        // The work runs later on the server's executor, and the returned future reports when it
        // ends.
        target.method_8503().execute(() -> {
            try {
                ChunkMapAccessor chunkMap = (ChunkMapAccessor)
                        target.method_14178().field_17254;
                for (long packed : positions) {
                    // Only positions the chunk map has neither as visible nor as updating get
                    // their status updated in the engine.
                    if (chunkMap.pregen$getVisibleChunk(packed) == null
                            && chunkMap.pregen$getUpdatingChunk(packed) == null) {
                        invoker.callUpdateChunkStatus(new class_1923(
                                class_1923.method_8325(packed),
                                class_1923.method_8332(packed)));
                    }
                }
                // Completes once the queued light work has run.
                engine.method_53694(gridMinChunkX, gridMinChunkZ)
                        .whenComplete((success, failure) -> released.complete(null));
                // method_17303 is called right after the queueing, on the same thread.
                engine.method_17303();
            } catch (Throwable failure) {
                // A failure completes the future exceptionally and is rethrown to the executor.
                released.completeExceptionally(failure);
                throw failure;
            }
        });
        return released;
    }

    public CompletableFuture<Void> dispose() {
        // Head steps are stopped first, so none of them touch chunks while the arrays are dropped.
        cancelHead();
        head = null;
        // Removed so the static lookups stop finding this grid.
        activeGrids.remove(this);
        SharedSurfaceLevels.close(surfaceLevels);
        surfaceLevels = null;
        // Cleared only when this grid is still the current one.
        if (currentGrid == this) {
            currentGrid = null;
        }
        CompletableFuture<Void> lightReleased = CompletableFuture.completedFuture(null);
        // Light data is released only when lighting started and the grid was not already disposed.
        if (chunks != null && lightStarted) {
            lightReleased = releaseLightData();
        }
        // Fallback chunks and holders are dropped along with the grid arrays.
        fallbackChunks.clear();
        fallbackHolders.clear();
        holders = null;
        if (chunks != null) {
            for (int gx = 0; gx < gridChunksX; gx++) {
                for (int gz = 0; gz < gridChunksZ; gz++) {
                    chunks[gx][gz] = null;
                }
            }
            // With chunks null, getChunk returns null and ownsRegionCache is false for any cache.
            chunks = null;
        }
        return lightReleased;
    }
}
