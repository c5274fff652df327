/*
 * Carries out one run over the tiles of a ChunkBatchPlan. The run is built by area and the
 * setters, and start then calls setUp, runTiles and finish in order on the calling thread. Each
 * tile goes through prepare, which sorts its chunks and builds an InMemoryChunkGrid up to carvers,
 * and then complete, which places features, lights, spawns, encodes, writes region files and
 * records the done chunks. SeamWrites carries the block writes of features across tile borders: it
 * queues them for later tiles, merges them back into saved chunks, or applies them to chunks the
 * server holds. Status fields are volatile or atomic for readers on other threads. cancel,
 * stopForServer and detach only set flags, which checkpoint and join turn into StopRun.
 */
package com.example.pregen;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.class_1923;
import net.minecraft.class_2487;
import net.minecraft.class_2806;
import net.minecraft.class_2839;
import net.minecraft.class_3218;

/**
 * Runs one pre-generation run: the plan's tiles one after another, each generated in an
 * in-memory grid and written into the level's region files. The next tile's head (structures,
 * terrain, carvers) may run while the current tile is finished.
 */
public final class DynamicBatchPreGen {

    /** How long a batch waits for the server to release its light data when asked to. */
    private static final long RELEASE_WAIT_SECONDS = 60;

    private final class_3218 level;
    private final int sizeBlocks;
    private final ChunkBatchPlan.Shape shape;
    private final int threads;
    private final int centerX;
    private final int centerZ;
    private final Consumer<String> messages;
    /**
     * The single source of area and ring membership for every tile; tiles and totalChunks are
     * copied from it once.
     */
    private final ChunkBatchPlan plan;
    private final List<ChunkBatchPlan.Tile> tiles;
    private final int totalChunks;

    // Settings, set before start().
    private PreGenConfig.TerrainPipeline terrainPipeline;
    private boolean parallelSteps = true;
    private boolean alwaysParallelFeatures;
    private boolean releaseMemoryEachBatch;
    /**
     * Makes stored or held chunks count as kept and, at full depth, saves through writeNew instead
     * of write.
     */
    private boolean skipExistingChunks;
    private boolean regenerateRecorded;
    /**
     * When false, no ahead thread is made and every head is prepared on the coordinator thread.
     */
    private boolean overlapBatches = true;
    private PreGenConfig.Depth depth = PreGenConfig.Depth.FULL;
    private boolean profiling;

    // Status, read from any thread.
    private volatile boolean running = true;
    private volatile boolean completed;
    private volatile boolean failed;
    private volatile boolean cancelled;
    private volatile boolean serverStopping;
    private volatile boolean detached;
    /**
     * Set at construction and set again when start begins, so the elapsed time counts from the
     * actual start.
     */
    private volatile long startNanos = System.nanoTime();
    private volatile long endNanos;
    /**
     * One-based; 0 until the first tile begins, which the current-position getters check before
     * indexing tiles.
     */
    private volatile int currentBatch;
    /**
     * Replaced as a whole by stage, so a reader always sees a name, total and counter that belong
     * together.
     */
    private volatile Stage stage = new Stage("Starting", 0, new AtomicInteger());
    private final AtomicInteger completedBatches = new AtomicInteger();
    private final AtomicInteger generatedChunks = new AtomicInteger();
    private final AtomicInteger resumedChunks = new AtomicInteger();
    private final AtomicInteger keptChunks = new AtomicInteger();
    /**
     * Counted down only once, in finish; awaitEnd waits on it.
     */
    private final CountDownLatch ended = new CountDownLatch(1);

    // Set up by start() on the coordinator thread.
    private volatile PreGenSaveFile record;
    private WorldChunkIO io;
    /**
     * Shared by every tile of the run. prepare also reaches it from the ahead thread while
     * complete runs on the coordinator.
     */
    private final SeamWrites seams = new SeamWrites();
    /** Chunks outside the area this run saved part-generated with the writes of its features. */
    private final LongOpenHashSet savedBorder = new LongOpenHashSet();
    /**
     * fused and parallelFeatures are fixed by setUp and then passed to every grid.
     */
    private boolean fused;
    private boolean parallelFeatures;

    /** Thrown to leave the run early without failing it (server stop, detach). */
    private static final class StopRun extends RuntimeException {
        StopRun() {
            super(null, null, false, false);
        }
    }

    /** A stage of the current tile; its chunks are counted apart from any stage before it. */
    private record Stage(String name, int total, AtomicInteger done) {
    }

    /** One tile on its way through the pipeline. */
    private static final class Batch {
        /** Area chunks of the tile that this batch generates. */
        final LongOpenHashSet generate = new LongOpenHashSet();
        /** Area chunks of the tile left as they are: recorded as done, or existing and kept. */
        final LongOpenHashSet finished = new LongOpenHashSet();
        /** Generated chunks saved early by an earlier tile or run: continued, their features kept. */
        final LongOpenHashSet continued = new LongOpenHashSet();
        /** Chunks next to the area, outside it, that get their features here and are saved early. */
        final LongOpenHashSet ring = new LongOpenHashSet();
        /** Chunks outside the area lit in dark mode: the adopted finished ones; the ring stays unlit. */
        final LongOpenHashSet litOutside = new LongOpenHashSet();
        /** Core chunks whose features are not placed: finished and continued ones. */
        final LongOpenHashSet keepFeatures = new LongOpenHashSet();
        /**
         * Added to the run's counters by count once the tile is complete.
         */
        int resumed;
        int kept;
        LongSet held = LongSets.EMPTY_SET;
        /**
         * Held chunks this tile generates again. It is filled only at full depth, and the server's
         * copies of these chunks take the new contents.
         */
        LongSet replaced = LongSets.EMPTY_SET;
        WorldChunkIO.StoredChunks stored = WorldChunkIO.StoredChunks.NONE;
        /**
         * Null when the tile has nothing to generate, after a failed head, and after dispose.
         * complete takes a null grid to mean there is nothing to generate.
         */
        InMemoryChunkGrid grid;
    }

