package com.example.pregen;

import java.io.IOException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_2350;
import net.minecraft.class_3218;
import net.minecraft.class_4990;
import net.minecraft.server.MinecraftServer;

/**
 * Starts, resumes and stops pre-generation runs and holds the active one.
 */
public final class PregenRuns {

    /** The largest block coordinate a run may reach. */
    static final long MAX_WORLD_COORDINATE = 29999984L;

    /**
     * Written only under the class lock and read without it. Volatile makes a newly started task
     * visible to the tick and stop callbacks.
     */
    private static volatile DynamicBatchPreGen activeTask;

    /**
     * The server, while this JVM has one. Assigned by {@link #onServerCreated} and cleared by
     * {@link #onServerStopping}.
     */
    static volatile MinecraftServer server;

    /**
     * The server whose levels were already searched for a run to resume (see
     * {@link #onServerTick}).
     */
    private static volatile MinecraftServer checkedForResume;

    /**
     * How often an unfinished run is continued after a restart without saving a batch before
     * it is left to /pregen resume.
     */
    static final int MAX_AUTO_RESUMES = 3;

    /** How long a stopping server waits for the batch being saved. */
    static final int SERVER_STOP_WAIT_SECONDS = 20;

    private PregenRuns() {
    }

    /**
     * One request's outcome. A refusal carries the message and no task; a note carries the
     * message as a warning and no task; a successful start carries the started task.
     */
    record Result(boolean started, String message, boolean warning, DynamicBatchPreGen task) {
        static Result refused(String message) {
            return new Result(false, message, false, null);
        }

        static Result note(String message) {
            return new Result(false, message, true, null);
        }
    }

    /**
     * Records the server that was created.
     */
    public static void onServerCreated(MinecraftServer created) {
        server = created;
    }

    /**
     * On the first tick of a server, continues a run cut short by the last stop when the
     * config asks for it, then tells the API listeners that the server started.
     */
    public static void onServerTick(MinecraftServer ticking) {
        // Identity check on the server instance, so the resume search and fireServerStarted run
        // only on the first tick of each server.
        if (checkedForResume == ticking) {
            return;
        }
        try {
            if (Parts.ufpOn() && PreGenConfig.load().resumeAfterRestart) {
                resumeAfterRestart(ticking);
            }
        } catch (RuntimeException failure) {
            PreGenMod.LOGGER.warn("[PreGen] Could not check for a run to continue after the restart", failure);
        } finally {
            // Set in finally so that a failed search is not retried on every later tick.
            checkedForResume = ticking;
        }
        PregenApiImpl.fireServerStarted();
    }

    /**
     * Whether the levels of this server were already searched for a run to resume.
     */
    static boolean checkedForResume(MinecraftServer candidate) {
        return checkedForResume == candidate;
    }

    /**
     * Continues an unfinished run recorded in a level's save file, unless the seed changed,
     * the run completed or was stopped, or it was already continued MAX_AUTO_RESUMES times
     * without saving a batch. Returns the message naming what it did, or null when a run is
     * already running or there is nothing to continue.
     */
    static synchronized String resumeAfterRestart(MinecraftServer server) {
        if (isRunning()) {
            return null;
        }
        for (class_3218 level : server.method_3738()) {
            final PreGenSaveFile record;
            try {
                record = PreGenSaveFile.load(level);
            } catch (IOException | RuntimeException failure) {
                // An unreadable save file only skips that level. Only the first level with an
                // unfinished run is considered, because both branches return.
                continue;
            }
            if (!record.seedChanged() && record.hasLastRun()
                    && !record.lastCompleted() && !record.lastStopped()) {
                String area = String.format("%s centered on [%d, %d] in %s",
                        areaText(record.lastSizeBlocks(), record.lastShape()),
                        record.lastCenterX(), record.lastCenterZ(), level.method_27983().method_29177());
                if (record.autoResumes() >= MAX_AUTO_RESUMES) {
                    String message = "Not continuing the run (" + area + ") after this restart: the last "
                            + MAX_AUTO_RESUMES + " restarts continued it without saving a batch. "
                            + "/pregen resume continues it by hand.";
                    PreGenMod.LOGGER.warn("[PreGen] " + message);
                    return message;
                }
                // The attempt is counted and written before starting. A start that never saves a
                // batch still uses up one of the MAX_AUTO_RESUMES attempts.
                record.countAutoResume();
                try {
                    record.save();
                } catch (IOException | RuntimeException failure) {
                    // A failed write is only logged; the run is still continued.
                    PreGenMod.LOGGER.warn("[PreGen] Could not write the save file {}", record.file(), failure);
                }
                Result started = start(level, record.lastSizeBlocks(), record.lastShape(),
                        record.lastCenterX(), record.lastCenterZ(), false, 0, false, true, true);
                String message = started.started()
                        ? "Continuing the run cut short by the last server stop (" + area
                                + "); /pregen stop stops it."
                        : "Could not continue the run (" + area + "): " + started.message();
                PreGenMod.LOGGER.info("[PreGen] " + message);
                return message;
            }
        }
        return null;
    }

