/*
 * Overwrites chunks the server already holds with chunks from an InMemoryChunkGrid, or replays
 * recorded edge writes into them. Every path splits its positions into slices of SLICE and submits
 * each slice as one server task through method_5385, then blocks the calling thread on that task
 * with a 120-second limit before submitting the next. The package-level apply overloads only
 * choose which positions to pass: grid cores minus a keep set, or an explicit lit set. The private
 * apply first waits for every holder's pending future and only then replaces chunks, one slice at
 * a time. Holder lookup tries the updating map, then the visible map, then pending unloads, so
 * chunks on their way out are still found.
 */
package com.example.pregen;

import com.example.pregen.mixin.ChunkMapAccessor;

import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.minecraft.class_1299;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2672;
import net.minecraft.class_2791;
import net.minecraft.class_2806;
import net.minecraft.class_2818;
import net.minecraft.class_2821;
import net.minecraft.class_2839;
import net.minecraft.class_2902;
import net.minecraft.class_3193;
import net.minecraft.class_3215;
import net.minecraft.class_3218;
import net.minecraft.class_3341;
import net.minecraft.class_4076;
import net.minecraft.class_4296;
import net.minecraft.class_6755;
import net.minecraft.class_6762;
import net.minecraft.server.MinecraftServer;

/** Replaces the contents of chunks the server already holds with generated ones. */
final class LoadedChunkRegeneration {
    /** Positions handled per server task. */
    private static final int SLICE = 16;

    /** How long to wait for one server task. */
    private static final long TIMEOUT_SECONDS = 120;

    private LoadedChunkRegeneration() {
    }

    /**
     * Passes an empty keep set and false, so every core position of the grid is replaced,
     * including chunks that are already full.
     */
    static void apply(class_3218 level, InMemoryChunkGrid generated) {
        apply(level, generated, LongSets.EMPTY_SET, false);
    }

    /** Replaces every core not named in {@code keep}, optionally leaving
     *  chunks that are already full alone. */
    static void apply(class_3218 level, InMemoryChunkGrid generated,
                      LongSet keep, boolean skipFullOutsiders) {
        // Filtering keeps the order of getCorePositions; for example, cores [A, B, C] with keep
        // {B} become [A, C], and a duplicated core would be replaced twice.
        apply(level,
                Arrays.stream(generated.getCorePositions())
                        .filter(pos -> !keep.contains(pos)).toArray(),
                generated, skipFullOutsiders);
    }

    /** Replaces exactly the given positions. */
    static void applyLit(class_3218 level, InMemoryChunkGrid generated, LongSet lit) {
        // Positions come from the lit set rather than from the grid's cores, and full chunks are
        // never skipped; generated.getChunk must have a chunk for each of them.
        apply(level, lit.toLongArray(), generated, false);
    }

    /**
     * The first server task only collects futures and returns their allOf without joining it, so
     * the server thread never blocks on saves; the combined future is awaited separately on the
     * calling thread.
     */
    private static void apply(class_3218 level, long[] positions, InMemoryChunkGrid generated, boolean skipFullOutsiders) {
        MinecraftServer server = level.method_8503();
        // Pending saves drain before anything is replaced.
        CompletableFuture<Void> saving = await(server.method_5385(() -> {
            ChunkMapAccessor chunkMap = (ChunkMapAccessor) level.method_14178().field_17254;
            List<CompletableFuture<?>> pending = new ArrayList<>();
            for (long pos : positions) {
                class_3193 holder = holder(chunkMap, pos);
                // Positions with no holder add nothing to the wait.
                if (holder != null) {
                    pending.add(holder.method_14000());
                }
            }
            return CompletableFuture.allOf(pending.toArray(new CompletableFuture[0]));
        }), "server chunk list");
        await(saving, "pending chunk saves");

        // Forty positions, for example, give the slices [0,16), [16,32) and [32,40), each as its
        // own server task awaited in turn, instead of one long task.
        for (int start = 0; start < positions.length; start += SLICE) {
            // Returning here leaves earlier slices replaced and later ones untouched, without
            // raising an error.
            if (!server.method_3806()) return;
            int from = start;
            int to = Math.min(positions.length, start + SLICE);
            await(server.method_5385(() -> {
                ChunkMapAccessor chunkMap = (ChunkMapAccessor) level.method_14178().field_17254;
                for (int i = from; i < to; i++) {
                    long pos = positions[i];
                    class_3193 holder = holder(chunkMap, pos);
                    class_2791 target = holder == null ? null : holder.method_60471();
                    // The full-chunk check runs on the holder's chunk before any unwrapping.
                    if (skipFullOutsiders && WorldChunkIO.isFull(target)) continue;
                    // A wrapping proto chunk stands for the chunk it wraps.
                    if (target instanceof class_2821 wrapper) {
                        target = wrapper.method_12240();
                    }
                    if (target != null) {
                        // The packed position is split into x and z to fetch the matching
                        // generated chunk.
                        replace(level, target, generated.getChunk(class_1923.method_8325(pos), class_1923.method_8332(pos)));
                    }
                }
                return null;
            }), "loaded chunk replacement");
        }
    }