    private DynamicBatchPreGen(class_3218 level, int sizeBlocks, ChunkBatchPlan.Shape shape,
            int batchBlocks, int threads, int centerX, int centerZ, Consumer<String> messages) {
        this.level = level;
        this.sizeBlocks = sizeBlocks;
        this.shape = shape;
        // At least one worker thread, even when 0 or a negative count is given.
        this.threads = Math.max(1, threads);
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.messages = messages;
        plan = new ChunkBatchPlan(sizeBlocks, shape, centerX, centerZ, batchBlocks);
        tiles = List.copyOf(plan.tiles());
        totalChunks = plan.totalChunks();
    }

    /**
     * A run over {@code sizeBlocks} (the full width) around the center, cut into tiles of
     * {@code batchBlocks}; {@code messages} receives the start and end lines.
     */
    static DynamicBatchPreGen area(class_3218 level, int sizeBlocks, ChunkBatchPlan.Shape shape,
            int batchBlocks, int threads, int centerX, int centerZ, Consumer<String> messages) {
        return new DynamicBatchPreGen(level, sizeBlocks, shape, batchBlocks, threads, centerX, centerZ,
                messages);
    }

    void setTerrainPipeline(PreGenConfig.TerrainPipeline pipeline) {
        terrainPipeline = pipeline;
    }

    void setParallelSteps(boolean parallel) {
        parallelSteps = parallel;
    }

    void setAlwaysParallelFeatures(boolean always) {
        alwaysParallelFeatures = always;
    }

    void setReleaseMemoryEachBatch(boolean release) {
        releaseMemoryEachBatch = release;
    }

    void setSkipExistingChunks(boolean skip) {
        skipExistingChunks = skip;
    }

    void setRegenerateRecorded(boolean regenerate) {
        regenerateRecorded = regenerate;
    }

    void setOverlapBatches(boolean overlap) {
        overlapBatches = overlap;
    }

    void setDepth(PreGenConfig.Depth depth) {
        this.depth = depth;
    }

    void enableProfiling() {
        profiling = true;
    }

    /** Runs the whole run on the calling thread. */
    public void start() {
        // Measured again here, because the constructor may run long before the run starts.
        startNanos = System.nanoTime();
        ExecutorService pool = null;
        ExecutorService ahead = null;
        try {
            setUp();
            // Workers are made as InMemoryChunkGrid.WorkerThread daemons, so they never hold the
            // JVM open.
            pool = Executors.newFixedThreadPool(threads, threadFactory("PreGen-Gen", true));
            // The next tile's head runs on its own thread while this one finishes.
            ahead = overlapBatches ? Executors.newSingleThreadExecutor(threadFactory("PreGen-Next", false)) : null;
            // Only a run that went through every tile counts as completed; a cancelled run leaves
            // this false.
            completed = runTiles(pool, ahead);
        } catch (StopRun stop) {
            // A server stop or a detach: the run is left to be continued.
        } catch (Throwable failure) {
            failed = true;
            PreGenMod.LOGGER.error("[PreGen] The run in {} failed at tile {} ({}); /pregen resume continues it",
                    getWorldName(), currentBatch, stage.name(), failure);
        } finally {
            if (pool != null) {
                // Not shutdownNow: a head let go of at a server stop still runs its queued steps, so
                // its thread ends and its grid is disposed.
                pool.shutdown();
            }
            if (ahead != null) {
                // shutdownNow interrupts a head that is still running for a tile the run no longer
                // reaches.
                ahead.shutdownNow();
            }
            // Always reached, even when setUp fails before record is set; finish checks for that.
            finish();
        }
    }

    private void setUp() throws IOException {
        // The file is loaded and saved before the first tile. setLastStopped takes cancelled as it
        // stands, so a cancel that arrives before start is recorded.
        PreGenSaveFile rec = PreGenSaveFile.load(level);
        // Recorded chunks are only generated again at full depth; partial depth keeps what exists.
        if (regenerateRecorded && depth == PreGenConfig.Depth.FULL) {
            rec.forget(plan);
        }
        rec.setLastRun(sizeBlocks, centerX, centerZ, shape, false);
        rec.setLastStopped(cancelled);
        rec.save();
        record = rec;
        io = WorldChunkIO.forLevel(level);
        WorldgenCompat.TerrainChoice choice =
                WorldgenCompat.chooseTerrainPath(level.method_14178().method_12129(), terrainPipeline);
        fused = choice.fused();
        List<String> placing = WorldgenCompat.featurePlacementMixins();
        // Features run in parallel when no placement-changing mixins are found, or when the
        // setting forces it.
        parallelFeatures = alwaysParallelFeatures || placing.isEmpty();
        PreGenMod.LOGGER.info("[PreGen] {} tiles, {} chunks | Terrain: {} ({}) | Features: {}",
                tiles.size(), totalChunks, fused ? "fused" : "Minecraft's steps", choice.reason(),
                parallelFeatures ? "in parallel" : "one at a time, placement changed by " + placing);
        // Fired only once record and io are ready, so a listener reading the status sees the run
        // fully set up.
        PregenApiImpl.fireStart(this);
    }

