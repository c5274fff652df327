/*
 * Mixin accessor and invoker on the IO worker class_4698. It reads the worker's region storage and
 * its map of queued saves, and calls its private submission so that work runs on the worker's own
 * thread next to the saves already queued.
 */
package com.example.pregen.mixin;

import com.mojang.datafixers.util.Either;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.class_1923;
import net.minecraft.class_2867;
import net.minecraft.class_4698;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the IO worker's region storage and its queued saves, and invokes its private task
 * submission.
 */
@Mixin(class_4698.class)
public interface IOWorkerAccessor {
    /**
     * The class_2867 returned can be cast to RegionFileStorageAccessor, which targets that class.
     */
    @Accessor("field_21499")
    class_2867 pregen$getStorage();

    /**
     * Returns the worker's own map of saves not yet written. Its values are pending stores, read
     * through {@link PendingStoreAccessor}.
     */
    @Accessor("field_21500")
    Map<class_1923, ?> pregen$getPendingWrites();

    /**
     * Runs the task on the worker's storage thread.
     */
    @Invoker("method_23709")
    <T> CompletableFuture<T> pregen$submitTask(Supplier<Either<T, Exception>> task);
}