    /**
     * Tells the API listeners that the server stops, forgets the server and, when the active
     * run works in one of its levels, stops that run; the run is then forgotten.
     */
    public static void onServerStopping(MinecraftServer stopping) {
        PregenApiImpl.fireServerStopping();
        // Only the stopping server is forgotten, so a server created in the meantime stays
        // recorded.
        if (server == stopping) {
            server = null;
        }
        DynamicBatchPreGen task = activeTask;
        if (task == null) {
            return;
        }
        // A run in another server's level is left running but is still forgotten below if it is
        // the active one.
        if (task.isRunning() && task.getLevel().method_8503() == stopping) {
            stopForServer(stopping, task);
        }
        synchronized (PregenRuns.class) {
            // a run started meanwhile is kept
            if (activeTask == task) {
                activeTask = null;
            }
        }
    }

    /**
     * Asks the run to stop once the batch being saved is on disk and waits up to
     * SERVER_STOP_WAIT_SECONDS seconds for it; a run that does not end in time is detached
     * (see {@link DynamicBatchPreGen#detach()}).
     */
    static void stopForServer(MinecraftServer stopping, DynamicBatchPreGen task) {
        PreGenMod.LOGGER.info("[PreGen] The server is stopping: the run stops once the batch being"
                        + " saved is on disk (up to {} s){}",
                SERVER_STOP_WAIT_SECONDS,
                PreGenConfig.load().resumeAfterRestart
                        ? " and continues from there when the server starts again."
                        : "; /pregen resume continues it from there (resume_after_restart=false).");
        task.stopForServer();
        boolean serverThread = stopping.method_18854();
        long deadline = System.nanoTime()
                + TimeUnit.SECONDS.toNanos(SERVER_STOP_WAIT_SECONDS);
        boolean ended = false;
        try {
            // Comparing the difference rather than the two nanoTime values stays correct if the
            // counter wraps. The assignment inside the condition leaves ended holding the last
            // awaitEnd answer when the deadline passes.
            while (!(ended = task.awaitEnd(1))
                    && System.nanoTime() - deadline < 0) {
                // On the server thread, keep the levels' chunk tasks moving while waiting.
                if (serverThread) {
                    for (class_3218 level : stopping.method_3738()) {
                        level.method_14178().method_19492();
                    }
                }
            }
        } catch (InterruptedException interrupted) {
            // The interrupt flag is restored for the caller. Since ended is still false, the task
            // is then detached.
            Thread.currentThread().interrupt();
        }
        if (!ended) {
            task.detach();
            PreGenMod.LOGGER.warn("[PreGen] The batch being saved did not finish within {} s; it is"
                            + " generated again when the run continues.",
                    SERVER_STOP_WAIT_SECONDS);
        }
    }

    /**
     * May return a task that has already ended. isRunning tells the two apart.
     */
    static DynamicBatchPreGen current() {
        return activeTask;
    }

    static boolean isRunning() {
        DynamicBatchPreGen task = activeTask;
        return task != null && task.isRunning();
    }

    /**
     * Fills the rotation table of every group before a run starts.
     */
    private static void fillRotationTables() {
        for (class_4990 group : class_4990.values()) {
            group.method_26388(class_2350.field_11043);
        }
    }

    /**
     * A copy of the server's levels, retried up to eight times when the levels change while
     * they are copied.
     */
    static List<class_3218> levels(MinecraftServer server) {
        // One copy plus up to eight retries. The ninth ConcurrentModificationException is rethrown
        // to the caller.
        for (int attempt = 0;; attempt++) {
            try {
                List<class_3218> levels = new ArrayList<>();
                for (class_3218 level : server.method_3738()) {
                    levels.add(level);
                }
                return levels;
            } catch (ConcurrentModificationException changed) {
                if (attempt == 8) {
                    throw changed;
                }
            }
        }
    }