    /** Returns true when every tile was done, false when the run was cancelled. */
    private boolean runTiles(ExecutorService pool, ExecutorService aheadThread) throws IOException {
        CompletableFuture<Batch> ahead = null;
        try {
            for (int i = 0; i < tiles.size(); i++) {
                // Checked only between tiles, so a cancel always lets the current tile finish and
                // be recorded.
                if (cancelled) {
                    return false;
                }
                checkpoint();
                currentBatch = i + 1;
                // A head prepared ahead ran with report false, so its structure, terrain and
                // carver stages were never shown.
                Batch batch = ahead != null ? join(ahead) : prepare(i, pool, true);
                ahead = null;
                // The next head starts once this tile's terrain is done, since the shared corner
                // tables are held per random state from one head's start to its terrain's end.
                if (batch.grid != null && aheadThread != null && i + 1 < tiles.size()) {
                    int next = i + 1;
                    ahead = CompletableFuture.supplyAsync(() -> prepare(next, pool, false), aheadThread);
                }
                complete(batch, pool);
            }
            return true;
        } finally {
            if (ahead != null) {
                // A head started for a tile the run no longer reaches is let go of.
                ahead.thenAccept(batch -> {
                    // The head may still be running; its grid is disposed whenever it finishes.
                    if (batch.grid != null) {
                        batch.grid.dispose();
                    }
                });
                if (!serverStopping) {
                    // The wait is skipped at a server stop so shutdown is not held up. handle
                    // swallows a failure of the abandoned head.
                    ahead.handle((batch, failure) -> null).join();
                }
            }
        }
    }

    /**
     * Sorts the tile's area chunks into generated and finished ones and, when any is generated,
     * builds the grid and runs its head: structures, terrain and carvers.
     */
    private Batch prepare(int index, ExecutorService pool, boolean report) {
        ChunkBatchPlan.Tile tile = tiles.get(index);
        Batch batch = new Batch();
        // floorDiv keeps negative corners right: -80 gives -5 and -72 gives -5, where plain
        // division would give -4 for -72.
        int minX = Math.floorDiv(tile.minBlockX(), 16);
        int minZ = Math.floorDiv(tile.minBlockZ(), 16);
        LongArrayList inArea = new LongArrayList();
        LongArrayList besideArea = new LongArrayList();
        LongArrayList box = new LongArrayList();
        LongOpenHashSet regions = new LongOpenHashSet();
        // The terrain box: the core and one chunk around it.
        for (int x = minX - 1; x <= minX + tile.coreX(); x++) {
            for (int z = minZ - 1; z <= minZ + tile.coreZ(); z++) {
                long pos = class_1923.method_8331(x, z);
                box.add(pos);
                regions.add(class_1923.method_8331(x >> 5, z >> 5));
                // Core chunks outside the area but inside the plan's ring go to besideArea; this
                // only happens in the outer tiles.
                if (x >= minX && x < minX + tile.coreX() && z >= minZ && z < minZ + tile.coreZ()) {
                    if (plan.generates(x, z)) {
                        inArea.add(pos);
                    } else if (plan.containsChunk(x, z)) {
                        besideArea.add(pos);
                    }
                }
            }
        }
        // A tile with no area chunk is returned empty, and complete then only counts it as a
        // finished batch.
        if (inArea.isEmpty()) {
            return batch;
        }
        if (report) {
            stage("Checking existing chunks", 0);
        }
        LongSet done = record.doneAmong(inArea.toLongArray());
        // Partial depth always keeps existing chunks; it never makes a chunk less generated.
        boolean keepExisting = skipExistingChunks || depth != PreGenConfig.Depth.FULL;
        batch.stored = join(io.findStoredInRegions(regions, completeFrom()));
        batch.held = join(WorldChunkIO.findHeldByServer(level, box));
        // A full run counts only held full chunks as existing; the held proto chunks it replaces.
        LongSet heldKept = depth == PreGenConfig.Depth.FULL
                ? join(WorldChunkIO.findHeldFullByServer(level, box)) : batch.held;
        // The order decides the count. A chunk recorded as done is resumed even when it is also
        // stored. A stored full or held chunk is kept only when existing chunks are kept. Anything
        // else is generated.
        for (long pos : inArea) {
            if (done.contains(pos)) {
                batch.finished.add(pos);
                batch.resumed++;
            } else if (keepExisting && (WorldChunkIO.isStored(batch.stored.full(), pos)
                    || heldKept.contains(pos))) {
                batch.finished.add(pos);
                batch.kept++;
            } else {
                batch.generate.add(pos);
                // A chunk saved early has its features placed: it is continued, not generated again.
                if (depth == PreGenConfig.Depth.FULL && !WorldChunkIO.isStored(batch.stored.full(), pos)
                        && WorldChunkIO.isStored(batch.stored.featured(), pos)
                        && record.savedEarly(class_1923.method_8325(pos), class_1923.method_8332(pos))) {
                    batch.continued.add(pos);
                }
            }
        }
        if (depth == PreGenConfig.Depth.FULL) {
            // The ring keeps the area's edge chunks from taking features after they are saved full.
            // Ring chunks already featured or held by the server are only neighbours here.
            for (long pos : besideArea) {
                if (!batch.held.contains(pos) && !WorldChunkIO.isStored(batch.stored.featured(), pos)) {
                    batch.ring.add(pos);
                }
            }
        }
        // Finished and continued chunks already carry their features, so the grid must not place
        // features in them again.
        batch.keepFeatures.addAll(batch.finished);
        batch.keepFeatures.addAll(batch.continued);
        if (depth != PreGenConfig.Depth.TERRAIN) {
            // Finished chunks are not generated; writes into them, and those queued before, go back to the saved chunk.
            // Marked mergeable first, so a tile routing its writes meanwhile never finds one handled
            // but not mergeable, and drops its writes.
            for (long pos : batch.finished) {
                joinExisting(pos);
                seams.markHandled(pos, false);
            }
        }
        // When every area chunk is finished there is no grid; complete then only merges the queued
        // writes back and records the chunks.
        if (batch.generate.isEmpty()) {
            return batch;
        }
        if (depth == PreGenConfig.Depth.FULL) {
            LongOpenHashSet replaced = new LongOpenHashSet(batch.held);
            replaced.retainAll(batch.generate);
            batch.replaced = replaced;
        }
        // Built only when something is generated. From here on, a failure must dispose it, which
        // the catch below does.
        InMemoryChunkGrid grid = new InMemoryChunkGrid(level, tile.minBlockX(), tile.minBlockZ(),
                tile.coreX(), tile.coreZ(), fused, parallelSteps);
        batch.grid = grid;
        try {
            grid.setArea(plan::generates);
            grid.setRing(batch.ring);
            if (depth == PreGenConfig.Depth.FULL) {
                grid.setOutsideUnlit(batch.litOutside);
            }
            grid.setFeatureSkip(batch.keepFeatures);
            grid.setWorkerThreads(threads);
            grid.setParallelFeatures(parallelFeatures);
            grid.setLightOwnership(batch.held, batch.replaced);
            WorldChunkIO.StoredChunks stored = batch.stored;
            // Before the head starts: chunks with finished or featured blocks at hand are expected
            // from there.
            LongOpenHashSet worked = new LongOpenHashSet(batch.generate);
            worked.removeAll(batch.continued);
            worked.addAll(batch.ring);
            grid.setTerrainNeed(worked, batch.continued,
                    pos -> seams.finalOf(pos) != null || WorldChunkIO.isStored(stored.featured(), pos), true);
            InMemoryChunkGrid.setCurrentGrid(grid);
            // Stage callbacks are null for a head running ahead, so only the coordinator's tile
            // moves the visible progress.
            grid.executeLayer(ChunkLayer.STRUCTURES, pool,
                    report ? stage("Structures", grid.getStructureStageChunks()) : null);
            grid.executeLayer(ChunkLayer.TERRAIN_PIPELINE, pool,
                    report ? stage("Terrain", grid.getTerrainStageChunks()) : null);
            grid.executeLayer(ChunkLayer.CARVERS, pool,
                    report ? stage("Carvers", grid.getCarverStageChunks()) : null);
        } catch (RuntimeException | Error failure) {
            // Disposed and cleared before the rethrow, so a failed head leaves no grid behind for
            // the finally in runTiles or complete.
            grid.dispose();
            batch.grid = null;
            throw failure;
        }
        return batch;
    }

