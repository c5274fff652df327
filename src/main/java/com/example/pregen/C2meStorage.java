/*
 * Gives WorldChunkIO a storage connection built from a region storage that it digs out of the
 * chunk worker by reflection. of searches the worker two levels deep for a class_2867 instance and
 * wraps it as the accessor. submit runs every task on one shared daemon thread and turns the
 * task's Either into a CompletableFuture. queued always answers null.
 */
package com.example.pregen;

import com.example.pregen.mixin.RegionFileStorageAccessor;
import com.mojang.datafixers.util.Either;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import net.minecraft.class_1923;
import net.minecraft.class_2867;
import net.minecraft.class_4698;

/**
 * The storage connection for a chunk worker whose own storage reads null, as under C2ME: the
 * region storage is found among the fields the worker (or what it holds) keeps, tasks run on one
 * thread of ours, and the saves the worker queues are not visible.
 */
record C2meStorage(RegionFileStorageAccessor storage) implements WorldChunkIO.StorageThread {
    /** One thread for every task, so a region file is never written from two threads at once. */
    private static final ExecutorService RUNNER = Executors.newSingleThreadExecutor(task -> {
        // A daemon thread, so a pending storage task never keeps the JVM from exiting.
        Thread thread = new Thread(task, "PreGen-Storage");
        thread.setDaemon(true);
        return thread;
    });

    static WorldChunkIO.StorageThread of(class_4698 worker) {
        // Depth 2 covers the worker's own fields and the fields of the objects those fields hold.
        Object storage = find(worker, 2);
        if (storage == null) {
            throw new IllegalStateException("The chunk worker " + worker.getClass().getName()
                    + " keeps no region storage that the pre-generator can write through");
        }
        return new C2meStorage((RegionFileStorageAccessor) storage);
    }

    /** The first region storage among the instance fields of {@code owner}, searched {@code depth} levels deep. */
    private static Object find(Object owner, int depth) {
        // Walks the class and then each superclass, stopping before Object, so private fields
        // declared in a parent class are found too.
        for (Class<?> type = owner.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                // Static fields are skipped because they are not part of this instance, and
                // primitives because they cannot hold a storage.
                if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) {
                    continue;
                }
                Object value;
                try {
                    // setAccessible can throw a RuntimeException when a module keeps its package
                    // closed; such a field is skipped instead of ending the search.
                    field.setAccessible(true);
                    value = field.get(owner);
                } catch (ReflectiveOperationException | RuntimeException unreadable) {
                    continue;
                }
                if (value instanceof class_2867) {
                    return value;
                }
                // Only objects of mods or Minecraft are searched further, not the JDK's.
                if (value != null && depth > 1 && !value.getClass().getName().startsWith("java.")) {
                    Object found = find(value, depth - 1);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public <T> CompletableFuture<T> submit(Supplier<Either<T, Exception>> task) {
        CompletableFuture<T> result = new CompletableFuture<>();
        RUNNER.execute(() -> {
            try {
                // A left value completes the future normally and a right one completes it
                // exceptionally. The catch makes sure the future always completes, even when the
                // task itself throws. Stages chained without an executor run on this storage
                // thread.
                task.get().ifLeft(result::complete).ifRight(result::completeExceptionally);
            } catch (Throwable failure) {
                result.completeExceptionally(failure);
            }
        });
        return result;
    }

    @Override
    public WorldChunkIO.QueuedSave queued(class_1923 pos) {
        // The worker's queue is not reachable, so the region file is taken as authoritative.
        return null;
    }
}
