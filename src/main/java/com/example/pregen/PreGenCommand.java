/*
 * Builds the /pregen command tree and keeps, in static volatile fields, the dimension, center,
 * radius and shape that the next run will use. Setter subcommands only change those fields and
 * print a confirmation. The start and resume handlers read the fields, resolve the level and hand
 * off to PregenRuns, and report turns the returned Result into chat. Config keys are written
 * through PreGenConfig, part toggles go through Parts, and reset deletes through PreGenSaveFile
 * while holding a lock on PregenRuns.class. Every handler returns 1 when it succeeds and 0 when it
 * refuses or fails.
 */
package com.example.pregen;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.io.IOException;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2181;
import net.minecraft.class_2264;
import net.minecraft.class_2265;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2784;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_7157;

/**
 * The settings are static, so they are shared by every command source: a change made by one
 * operator applies to the next start run by anyone.
 */
public class PreGenCommand {
    /**
     * Null means no dimension was chosen, and selectedLevel then falls back to the executing
     * source's own world. Only the key is stored, so the level is looked up again on every use.
     */
    private static volatile class_5321<net.minecraft.class_1937> selectedWorld = null;
    /**
     * The center is in block coordinates and stays at 0, 0 until /pregen center, spawn or
     * worldborder writes it.
     */
    private static volatile int centerX = 0;
    private static volatile int centerZ = 0;
    /**
     * The radius is half the side of a square or the diameter of a circle: start passes radius * 2
     * as the size, so a radius of 3,000 yields a 6,000-block area.
     */
    private static volatile int radius = 0; // 0 = not configured yet; the size must be given explicitly
    /**
     * /pregen worldborder resets this to SQUARE whatever was chosen before.
     */
    private static volatile ChunkBatchPlan.Shape shape = ChunkBatchPlan.Shape.SQUARE;