    /** The lowest status a stored chunk must have to count as complete for this depth. */
    private class_2806 completeFrom() {
        return switch (depth) {
            // Full depth passes null; the partial depths pass the status a stored chunk must reach
            // to count as complete.
            case FULL -> null;
            case FEATURES -> class_2806.field_12795;
            case TERRAIN -> class_2806.field_12801;
        };
    }

    /** Runs the rest of a prepared tile: seams, features, light, spawn, encoding, writing, record. */
    private void complete(Batch batch, ExecutorService pool) throws IOException {
        InMemoryChunkGrid grid = batch.grid;
        if (grid == null) {
            // Nothing to generate here: every area chunk is done or kept.
            Map<Long, List<SeamWrites.Write>> back = route(batch, queuedForFinished(batch, Map.of()));
            if (!back.isEmpty()) {
                io.mergeIntoSaved(back, Map.of(), Map.of(), level.method_14178().method_17293().method_31929()).join();
            }
            record.markDone(positions(batch.finished));
            // An empty saved list adds nothing to the generated count, while the resumed and kept
            // counts still go up.
            count(batch, List.of());
            return;
        }
        CompletableFuture<Void> disposed = null;
        try {
            Map<Long, List<SeamWrites.Write>> back = Map.of();
            List<WorldChunkIO.EncodedChunk> border = List.of();
            if (depth != PreGenConfig.Depth.TERRAIN) {
                checkpoint();
                stage("Joining neighbours", 0);
                // carryIn must come before completeTerrain, so that queued writes and adopted
                // neighbours are in place before terrain is finished.
                carryIn(batch);
                grid.completeTerrain(pool);
                Runnable placed = stage("Features", grid.getFeatureStageChunks());
                // The finished chunks' halo is captured before the features run, so
                // collectHaloWrites can then pick out what the features changed.
                grid.snapshotHalo(batch.finished);
                grid.executePhased(ChunkLayer.FEATURES, pool, placed);
                back = route(batch, queuedForFinished(batch, grid.collectHaloWrites(pool)));
                // Chunks outside the area that took writes are saved at their terrain status, before
                // light moves it on, so the run that generates them takes the writes back.
                LongArrayList outside = new LongArrayList();
                for (long pos : grid.getTerrainPositions()) {
                    if (!batch.ring.contains(pos) && seams.hasPending(pos)
                            && !plan.generates(class_1923.method_8325(pos), class_1923.method_8332(pos))) {
                        outside.add(pos);
                    }
                }
                // Encoded part-generated and written below with writeBorder, and remembered in
                // savedBorder for later tiles.
                border = outside.isEmpty() ? List.of() : grid.encodePartGenerated(outside, pool);
            }
            if (depth == PreGenConfig.Depth.FULL) {
                checkpoint();
                grid.executePhased(ChunkLayer.LIGHTING, pool, stage("Lighting", grid.getCoreTotalChunks()));
                // Finished chunks are passed in so that spawning only covers the generated ones;
                // the stage counts generate.size().
                grid.executeSpawn(pool, batch.finished, stage("Spawning", batch.generate.size()));
            }
            checkpoint();
            List<WorldChunkIO.EncodedChunk> encoded;
            if (depth == PreGenConfig.Depth.FULL) {
                encoded = grid.encodeForSaving(pool, batch.finished, stage("Encoding", batch.generate.size()));
            } else {
                // Part-generated chunks are encoded without a count.
                stage("Encoding", 0);
                encoded = grid.encodePartGenerated(batch.generate, pool);
            }
            List<WorldChunkIO.EncodedChunk> ring = batch.ring.isEmpty() ? List.of()
                    : grid.encodeRing(batch.ring, pool);
            if (depth != PreGenConfig.Depth.TERRAIN) {
                // Must run while the grid still exists, because it reads the generated chunks'
                // blocks.
                keepFinals(batch);
            }
            if (!batch.replaced.isEmpty()) {
                // The server's copies of regenerated chunks take the new contents.
                checkpoint();
                stage("Replacing loaded chunks", 0);
                LoadedChunkRegeneration.applyLit(level, grid, batch.replaced);
            }
            // The ring's light is saved with it; the rest of the kept light goes into saved chunks.
            Map<Long, GridLight.ChunkLight> outsideLight = new HashMap<>(grid.getOutsideLight());
            // The ring's light is saved with its encoded chunks, so only the rest goes through
            // mergeIntoSaved.
            outsideLight.keySet().removeAll(batch.ring);
            Map<Long, GridLight.ChunkLight> relit = grid.getRelit();
            // Reads the grid's diagnostics, so it has to come before dispose.
            profile(batch);
            // Cleared right away, so the finally below does not dispose the grid a second time.
            // The returned future is kept for the memory wait.
            disposed = grid.dispose();
            batch.grid = null;

            // From here the batch is finished even when the server stops.
            stage("Saving", 0);
            // Partial depths save through writeBorder. Full depth uses writeNew when existing
            // chunks are kept, and write otherwise.
            WorldChunkIO.PendingWrite write = depth != PreGenConfig.Depth.FULL ? io.writeBorder(encoded)
                    : skipExistingChunks ? io.writeNew(encoded) : io.write(encoded, true);
            // The future's own join is used here, not this class's join, so a server stop no
            // longer interrupts a batch that has begun saving.
            WorldChunkIO.WriteResult written = write.done().join();
            if (!ring.isEmpty()) {
                seams.countRingSaved(io.writeBorder(ring).done().join().written);
            }
            if (!border.isEmpty()) {
                seams.countBorderSaved(io.writeBorder(border).done().join().written);
                for (WorldChunkIO.EncodedChunk chunk : border) {
                    savedBorder.add(chunk.pos().method_8324());
                }
            }
            if (!back.isEmpty() || !relit.isEmpty() || !outsideLight.isEmpty()) {
                io.mergeIntoSaved(back, outsideLight, relit,
                        level.method_14178().method_17293().method_31929()).join();
            }
            if (profiling) {
                PreGenMod.LOGGER.info("[PreGen] Tile {}: {} written, {} kept on disk, {} ms of region I/O | {} ring"
                                + " chunks saved early, {} continued in all",
                        currentBatch, written.written, written.skippedExisting, written.ioNanos / 1_000_000,
                        seams.ringChunksSaved(), seams.continued());
            }
            // A detached run stops after its writes but before the record, so the tile is
            // generated again the next time.
            if (detached) {
                throw new StopRun();
            }
            List<class_1923> saved = positions(batch.generate);
            List<class_1923> done = new ArrayList<>(saved);
            done.addAll(positions(batch.finished));
            // Generated and finished chunks are recorded as done, and ring chunks as saved early.
            // Saving after every tile limits what a crash loses to the current tile.
            record.markDone(done);
            record.markEarly(positions(batch.ring));
            record.clearAutoResumes();
            record.save();
            PregenApiImpl.fireChunksSaved(level, saved);
            count(batch, saved);
        } finally {
            // Only reached with a grid when an exception left this block early.
            if (batch.grid != null) {
                disposed = batch.grid.dispose();
                batch.grid = null;
            }
        }
        // Runs only after a tile that completed without throwing.
        seams.pruneFinals(plan);
        if (releaseMemoryEachBatch && !serverStopping) {
            try {
                // Waits at most RELEASE_WAIT_SECONDS. A timeout or a failed release is only
                // logged, while an interrupt leaves the run.
                disposed.get(RELEASE_WAIT_SECONDS, TimeUnit.SECONDS);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new StopRun();
            } catch (ExecutionException | TimeoutException notReleased) {
                PreGenMod.LOGGER.debug("[PreGen] The light data of tile {} was not released", currentBatch, notReleased);
            }
        }
    }

