/*
 * Gives callers the chunk map's holder lookups, its queue level supplier and its pending unload
 * map.
 */
package com.example.pregen.mixin;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.function.IntSupplier;

import net.minecraft.class_3193;
import net.minecraft.class_3898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the chunk map's chunk holder lookups, chunk queue level and pending unloads.
 */
@Mixin(class_3898.class)
public interface ChunkMapAccessor {

    /**
     * Both lookups take a long chunk position and return a class_3193 holder.
     */
    @Invoker("method_17255")
    class_3193 pregen$getUpdatingChunk(long chunkPos);

    @Invoker("method_17216")
    class_3193 pregen$getVisibleChunk(long chunkPos);

    @Invoker("method_17604")
    IntSupplier pregen$getChunkQueueLevel(long chunkPos);

    /**
     * The accessor returns the field's own map, so changes to it change the chunk map's pending
     * unloads.
     */
    @Accessor("field_18807")
    Long2ObjectLinkedOpenHashMap<class_3193> pregen$getPendingUnloads();
}