    /**
     * Registers PregenWorldsImpl's commands on the same dispatcher before the /pregen tree. The
     * buildContext and selection parameters are not read here.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher,
            class_7157 buildContext,
            class_2170.class_5364 selection) {
        PregenWorldsImpl.INSTANCE.registerCommands(dispatcher);

        // The requires predicate on the root covers every child, so all subcommands need
        // permission level 2 or the singleplayer owner; setPart adds a stricter check of its own.
        // The two size paths share a ceiling: world_k from 1 to 100 gives 1,000 to 100,000 blocks,
        // and a radius of at most 50,000 doubles to the same 100,000. Each /pregen set value is
        // range-checked by its argument type and converted to a string, so every key reaches
        // setConfig through the same path.
        dispatcher.register(class_2170.method_9247("pregen")
                .requires(source -> source.method_9259(2) || isSingleplayerOwner(source))
                // Size always comes explicitly from the command line:
                //   /pregen start                    -> radius set with /pregen radius|worldborder
                //   /pregen start <world_k>          -> world_k * 1,000 blocks
                //   /pregen start <world_k> profile  -> same, with profiling on
                .then(class_2170.method_9247("start")
                        .executes(ctx -> startPreGen(ctx.getSource()))
                        .then(class_2170.method_9244("world_k", IntegerArgumentType.integer(1, 100))
                                .executes(ctx -> startPreGen(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "world_k"), false))
                                .then(class_2170.method_9247("profile")
                                        .executes(ctx -> startPreGen(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "world_k"), true)))))
                // Area of the NEXT /pregen start; running tasks are never affected.
                .then(class_2170.method_9247("radius")
                        .executes(ctx -> showSettings(ctx.getSource()))
                        .then(class_2170.method_9244("blocks", IntegerArgumentType.integer(1, 50000))
                                .executes(ctx -> setRadius(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "blocks")))))
                .then(class_2170.method_9247("shape")
                        .executes(ctx -> showSettings(ctx.getSource()))
                        .then(class_2170.method_9247("square")
                                .executes(ctx -> setShape(ctx.getSource(), ChunkBatchPlan.Shape.SQUARE)))
                        .then(class_2170.method_9247("circle")
                                .executes(ctx -> setShape(ctx.getSource(), ChunkBatchPlan.Shape.CIRCLE))))
                // Derive the area from the current world border: square, centered at its center with
                // radius = border/2 capped at /pregen's largest intentional size (50,000 blocks).
                .then(class_2170.method_9247("worldborder")
                        .executes(ctx -> fromWorldBorder(ctx.getSource())))
                .then(class_2170.method_9247("spawn")
                        .executes(ctx -> fromSpawn(ctx.getSource())))
                .then(class_2170.method_9247("world")
                        .executes(ctx -> showSettings(ctx.getSource()))
                        .then(class_2170.method_9244("dimension", class_2181.method_9288())
                                .executes(ctx -> setWorld(ctx.getSource(),
                                        class_2181.method_9289(ctx, "dimension")))))
                .then(class_2170.method_9247("center")
                        .executes(ctx -> showSettings(ctx.getSource()))
                        .then(class_2170.method_9244("position", class_2264.method_9701())
                                .executes(ctx -> setCenter(ctx.getSource(),
                                        class_2264.method_9702(ctx, "position")))))
                .then(class_2170.method_9247("resume")
                        .executes(ctx -> resumePreGen(ctx.getSource())))
                .then(class_2170.method_9247("reset")
                        .executes(ctx -> resetSaveFile(ctx.getSource())))
                .then(class_2170.method_9247("stop")
                        .executes(ctx -> stopPreGen(ctx.getSource())))
                .then(class_2170.method_9247("status")
                        .executes(ctx -> statusPreGen(ctx.getSource())))
                // Part toggles: /pregen ufp|link|manager [on|off].
                .then(part(Parts.Part.UFP))
                .then(part(Parts.Part.LINK))
                .then(part(Parts.Part.MANAGER))
                .then(class_2170.method_9247("set")
                        .executes(ctx -> showConfig(ctx.getSource()))
                        .then(class_2170.method_9247("batch_size")
                                .executes(ctx -> showConfig(ctx.getSource()))
                                .then(class_2170.method_9244("blocks", IntegerArgumentType.integer(512, 10000))
                                        .executes(ctx -> setConfig(ctx.getSource(), "batch_size",
                                                Integer.toString(IntegerArgumentType.getInteger(ctx, "blocks"))))))
                        .then(class_2170.method_9247("threads")
                                .executes(ctx -> showConfig(ctx.getSource()))
                                .then(class_2170.method_9247("max")
                                        .executes(ctx -> setConfig(ctx.getSource(), "threads", "max")))
                                .then(class_2170.method_9244("count", IntegerArgumentType.integer(1, 128))
                                        .executes(ctx -> setConfig(ctx.getSource(), "threads",
                                                Integer.toString(IntegerArgumentType.getInteger(ctx, "count"))))))
                        .then(class_2170.method_9247("parallel_features")
                                .executes(ctx -> showConfig(ctx.getSource()))
                                .then(class_2170.method_9247("auto")
                                        .executes(ctx -> setConfig(ctx.getSource(), "parallel_features", "auto")))
                                .then(class_2170.method_9247("always")
                                        .executes(ctx -> setConfig(ctx.getSource(), "parallel_features", "always"))))
                        .then(class_2170.method_9247("skip_existing_chunks")
                                .executes(ctx -> showConfig(ctx.getSource()))
                                .then(class_2170.method_9244("keep", BoolArgumentType.bool())
                                        .executes(ctx -> setConfig(ctx.getSource(), "skip_existing_chunks",
                                                Boolean.toString(BoolArgumentType.getBool(ctx, "keep"))))))
                        .then(class_2170.method_9247("resume_after_restart")
                                .executes(ctx -> showConfig(ctx.getSource()))
                                .then(class_2170.method_9244("resume", BoolArgumentType.bool())
                                        .executes(ctx -> setConfig(ctx.getSource(), "resume_after_restart",
                                                Boolean.toString(BoolArgumentType.getBool(ctx, "resume"))))))
                        // The three generation depths.
                        .then(class_2170.method_9247("depth")
                                .executes(ctx -> showConfig(ctx.getSource()))
                                .then(class_2170.method_9247("full")
                                        .executes(ctx -> setConfig(ctx.getSource(), "depth", "full")))
                                .then(class_2170.method_9247("features")
                                        .executes(ctx -> setConfig(ctx.getSource(), "depth", "features")))
                                .then(class_2170.method_9247("terrain")
                                        .executes(ctx -> setConfig(ctx.getSource(), "depth", "terrain"))))));
    }

    /** One part: a no-arg status line plus "on"/"off". */
    private static com.mojang.brigadier.builder.LiteralArgumentBuilder<class_2168> part(Parts.Part part) {
        // The literal is named by part.key. The bare literal shows the state of every part, while
        // on and off change only this one part.
        return class_2170.method_9247(part.key)
                .executes(ctx -> showParts(ctx.getSource()))
                .then(class_2170.method_9247("on")
                        .executes(ctx -> setPart(ctx.getSource(), part, true)))
                .then(class_2170.method_9247("off")
                        .executes(ctx -> setPart(ctx.getSource(), part, false)));
    }