    /**
     * Gives the generated chunks the writes queued for them, and the neighbours they touch the
     * finished blocks kept from earlier tiles or read from disk.
     */
    private void carryIn(Batch batch) {
        InMemoryChunkGrid grid = batch.grid;
        // The chunks whose terrain this tile works on; their direct neighbours are joined from
        // what was saved.
        LongOpenHashSet worked = new LongOpenHashSet(batch.generate);
        worked.addAll(batch.ring);
        for (long pos : grid.getTerrainPositions()) {
            if (batch.continued.contains(pos)) {
                // A continued chunk whose stored data cannot be read as saved early goes back to
                // normal generation, and its features are placed again.
                class_2487 stored = load(pos);
                SeamWrites.Final early = stored == null ? null : SeamWrites.finalFromStored(stored,
                        level.method_32891(), level.method_32890(), class_2806.field_12795);
                seams.markStoredRead(pos);
                if (early != null && grid.continueSaved(pos, stored, early)) {
                    seams.countContinued();
                } else {
                    // Not readable as saved early after all: generated again.
                    batch.continued.remove(pos);
                    batch.keepFeatures.remove(pos);
                }
            }
            if (worked.contains(pos)) {
                class_2839 chunk = grid.getChunk(class_1923.method_8325(pos), class_1923.method_8332(pos));
                // A chunk stored part-generated may hold writes of its neighbours' features.
                if (SeamWrites.importStoredChunks && WorldChunkIO.isStored(batch.stored.present(), pos)
                        && !WorldChunkIO.isStored(batch.stored.full(), pos) && !seams.storedWasRead(pos)) {
                    class_2487 stored = load(pos);
                    if (stored != null) {
                        seams.importStored(pos, SeamWrites.diffStored(stored, chunk));
                    }
                    seams.markStoredRead(pos);
                }
                // Queued writes are applied after the imported ones, so writes that come later
                // win.
                List<SeamWrites.Write> writes = seams.take(pos);
                if (!writes.isEmpty()) {
                    SeamWrites.applyToGenerating(chunk, writes);
                }
            } else if (nextTo(worked, pos)) {
                // Positions in the grid that are neither worked nor next to a worked chunk are
                // left as the grid made them.
                joinNeighbour(batch, pos);
            }
        }
    }