    /**
     * The level whose dimension id is the given text, or null.
     */
    static class_3218 level(MinecraftServer server, String dimension) {
        for (class_3218 level : levels(server)) {
            if (level.method_27983().method_29177().toString().equals(dimension)) {
                return level;
            }
        }
        return null;
    }

    /**
     * "12k" for whole thousands, a block count otherwise.
     */
    static String sizeText(int sizeBlocks) {
        // For example, 12000 gives "12k" and 12500 gives "12500 blocks".
        return sizeBlocks % 1_000 == 0 ? sizeBlocks / 1_000 + "k" : sizeBlocks + " blocks";
    }

    static String areaText(int sizeBlocks, ChunkBatchPlan.Shape shape) {
        // The radius is half the size rounded down, so 12001 gives radius 6000.
        return shape == ChunkBatchPlan.Shape.CIRCLE
                ? "a circle of radius " + sizeBlocks / 2 + " blocks"
                : sizeText(sizeBlocks) + " x " + sizeText(sizeBlocks);
    }

    /**
     * Starts a run with the configured batch size and depth.
     */
    static synchronized Result start(class_3218 level, int sizeBlocks,
            ChunkBatchPlan.Shape shape, int x, int z, boolean profile) {
        return start(level, sizeBlocks, shape, x, z, profile, 0, false, false, true);
    }

    /**
     * Starts a run at full depth with the given batch size (0 for the configured one).
     */
    static synchronized Result start(class_3218 level, int sizeBlocks,
            ChunkBatchPlan.Shape shape, int x, int z, boolean profile, int batchSize,
            boolean keepExisting) {
        return start(level, sizeBlocks, shape, x, z, profile, batchSize, keepExisting, false, false);
    }