    /** Applies recorded edge writes to the chunks held at the listed positions. */
    static void applyWrites(class_3218 level, Map<Long, List<SeamWrites.Write>> writes) {
        MinecraftServer server = level.method_8503();
        // Keys are copied into an array so slices can address them by index; each position's list
        // is looked up again inside the task.
        long[] positions = writes.keySet().stream().mapToLong(Long::longValue).toArray();
        for (int start = 0; start < positions.length; start += SLICE) {
            if (!server.method_3806()) return;
            int from = start;
            int to = Math.min(positions.length, start + SLICE);
            await(server.method_5385(() -> {
                ChunkMapAccessor chunkMap = (ChunkMapAccessor) level.method_14178().field_17254;
                for (int i = from; i < to; i++) {
                    class_3193 holder = holder(chunkMap, positions[i]);
                    class_2791 target = holder == null ? null : holder.method_60471();
                    if (target instanceof class_2821 wrapper) target = wrapper.method_12240();
                    if (target != null) write(level, target, writes.get(positions[i]));
                }
                return null;
            }), "edge writes into held chunks");
        }
    }

    /**
     * Live chunks are written through the level with flags 18, other chunks directly; in both
     * cases the old block entity at the position is removed first.
     */
    private static void write(class_3218 level, class_2791 target, List<SeamWrites.Write> list) {
        class_2338.class_2339 at = new class_2338.class_2339();
        boolean touched = false;
        for (SeamWrites.Write write : list) {
            // One mutable position is reused for every write in the list.
            at.method_10103(write.x(), write.y(), write.z());
            // Positions whose block changed since the write was recorded are left alone.
            if (target.method_8320(at) != write.before()) continue;
            if (target instanceof class_2818) {
                level.method_8652(at, write.after(), 18);
            } else {
                target.method_12010(at, write.after(), false);
                // Only when the new state's method_26227().method_15769() is false is the position
                // passed on to method_12039.
                if (!write.after().method_26227().method_15769()) {
                    target.method_12039(at.method_10062());
                }
            }
            target.method_12041(at);
            if (write.blockEntity() != null) {
                // The recorded data is passed through method_10553 before it is handed to the
                // chunk.
                target.method_12042(write.blockEntity().method_10553());
            }
            touched = true;
        }
        // A changed proto chunk loses its light and is marked for saving.
        if (touched && !(target instanceof class_2818)) {
            target.method_12020(false);
            target.method_12008(true);
        }
    }

    /**
     * Each of the three checked failures becomes an IllegalStateException naming the step; an
     * interrupt sets the thread's flag again, and an execution failure carries the task's own
     * exception as its cause.
     */
    private static <T> T await(CompletableFuture<T> future, String step) {
        try {
            return future.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException error) {
            throw new IllegalStateException("Timed out waiting for " + step + " (is the server thread busy?)", error);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for " + step, error);
        } catch (ExecutionException error) {
            throw new IllegalStateException(step + " failed", error.getCause());
        }
    }

    private static class_3193 holder(ChunkMapAccessor chunkMap, long pos) {
        class_3193 holder = chunkMap.pregen$getUpdatingChunk(pos);
        if (holder == null) holder = chunkMap.pregen$getVisibleChunk(pos);
        // A position missing from all three maps yields null, which callers treat as no chunk to
        // change.
        return holder == null ? chunkMap.pregen$getPendingUnloads().get(pos) : holder;
    }