    /**
     * Gives a neighbour of the worked chunks the blocks it was saved with: adopted when finished
     * (or saved early outside the area), or the writes of earlier features when saved part-generated.
     */
    private void joinNeighbour(Batch batch, long pos) {
        int x = class_1923.method_8325(pos);
        int z = class_1923.method_8332(pos);
        boolean outside = !plan.generates(x, z);
        // Outside the area, a chunk saved early counts as saved: its features are placed, its light
        // is not final.
        boolean early = outside && depth == PreGenConfig.Depth.FULL
                && (record.savedEarly(x, z) || WorldChunkIO.isStored(batch.stored.featured(), pos)
                && !WorldChunkIO.isStored(batch.stored.full(), pos));
        // Blocks kept in memory from an earlier tile take priority; the disk is read only when
        // none are kept.
        SeamWrites.Final saved = seams.finalOf(pos);
        boolean read = saved == null && (early || WorldChunkIO.isStored(batch.stored.full(), pos)
                || batch.finished.contains(pos));
        class_2487 stored = read ? load(pos) : null;
        if (stored != null) {
            // An early chunk is read at the status field_12795 and any other at field_12803.
            saved = SeamWrites.finalFromStored(stored, level.method_32891(), level.method_32890(),
                    early ? class_2806.field_12795 : class_2806.field_12803);
            if (saved != null) {
                // Kept in seams, so the next tile touching this chunk finds it without reading the
                // disk.
                seams.keepFinal(pos, saved, level.method_32891());
            }
        }
        if (saved != null) {
            batch.grid.adoptSaved(pos, saved);
            joinExisting(pos);
            // Finished chunks outside the area get their light computed here; early ones keep
            // theirs unfinished.
            if (outside && !early) {
                batch.litOutside.add(pos);
            }
        } else if (outside && (WorldChunkIO.isStored(batch.stored.present(), pos) || savedBorder.contains(pos))) {
            // A chunk saved part-generated keeps the writes of earlier features into it.
            if (!read) {
                stored = load(pos);
            }
            if (stored != null) {
                class_2839 chunk = batch.grid.getChunk(x, z);
                SeamWrites.applyToGenerating(chunk, SeamWrites.diffStored(stored, chunk));
            }
        }
        if (batch.held.contains(pos)) {
            // The server's copy takes the writes of the features next to it.
            joinExisting(pos);
        }
    }

    /** Makes later writes into a saved chunk go back to it. */
    private void joinExisting(long pos) {
        // Checked first, so each chunk is counted once.
        if (!seams.isMergeable(pos)) {
            seams.markExisting(pos);
        }
    }

    private static boolean nextTo(LongSet chunks, long pos) {
        int x = class_1923.method_8325(pos);
        int z = class_1923.method_8332(pos);
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                // The chunk itself is excluded; only its eight neighbours count.
                if ((dx != 0 || dz != 0) && chunks.contains(class_1923.method_8331(x + dx, z + dz))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Routes the features' writes outside the core: queued for chunks still to come, applied to
     * chunks the server holds, and returned for chunks already saved, whose light is computed
     * again with this tile's.
     */
    private Map<Long, List<SeamWrites.Write>> route(Batch batch, Map<Long, List<SeamWrites.Write>> writes) {
        // Copied into a HashMap so entries can be removed while iterating.
        Map<Long, List<SeamWrites.Write>> back = new HashMap<>(seams.route(writes, plan, batch.held::contains));
        Map<Long, List<SeamWrites.Write>> toServer = new HashMap<>();
        for (Iterator<Map.Entry<Long, List<SeamWrites.Write>>> it = back.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Long, List<SeamWrites.Write>> entry = it.next();
            // Unboxed so that the primitive contains of LongSet is used.
            if (batch.held.contains((long) entry.getKey())) {
                toServer.put(entry.getKey(), entry.getValue());
                it.remove();
            }
        }
        if (!toServer.isEmpty()) {
            checkpoint();
            LoadedChunkRegeneration.applyWrites(level, toServer);
        }
        // Relighting is added only at full depth and while a grid exists; the grid-less path of
        // complete merges without relighting.
        if (depth == PreGenConfig.Depth.FULL && !back.isEmpty() && batch.grid != null) {
            Map<Long, SeamWrites.Final> targets = new HashMap<>();
            for (long pos : back.keySet()) {
                SeamWrites.Final saved = seams.finalOf(pos);
                if (saved != null) {
                    targets.put(pos, saved);
                }
            }
            batch.grid.addSeamRelight(LongSets.EMPTY_SET, targets, passingLight(batch.grid, targets),
                    LongSets.EMPTY_SET);
        }
        return back;
    }

    /**
     * Adds the writes earlier tiles queued for chunks this tile found finished: the chunks are
     * mergeable now, so the writes go back to them with this tile's.
     */
    private Map<Long, List<SeamWrites.Write>> queuedForFinished(Batch batch, Map<Long, List<SeamWrites.Write>> writes) {
        Map<Long, List<SeamWrites.Write>> all = new HashMap<>(writes);
        for (long pos : batch.finished) {
            if (seams.hasPending(pos)) {
                // merge hands over this tile's writes first and the queued writes second. The
                // combined list puts the queued ones first, so older writes are applied before
                // newer ones: queued [a] with mine [b] gives [a, b].
                all.merge(pos, seams.take(pos), (mine, queued) -> {
                    List<SeamWrites.Write> both = new ArrayList<>(queued);
                    both.addAll(mine);
                    return both;
                });
            }
        }
        return all;
    }

    /**
     * The finished neighbours of the relit chunks that lie outside the grid's terrain: their
     * blocks only pass light, so the relit chunks' light is whole up to their far side.
     */
    private Map<Long, SeamWrites.Final> passingLight(InMemoryChunkGrid grid, Map<Long, SeamWrites.Final> targets) {
        // Starts with the grid's own chunks, so add returns false for those and for chunks already
        // visited, and each position is looked at only once.
        LongOpenHashSet inGrid = new LongOpenHashSet(grid.getTerrainPositions());
        Map<Long, SeamWrites.Final> passing = new HashMap<>();
        for (long target : targets.keySet()) {
            int x = class_1923.method_8325(target);
            int z = class_1923.method_8332(target);
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    long pos = class_1923.method_8331(x + dx, z + dz);
                    if (inGrid.add(pos)) {
                        SeamWrites.Final saved = seams.finalOf(pos);
                        class_2487 stored = saved == null ? load(pos) : null;
                        if (stored != null) {
                            // The two-argument finalFromStored is used here, without the lowest
                            // status the other calls pass.
                            saved = SeamWrites.finalFromStored(stored, level.method_32891(), level.method_32890());
                        }
                        if (saved != null) {
                            passing.put(pos, saved);
                        }
                    }
                }
            }
        }
        return passing;
    }