    /**
     * @param batchSize   the requested batch size, 0 for the configured size; lowered to what
     *                    the free heap allows (PreGenConfig.fitBatchToHeap)
     * @param keepExisting true keeps the existing chunks whatever the config says
     */
    private static Result start(class_3218 level, int sizeBlocks,
            ChunkBatchPlan.Shape shape, int x, int z, boolean profile, int batchSize,
            boolean keepExisting, boolean continuing, boolean configDepth) {
        // Every caller holds the class lock. This makes the isRunning check and the activeTask
        // assignment below one atomic step, so two runs cannot start together.
        if (!Parts.ufpOn()) {
            return Result.refused("Ultra Fast Pregen is off. Turn it on with /pregen ufp on.");
        }
        if (isRunning()) {
            return Result.refused("A pre-generation task is already currently running!");
        }
        String replacedBy = WorldgenCompat.chunkSystemReplacement();
        if (replacedBy != null) {
            String reason = replacedBy + " replaces Minecraft's chunk system (chunk storage, chunk"
                    + " holders and the light engine), which Ultra Fast Pregen generates and saves"
                    + " through, and Ultra Fast Pregen does not support it yet. Nothing was started."
                    + " Pre-generate without " + replacedBy
                    + ", or with a pregenerator that asks the server for chunks (such as Chunky).";
            PreGenMod.LOGGER.warn("[PreGen] " + reason);
            return Result.refused(reason);
        }
        // The area plus a 160 block margin must stay inside the world limit.
        long reach = (sizeBlocks + 1) / 2L + 160L;
        // Widening to long before Math.abs keeps Integer.MIN_VALUE positive, and the sum cannot
        // overflow.
        if (Math.abs((long) x) + reach > MAX_WORLD_COORDINATE
                || Math.abs((long) z) + reach > MAX_WORLD_COORDINATE) {
            return Result.refused(String.format("%s centered on [%d, %d] reaches past the world limit of \u00B1%d.",
                    capitalized(areaText(sizeBlocks, shape)), x, z, MAX_WORLD_COORDINATE));
        }
        PreGenConfig config = PreGenConfig.load();
        long freeHeap = PreGenConfig.freeHeapBytes();
        int wanted = batchSize > 0 ? batchSize : config.batchSizeBlocks;
        boolean skipExisting = keepExisting || config.skipExistingChunks;
        // Only starts asking for the configured depth use it; the others generate fully.
        PreGenConfig.Depth depth = configDepth ? config.depth : PreGenConfig.Depth.FULL;
        // May return less than wanted when the free heap is short. The warning below is logged
        // only then.
        int batch = PreGenConfig.fitBatchToHeap(wanted, freeHeap);
        if (batch != wanted) {
            PreGenMod.LOGGER.warn(String.format(
                    "[PreGen] Only %.1f GB of heap is free, too little for batch_size=%d; using %d "
                            + "(a little slower). Give Minecraft more memory (-Xmx on a server, the "
                            + "launcher's memory setting in singleplayer) to use the configured size.",
                    freeHeap / (1024.0 * 1024 * 1024), wanted, batch));
        }
        PreGenMod.LOGGER.info(String.format(
                "[PreGen] Starting generation for %s in %s centered on [%d, %d] | Batch: %d x %d blocks | "
                        + "Threads: %d%s | Existing chunks: %s%s (change in config/%s)",
                areaText(sizeBlocks, shape), level.method_27983().method_29177(), x, z, batch, batch,
                config.threads, config.threadsFromCpuCount ? " (max)" : "",
                skipExisting || depth != PreGenConfig.Depth.FULL ? "kept" : "overwritten",
                depth == PreGenConfig.Depth.FULL ? "" : " | Depth: "
                        + depth.name().toLowerCase(Locale.ROOT)
                        + " (Minecraft finishes each chunk when it is first loaded)",
                PreGenConfig.FILE_NAME));
        fillRotationTables();
        DynamicBatchPreGen task = DynamicBatchPreGen.area(level, sizeBlocks, shape, batch,
                config.threads, x, z, msg -> { });
        task.setTerrainPipeline(config.terrainPipeline);
        task.setParallelSteps(config.parallelSteps);
        task.setAlwaysParallelFeatures(config.alwaysParallelFeatures);
        task.setReleaseMemoryEachBatch(config.releaseMemoryEachBatch);
        task.setSkipExistingChunks(skipExisting);
        // Recorded chunks are generated again only when existing chunks are overwritten and
        // the run is not a continuation.
        task.setRegenerateRecorded(!skipExisting && !continuing);
        task.setDepth(depth);
        // Without enough heap for two batches at once, batches run one after another.
        if (!PreGenConfig.overlapFits(batch, freeHeap)) {
            task.setOverlapBatches(false);
        }
        if (profile) {
            task.enableProfiling();
        }
        // Set before the worker starts, so a request arriving meanwhile sees this task.
        activeTask = task;
        Thread coordinator = new Thread(task::start, "PreGen-Worker");
        // Daemon, so the worker never keeps the JVM alive on its own.
        coordinator.setDaemon(true);
        coordinator.start();
        return new Result(true, "", false, task);
    }

    /**
     * Continues the last run recorded in the level's save file; a run that already completed
     * starts again with every finished tile skipped.
     */
    static synchronized Result resume(class_3218 level) {
        final PreGenSaveFile record;
        try {
            record = PreGenSaveFile.load(level);
        } catch (IOException | RuntimeException failure) {
            return Result.refused("Could not read the save file: " + failure.getMessage());
        }
        if (!record.seedChanged() && record.hasLastRun()) {
            // Resuming always uses the configured batch size and depth and does not regenerate
            // recorded chunks.
            Result started = start(level, record.lastSizeBlocks(), record.lastShape(),
                    record.lastCenterX(), record.lastCenterZ(), false, 0, false, true, true);
            if (started.started() && record.lastCompleted()) {
                // Same started task, with the message replaced to say that finished tiles are
                // skipped.
                return new Result(true, String.format(
                        "The last run (%s centered on [%d, %d]) already completed; every finished "
                                + "tile is skipped.",
                        areaText(record.lastSizeBlocks(), record.lastShape()),
                        record.lastCenterX(), record.lastCenterZ()), false, started.task());
            }
            return started;
        }
        // Reached when the seed changed or no run is recorded; a note, not a refusal.
        return Result.note("No earlier Ultra Fast Pregen run is recorded in "
                + level.method_27983().method_29177() + ". Start one with /pregen start <world_k>.");
    }

    private static String capitalized(String text) {
        // An empty text is returned unchanged.
        return text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /**
     * Asks the active run to stop. Returns false without an active run.
     */
    static synchronized boolean stop() {
        DynamicBatchPreGen task = activeTask;
        if (task != null && task.isRunning()) {
            // Only asks the run to stop and does not wait. activeTask keeps the task until the
            // server stops.
            task.cancel();
            return true;
        }
        return false;
    }
}