    /** Whether all eight neighbouring chunks are loaded. */
    private static boolean neighborsLoaded(class_3218 level, class_1923 core) {
        // Checks the ring dx, dz in -1..1 without the centre, stopping at the first missing chunk;
        // for core (5, 7) that covers x 4..6 and z 6..8.
        class_3215 source = level.method_14178();
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                if (dx == 0 && dz == 0) continue;
                if (source.method_21730(core.field_9181 + dx, core.field_9180 + dz) == null) return false;
            }
        }
        return true;
    }

    /** Writes generated data into the held chunk, whether live or proto. */
    private static void replace(class_3218 level, class_2791 target, class_2839 generated) {
        class_2818 live = target instanceof class_2818 chunk ? chunk : null;
        // The positions are copied first because removal changes the collection being iterated.
        for (class_2338 pos : List.copyOf(target.method_12021())) {
            target.method_12041(pos);
        }
        if (live != null) live.method_38289();
        // Only references are copied, so target and generated share section objects afterwards;
        // the copy length comes from target, so generated needs at least that many sections.
        System.arraycopy(generated.method_12006(), 0, target.method_12006(), 0, target.method_12006().length);
        // A live chunk only takes the heightmaps of the full status.
        for (Map.Entry<class_2902.class_2903, class_2902> entry : generated.method_12011()) {
            if (live != null && !class_2806.field_12803.method_12160().contains(entry.getKey())) {
                continue;
            }
            // A proto target takes every heightmap type the generated chunk has.
            target.method_12037(entry.getKey(), entry.getValue().method_12598());
        }
        target.method_12034(generated.method_12016());
        target.method_12183(generated.method_12179());
        target.method_39294(null);
        target.method_12028(0L);
        // Copied by reference with the target's length, like the sections above.
        System.arraycopy(generated.method_12012(), 0, target.method_12012(), 0, target.method_12012().length);
        target.method_51522();
        // The target takes its light flag from the generated chunk.
        target.method_12020(generated.method_12038());

        if (live != null) {
            // Both chunks get the level's method_8510 value; fresh is built only so its block
            // entities and ticks can be moved into live.
            class_2818 fresh = new class_2818(level, generated, null);
            fresh.method_20530(level.method_8510());
            live.method_20530(level.method_8510());
            class_1923 pos = live.method_12004();
            // Drop the ticks scheduled in the old chunk's column.
            class_3341 bounds = new class_3341(pos.method_8326(), level.method_31607(), pos.method_8328(),
                    pos.method_8327(), level.method_31600() - 1, pos.method_8329());
            // The bounds cover the whole chunk column from the level's bottom to its top, and the
            // same box is cleared in both tick schedulers.
            level.method_14196().method_39380(bounds);
            level.method_14179().method_39380(bounds);
            // Block entities and ticks come over from a live chunk built on the generated data.
            fresh.method_12214().values().forEach(live::method_12007);
            generated.method_12316().values().forEach(live::method_12042);
            ((class_6755) fresh.method_12013()).method_39372().forEach(((class_6762) live.method_12013())::method_39363);
            ((class_6755) fresh.method_12014()).method_39372().forEach(((class_6762) live.method_12014())::method_39363);
            live.method_31713();
            // Each live section is passed to the level's method_19494 together with its section
            // position.
            for (int section = 0; section < live.method_12006().length; section++) {
                level.method_19494()
                        .method_19510(class_4076.method_18681(pos, live.method_31604(section)),
                        live.method_12006()[section]);
            }
            // The chunk is only passed to method_12221 when all eight neighbours are present.
            if (neighborsLoaded(level, pos)) {
                live.method_12221();
            }
            // Resend the chunk to every player watching it.
            class_2672 packet = new class_2672(live, level.method_14178().method_17293(), null, null);
            level.method_14178().field_17254.method_17210(pos, false)
                    .forEach(player -> player.field_13987.method_14364(packet));
        } else {
            // A proto target takes the generated block entities, their extra data and the
            // generated ticks, each tick rebuilt with method_39400(0L, 0L).
            generated.method_12309().values().forEach(target::method_12007);
            generated.method_12316().values().forEach(target::method_12042);
            ((class_4296) generated.method_12013()).method_39399()
                    .forEach(tick -> target.method_12013().method_39363(tick.method_39400(0L, 0L)));
            ((class_4296) generated.method_12014()).method_39399()
                    .forEach(tick -> target.method_12014().method_39363(tick.method_39400(0L, 0L)));
            // The held proto chunk's entities are replaced by the generated ones, spawned into the level.
            ((class_2839) target).method_12295().clear();
            // Spawning is skipped when the generated chunk has no entities.
            if (!generated.method_12295().isEmpty()) {
                level.method_31426(class_1299.method_31489(generated.method_12295(), level));
            }
            ((class_2839) target).method_17032(level.method_14178().method_17293());
            ((RegeneratedChunk) target).pregen$markRegenerated();
            ((class_2839) target).method_12308(class_2806.field_12803);
        }
        // Both branches end by setting the target's method_12008 flag.
        target.method_12008(true);
    }

}