    /** Marks the generated and ring chunks handled and keeps the blocks of those a later tile will touch. */
    private void keepFinals(Batch batch) {
        LongOpenHashSet saved = new LongOpenHashSet(batch.generate);
        saved.addAll(batch.ring);
        // Every chunk is marked handled before any neighbour check. Otherwise a neighbour from
        // this same tile would count as unhandled, and blocks would be kept that no later tile
        // needs.
        for (long pos : saved) {
            seams.markHandled(pos, true);
        }
        for (long pos : saved) {
            if (seams.hasUnhandledNeighbor(pos, plan)) {
                seams.keepFinal(pos, batch.grid.getChunk(class_1923.method_8325(pos), class_1923.method_8332(pos)));
            }
        }
    }

    private class_2487 load(long pos) {
        // Goes through this class's join, so a load can be cut short by a server stop; an absent
        // chunk comes back as null.
        return join(io.load(pos)).orElse(null);
    }

    private void count(Batch batch, List<class_1923> saved) {
        generatedChunks.addAndGet(saved.size());
        resumedChunks.addAndGet(batch.resumed);
        keptChunks.addAndGet(batch.kept);
        completedBatches.incrementAndGet();
        // Fired after every counter has been updated, so the listener sees the tile counted.
        PregenApiImpl.fireProgress(this);
    }

    private void profile(Batch batch) {
        if (!profiling) {
            return;
        }
        InMemoryChunkGrid grid = batch.grid;
        PreGenMod.LOGGER.info("[PreGen] Tile {}: {} generated ({} continued), {} finished, {} ring | {} | {} | {}"
                        + " | {} | seams: {} carried, {} merged back, {} chunks waiting, {} finals kept",
                currentBatch, batch.generate.size(), batch.continued.size(), batch.finished.size(), batch.ring.size(),
                grid.getTerrainDiagnostics(), grid.getTerrainNeedDiagnostics(), grid.getFeatureDiagnostics(),
                grid.getEncodeDiagnostics(), seams.carriedForward(), seams.mergedBack(), seams.pendingChunks(),
                seams.keptFinals());
    }

    private void finish() {
        endNanos = System.nanoTime();
        // A detached run records nothing: the server it ran for may be gone or running anew.
        if (record != null && !detached) {
            try {
                record.setLastRun(sizeBlocks, centerX, centerZ, shape, completed);
                // Only a run stopped by request is left out of the automatic resume.
                record.setLastStopped(cancelled && !completed && !failed);
                record.save();
            } catch (IOException | RuntimeException failure) {
                PreGenMod.LOGGER.warn("[PreGen] Could not write the save file {}", record.file(), failure);
            }
        }
        // Completed wins over failed, and failed wins over cancelled; a run that is none of these
        // was stopped for the server.
        String outcome = completed ? "Pre-generation finished" : failed ? "Pre-generation failed"
                : cancelled ? "Pre-generation stopped" : "Pre-generation paused for the server stop";
        String line = String.format(Locale.ROOT, "[PreGen] %s: %d of %d chunks (%d generated) in %s.",
                outcome, getCompletedChunksCount(), totalChunks, generatedChunks.get(),
                formatDuration(getElapsedMillis()));
        // No longer running once the line is out: a command answering it finds the run ended.
        running = false;
        PreGenMod.LOGGER.info(line);
        try {
            messages.accept(line);
        } catch (RuntimeException ignored) {
            // The sink is only told; it cannot change the outcome.
        }
        // The latch is released before fireFinish, so waiters in awaitEnd do not wait on the
        // listeners.
        ended.countDown();
        PregenApiImpl.fireFinish(this);
    }

    /** Waits for a future, leaving the run when the server stops meanwhile. */
    private <T> T join(CompletableFuture<T> future) {
        while (true) {
            try {
                // Polls every second so that checkpoint can react to a server stop or detach while
                // waiting.
                return future.get(1, TimeUnit.SECONDS);
            } catch (TimeoutException waiting) {
                checkpoint();
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new StopRun();
            } catch (ExecutionException failure) {
                // A RuntimeException cause is rethrown as itself, so a StopRun from a head running
                // ahead still leaves the run without failing it. Other causes are wrapped in a
                // CompletionException.
                throw failure.getCause() instanceof RuntimeException cause ? cause
                        : new CompletionException(failure.getCause());
            }
        }
    }

    /** Leaves the run when the server stops before the batch reached its write. */
    private void checkpoint() {
        if (serverStopping || detached) {
            throw new StopRun();
        }
    }

    private static List<class_1923> positions(LongSet chunks) {
        List<class_1923> positions = new ArrayList<>(chunks.size());
        for (long pos : chunks) {
            positions.add(new class_1923(pos));
        }
        return positions;
    }

    /** Starts a stage of {@code total} chunks (0: not counted); the returned callback counts one. */
    private Runnable stage(String name, int total) {
        Stage next = new Stage(name, total, new AtomicInteger());
        stage = next;
        // The returned callback counts into this stage's own counter, so late calls for an older
        // stage do not move the new one.
        return next.done()::incrementAndGet;
    }