    /**
     * This handler needs only the root's permission, unlike setPart.
     */
    private static int showParts(class_2168 source) {
        source.method_9226(() -> class_2561.method_43470("§7[PreGen] " + Parts.describe()), false);
        return 1;
    }

    /**
     * Toggling a part requires level 4 or the singleplayer owner, which is stricter than the level
     * 2 needed by the rest of the tree.
     */
    private static int setPart(class_2168 source, Parts.Part part, boolean on) {
        if (!source.method_9259(4) && !isSingleplayerOwner(source)) {
            source.method_9213(class_2561
                    .method_43470("§c[PreGen] Turning a part of the mod on or off needs operator level 4."));
            return 0;
        }
        // Parts.set reports refusal through Outcome.done rather than by throwing. Its message is
        // sent as an error when done is false and as feedback otherwise.
        Parts.Outcome outcome = Parts.set(part, on);
        if (!outcome.done()) {
            source.method_9213(class_2561.method_43470("§c[PreGen] " + outcome.message()));
            return 0;
        }
        source.method_9226(() -> class_2561.method_43470("§a[PreGen] " + outcome.message()), true);
        return 1;
    }

    /**
     * The value is written at once to the file under PreGenMod.configDirectory. An IOException is
     * reported with its message, and the handler then returns 0.
     */
    private static int setConfig(class_2168 source, String key, String value) {
        try {
            PreGenConfig.set(PreGenMod.configDirectory, key, value);
        } catch (IOException e) {
            source.method_9213(class_2561.method_43470(
                    "§c[PreGen] Could not write config/ultrafastpregen.conf: " + e.getMessage()));
            return 0;
        }
        // The running state is checked only to choose the wording. The write above already
        // happened either way, and a running task keeps the settings it started with.
        String when = PregenRuns.isRunning()
                ? "the running task keeps its settings; the next /pregen start uses it"
                : "used from the next /pregen start";
        source.method_9226(
                () -> class_2561.method_43470("§a[PreGen] " + key + "=" + value
                        + " saved in config/ultrafastpregen.conf §7(" + when + ")"),
                true);
        return 1;
    }

    /**
     * The config is loaded from disk on each call, so the output reflects what the file holds now,
     * including edits made with /pregen set.
     */
    private static int showConfig(class_2168 source) {
        PreGenConfig config = PreGenConfig.load();
        // When the thread count comes from the CPU count, this shows for example "max (16)";
        // otherwise it shows the bare number.
        String threads = config.threadsFromCpuCount ? "max (" + config.threads + ")" : Integer.toString(config.threads);
        source.method_9226(() -> class_2561.method_43470(String.format(
                "§a[PreGen] batch_size=%d | threads=%s | parallel_features=%s | skip_existing_chunks=%b"
                        + " | resume_after_restart=%b | depth=%s §7(change with /pregen set <key> <value>; config/%s)",
                config.batchSizeBlocks, threads, config.alwaysParallelFeatures ? "always" : "auto",
                config.skipExistingChunks, config.resumeAfterRestart,
                config.depth.name().toLowerCase(java.util.Locale.ROOT), PreGenConfig.FILE_NAME)), false);
        return 1;
    }

    /**
     * This is true only for a player source whose profile passes the server's method_19466 check.
     * A source that is not a player, where method_44023 gives null, yields false. It is used both
     * by the root requirement and by setPart.
     */
    static boolean isSingleplayerOwner(class_2168 source) {
        class_3222 player = source.method_44023();
        return player != null && source.method_9211().method_19466(player.method_7334());
    }

    /**
     * The radius is read once into a local so the check and the size passed on agree. A value of 0
     * means it was never set, and the handler refuses with a hint instead of guessing a size. A
     * radius of 2,500 starts a 5,000-block run with profiling off.
     */
    private static int startPreGen(class_2168 source) {
        int chosen = radius;
        if (chosen <= 0) {
            source.method_9213(class_2561.method_43470("§e[PreGen] Choose the size first with "
                    + "/pregen radius <blocks> (or /pregen worldborder), or give it: /pregen start <world_k>."));
            return 0;
        }
        // selectedLevel has already sent the error when it returns null, so the handler only
        // returns 0 here.
        net.minecraft.class_3218 level = selectedLevel(source);
        if (level == null)
            return 0;
        return report(source, PregenRuns.start(level, chosen * 2, shape, centerX, centerZ, false));
    }

    /**
     * The explicit size ignores the stored radius but still uses the stored shape and center. For
     * example, world_k 5 gives 5 * 1000 = 5,000 blocks.
     */
    private static int startPreGen(class_2168 source, int worldK, boolean profile) {
        net.minecraft.class_3218 level = selectedLevel(source);
        if (level == null)
            return 0;
        return report(source, PregenRuns.start(level, worldK * 1000, shape, centerX, centerZ, profile));
    }

    /**
     * Only the radius changes here; the center and shape keep their values. The message shows the
     * area for blocks * 2.
     */
    private static int setRadius(class_2168 source, int blocks) {
        radius = blocks;
        source.method_9226(() -> class_2561.method_43470("§a[PreGen] Next /pregen start generates §f"
                + PregenRuns.areaText(blocks * 2, shape) + "§a" + runningNote()), true);
        return 1;
    }

    /**
     * The shape is stored for the next start, and only the word circle or square is echoed.
     */
    private static int setShape(class_2168 source, ChunkBatchPlan.Shape chosen) {
        shape = chosen;
        source.method_9226(() -> class_2561.method_43470("§a[PreGen] Next /pregen start generates a §f"
                + (chosen == ChunkBatchPlan.Shape.CIRCLE ? "circle" : "square") + "§a" + runningNote()), true);
        return 1;
    }

    /** Square area from the current world border: radius = border/2 (full enclosed size), center = its center. */
    private static int fromWorldBorder(class_2168 source) {
        // This overwrites the center, radius and shape all at once, while the selected dimension
        // is left as it is.
        net.minecraft.class_3218 level = selectedLevel(source);
        if (level == null) {
            return 0;
        }
        class_2784 border = level.method_8621();
        int maxRadius = 50000;
        // The radius is half the border size, floored and then clamped between 1 and 50,000. A
        // border of 1,001 gives 500.5, which becomes 500. A border of 1 gives 0.5, which floors to
        // 0 and is raised to 1. A border far wider than 100,000 is capped at 50,000.
        double half = border.method_11965() / 2.0;
        int chosen = (int) Math.max(1.0, Math.min(maxRadius, Math.floor(half)));
        // Math.floor rounds toward negative infinity, so a center at -0.5 becomes -1, where a
        // plain int cast would give 0.
        centerX = (int) Math.floor(border.method_11964());
        centerZ = (int) Math.floor(border.method_11980());
        radius = chosen;
        shape = ChunkBatchPlan.Shape.SQUARE;
        // The note is added only when the clamp actually cut the border's half-size.
        String limited = half > maxRadius ? " §7(the border is larger; this is /pregen's largest area)" : "";
        source.method_9226(() -> class_2561.method_43470(String.format(
                "§a[PreGen] From the world border: center §f[%d, %d]§a, %s%s§a. /pregen start generates it.",
                centerX, centerZ, PregenRuns.areaText(chosen * 2, ChunkBatchPlan.Shape.SQUARE), limited)), true);
        return 1;
    }

    /** Center the area on the world's spawn point (size still set by /pregen radius|worldborder). */
    private static int fromSpawn(class_2168 source) {
        // Only the center moves to the spawn point; the radius set earlier with /pregen radius or
        // worldborder is kept.
        net.minecraft.class_3218 level = selectedLevel(source);
        if (level == null) {
            return 0;
        }
        class_2338 spawn = level.method_43126();
        centerX = spawn.method_10263();
        centerZ = spawn.method_10260();
        source.method_9226(() -> class_2561.method_43470(String.format(
                "§a[PreGen] Next /pregen start is centered on the world spawn §f[%d, %d]§a%s",
                centerX, centerZ, runningNote())), true);
        return 1;
    }