    private static ThreadFactory threadFactory(String name, boolean worker) {
        AtomicInteger count = new AtomicInteger();
        return task -> {
            // Numbered per factory, so thread names run PreGen-Gen-1, PreGen-Gen-2 and so on.
            String threadName = name + "-" + count.incrementAndGet();
            Thread thread = worker ? new InMemoryChunkGrid.WorkerThread(task, threadName) : new Thread(task, threadName);
            thread.setDaemon(true);
            return thread;
        };
    }

    /** Stops after the current batch; the run is recorded as stopped. */
    void cancel() {
        cancelled = true;
        // Recorded now, so a run detached before it ends is not continued after a restart either.
        PreGenSaveFile rec = record;
        if (rec != null) {
            rec.setLastStopped(true);
            try {
                rec.save();
            } catch (IOException | RuntimeException failure) {
                PreGenMod.LOGGER.warn("[PreGen] Could not write the save file {}", rec.file(), failure);
            }
        }
    }

    /** Stops once the batch being saved is on disk; the run is left to be continued. */
    void stopForServer() {
        serverStopping = true;
    }

    /** Lets go of a batch that did not finish: nothing more is recorded and it is generated again. */
    void detach() {
        detached = true;
        // Also sets serverStopping, so waits and checkpoints leave the run at once and runTiles
        // does not wait on a head running ahead.
        serverStopping = true;
        endNanos = System.nanoTime();
        // The run stops counting as running at once; finish sets endNanos again when the
        // coordinator thread actually ends.
        running = false;
    }

    /** Waits up to {@code seconds} seconds for the run to end; true once it has. */
    boolean awaitEnd(long seconds) throws InterruptedException {
        return ended.await(seconds, TimeUnit.SECONDS);
    }

    boolean isRunning() {
        return running;
    }

    boolean isCompleted() {
        return completed;
    }

    boolean hasFailed() {
        return failed;
    }

    class_3218 getLevel() {
        return level;
    }

    String getWorldName() {
        return level.method_27983().method_29177().toString();
    }

    int getSizeBlocks() {
        return sizeBlocks;
    }

    ChunkBatchPlan.Shape getShape() {
        return shape;
    }

    int getCenterX() {
        return centerX;
    }

    int getCenterZ() {
        return centerZ;
    }

    int getCurrentMinX() {
        // Read once from the volatile field so the check and the index use the same value.
        int batch = currentBatch;
        return batch == 0 ? 0 : tiles.get(batch - 1).minBlockX();
    }

    int getCurrentMinZ() {
        int batch = currentBatch;
        return batch == 0 ? 0 : tiles.get(batch - 1).minBlockZ();
    }

    int getCurrentBatchIndex() {
        return currentBatch;
    }

    int getCompletedBatchesCount() {
        return completedBatches.get();
    }

    int getTotalBatchesCount() {
        return tiles.size();
    }

    int getCompletedChunksCount() {
        // Resumed and kept chunks count toward progress even though this run did not generate
        // them.
        return generatedChunks.get() + resumedChunks.get() + keptChunks.get();
    }

    int getTotalWorldChunks() {
        return totalChunks;
    }

    /** Area chunks skipped because an earlier run recorded them. */
    int getResumedChunksCount() {
        return resumedChunks.get();
    }

    /** Area chunks kept because they already existed. */
    int getKeptChunksCount() {
        return keptChunks.get();
    }

    double getProgressPercent() {
        if (totalChunks == 0) {
            // An area with no chunk shows 100 only once it is completed.
            return completed ? 100.0 : 0.0;
        }
        return Math.min(100.0, getCompletedChunksCount() * 100.0 / totalChunks);
    }

    long getElapsedMillis() {
        // While running, the time runs up to now; after the end it stops at endNanos.
        long end = running ? System.nanoTime() : endNanos;
        return Math.max(0, (end - startNanos) / 1_000_000);
    }

    /** Chunks generated by this run per second, over the whole run. */
    double getChunksPerSecond() {
        long millis = getElapsedMillis();
        return millis == 0 ? 0.0 : generatedChunks.get() * 1000.0 / millis;
    }

    /** The same as {@link #getChunksPerSecond()}: the whole run's rate, computed now. */
    double getRealtimeChunksPerSecond() {
        return getChunksPerSecond();
    }

    /** -1 while no chunk of this run has been counted yet; 0 once the run ended. */
    long getEstimatedRemainingMillis() {
        if (!running) {
            return 0;
        }
        // Resumed chunks cost no time, so they are left out of the rate. Example: 60,000 ms with
        // 300 generated or kept and 400 of 1,000 done leaves 600, estimated at 600 * 60,000 / 300
        // = 120,000 ms.
        long handled = generatedChunks.get() + keptChunks.get();
        if (handled <= 0) {
            return -1;
        }
        long remaining = Math.max(0, totalChunks - getCompletedChunksCount());
        return (long) (remaining * (double) getElapsedMillis() / handled);
    }

    String getEstimatedRemainingTime() {
        long millis = getEstimatedRemainingMillis();
        return millis < 0 ? "calculating..." : formatDuration(millis);
    }

    String getCurrentStageName() {
        if (!running) {
            return completed ? "Completed" : failed ? "Failed" : "Stopped";
        }
        Stage now = stage;
        // done is capped at total, so a stage never shows more than it holds, such as 12/10.
        return now.total() > 0 ? now.name() + " (" + Math.min(now.done().get(), now.total()) + "/" + now.total() + ")"
                : now.name();
    }

    /** "1h 02m 03s", "2m 03s" or "3s". */
    static String formatDuration(long millis) {
        // Negative input counts as 0. For example, 3,723,000 ms is 3,723 s, which becomes "1h 02m
        // 03s".
        long seconds = Math.max(0, millis) / 1000;
        long hours = seconds / 3600;
        long minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.ROOT, "%dh %02dm %02ds", hours, minutes, seconds % 60);
        }
        return minutes > 0 ? String.format(Locale.ROOT, "%dm %02ds", minutes, seconds % 60) : seconds + "s";
    }
}