    /** The selected dimension, or the executor's when no world was chosen. */
    private static net.minecraft.class_3218 selectedLevel(class_2168 source) {
        // The volatile field is read once so that the lookup and the error text use the same key.
        class_5321<net.minecraft.class_1937> worldKey = selectedWorld;
        net.minecraft.class_3218 level = worldKey != null ? source.method_9211().method_3847(worldKey)
                : source.method_9225();
        // A null level is reported here, once, so that every caller can simply return 0 without a
        // message of its own.
        if (level == null) {
            source.method_9213(class_2561.method_43470("§c[PreGen] World " + worldKey.method_29177()
                    + " is not loaded. Choose another with /pregen world <dimension>."));
        }
        return level;
    }

    private static int resumePreGen(class_2168 source) {
        net.minecraft.class_3218 level = selectedLevel(source);
        if (level == null)
            return 0;
        // Resume depends only on the selected level; the stored center, radius and shape are not
        // passed.
        return report(source, PregenRuns.resume(level));
    }

    /** Turn an outcome into chat: success echoes its message, refusals are reported. */
    private static int report(class_2168 source, PregenRuns.Result result) {
        // A refusal flagged as a warning is shown in yellow, any other refusal in red, and both
        // return 0. On success an empty message prints nothing, but the handler still returns 1.
        if (!result.started()) {
            source.method_9213(class_2561.method_43470((result.warning() ? "§e" : "§c") + "[PreGen] " + result.message()));
            return 0;
        }
        if (!result.message().isEmpty()) {
            source.method_9226(() -> class_2561.method_43470("§7[PreGen] " + result.message()), false);
        }
        return 1;
    }

    /** Forget the selected dimension's UFP save file; existing chunks are still skipped with skip_existing_chunks=true. */
    private static int resetSaveFile(class_2168 source) {
        // The lock on PregenRuns.class is held across the running check and the delete, so any
        // code locking the same object cannot start a run between the two steps.
        synchronized (PregenRuns.class) {
            net.minecraft.class_3218 level = selectedLevel(source);
            if (level == null) {
                return 0;
            }
            if (PregenRuns.isRunning()) {
                source.method_9213(class_2561.method_43470("§c[PreGen] Stop the running task before resetting its save file."));
                return 0;
            }
            try {
                // A false result from delete still counts as success and only reports that this
                // level has no save file.
                boolean deleted = PreGenSaveFile.delete(level);
                source.method_9226(() -> class_2561.method_43470(deleted
                        ? "§a[PreGen] Forgot Ultra Fast Pregen's progress in " + level.method_27983().method_29177()
                                + "; chunks that exist on disk are still kept while skip_existing_chunks=true."
                        : "§7[PreGen] " + level.method_27983().method_29177()
                                + " has no Ultra Fast Pregen save file."), true);
                return 1;
            } catch (IOException e) {
                source.method_9213(class_2561.method_43470("§c[PreGen] Could not delete the save file: " + e.getMessage()));
                return 0;
            }
        }
    }

    private static int setWorld(class_2168 source, net.minecraft.class_3218 level) {
        // Only the level's key is stored, so the level is looked up again at the next start. If it
        // is not loaded by then, selectedLevel reports it.
        selectedWorld = level.method_27983();
        source.method_9226(() -> class_2561
                .method_43470("§a[PreGen] Next /pregen start generates in §f"
                        + level.method_27983().method_29177() + "§a" + runningNote()),
                true);
        return 1;
    }

    private static int setCenter(class_2168 source, class_2265 position) {
        // Only the two horizontal coordinates of the position are kept.
        centerX = position.comp_638();
        centerZ = position.comp_639();
        source.method_9226(() -> class_2561.method_43470(
                String.format("§a[PreGen] Next /pregen start is centered on block §f[%d, %d]§a%s",
                        position.comp_638(), position.comp_639(), runningNote())),
                true);
        return 1;
    }

    /**
     * This is appended to setter confirmations so an operator knows that a change does not affect
     * a task already running.
     */
    private static String runningNote() {
        return PregenRuns.isRunning() ? " §7(the running task keeps its current settings)" : ".";
    }

    private static int showSettings(class_2168 source) {
        source.method_9226(() -> class_2561.method_43470(settingsLine()), false);
        return 1;
    }

    /**
     * Each field is read once into a local. A radius of 0 is described as a size to be given to
     * /pregen start, and a null world as the caller's current world. The status handler also uses
     * this line when no task is running.
     */
    private static String settingsLine() {
        class_5321<net.minecraft.class_1937> worldKey = selectedWorld;
        int chosen = radius;
        String area = chosen > 0 ? PregenRuns.areaText(chosen * 2, shape)
                : "a " + (shape == ChunkBatchPlan.Shape.CIRCLE ? "circle" : "square")
                        + " of the size given to /pregen start";
        return String.format(
                "§7[PreGen] Next start: world §f%s§7, center §f[%d, %d]§7, §f%s§7. Change with /pregen world, center, radius, shape, worldborder or spawn.",
                worldKey != null ? worldKey.method_29177().toString() : "your current world",
                centerX, centerZ, area);
    }

    /**
     * PregenRuns.stop returning false is treated as nothing running. Stopping is only requested,
     * and the task ends after its current batch.
     */
    private static int stopPreGen(class_2168 source) {
        if (!PregenRuns.stop()) {
            source.method_9213(class_2561.method_43470("§e[PreGen] No active pre-generation task is running."));
            return 0;
        }
        source.method_9226(() -> class_2561
                .method_43470("§6[PreGen] Cancellation request sent. Task will stop after finishing current batch."),
                true);
        return 1;
    }

    private static int statusPreGen(class_2168 source) {
        // With no task running, the status handler prints the next-start settings instead of
        // progress and still returns 1.
        DynamicBatchPreGen task = PregenRuns.current();
        if (task == null) {
            source.method_9226(() -> class_2561
                    .method_43470("§7[PreGen] Status: §eIdle §7(No active pre-generation task).\n" + settingsLine()),
                    false);
            return 1;
        }

        int current = task.getCurrentBatchIndex();
        int completedBatches = task.getCompletedBatchesCount();
        int total = task.getTotalBatchesCount();
        int completedChunks = task.getCompletedChunksCount();
        int totalChunks = task.getTotalWorldChunks();
        double overallSpeed = task.getRealtimeChunksPerSecond();
        // Total and free memory are each divided down to whole MB before the subtraction. For
        // example, 4,096 MB total and 1,536.7 MB free give 4,096 - 1,536 = 2,560 MB used.
        long totalMemoryMB = Runtime.getRuntime().totalMemory() / (1024 * 1024);
        long usedMemoryMB = totalMemoryMB - (Runtime.getRuntime().freeMemory() / (1024 * 1024));
        long maxMemoryMB = Runtime.getRuntime().maxMemory() / (1024 * 1024);

        // The text is built once before the feedback lambda, which only captures it. The %% prints
        // a literal percent sign, and the resumed-chunk count is labeled as chunks skipped because
        // they were already generated.
        String msg = String.format("§6========== [PreGen Status] ==========\n"
                + "§aOverall Progress: §e%.1f%%\n"
                + "§aCompleted Tiles: §e%d / %d\n"
                + "§aProcessed Chunks: §f%d / %d §7(%d skipped: already generated)\n"
                + "§aWorld: §f%s §7| §aCenter: §f[%d, %d]\n"
                + "§aCurrent Tile: §f%d §7Block [%d, %d]\n"
                + "§aOverall Speed: §f%.1f chunks/s\n"
                + "§aElapsed Time: §f%s §7| §aRemaining ETA: §e%s\n"
                + "§aJVM RAM Usage: §f%dMB / %dMB §7(Max: %dMB)\n"
                + "§6=====================================",
                task.getProgressPercent(),
                completedBatches, total,
                completedChunks, totalChunks, task.getResumedChunksCount(),
                task.getWorldName(), task.getCenterX(), task.getCenterZ(),
                current, task.getCurrentMinX(), task.getCurrentMinZ(),
                overallSpeed,
                DynamicBatchPreGen.formatDuration(task.getElapsedMillis()), task.getEstimatedRemainingTime(),
                usedMemoryMB, totalMemoryMB, maxMemoryMB);
        source.method_9226(() -> class_2561.method_43470(msg), false);
        return 1;
    }
}
