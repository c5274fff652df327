/*
 * Mixin accessor and invoker on class_2867, the storage that IOWorkerAccessor returns. It gives
 * the storage's folder, its cache of open class_2861 handles keyed by a long per region, and its
 * lookup that opens or reuses the handle for a chunk. A handle obtained this way can be cast to
 * RegionFileInvoker.
 */
package com.example.pregen.mixin;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.class_1923;
import net.minecraft.class_2861;
import net.minecraft.class_2867;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the region storage's folder and open region cache, and invokes its region file lookup.
 */
@Mixin(class_2867.class)
public interface RegionFileStorageAccessor {
    @Accessor("field_18690")
    Path pregen$getFolder();

    /**
     * Returns the storage's own cache, keyed by region, so changes made through it change which
     * handles the storage uses.
     */
    @Accessor("field_17657")
    Long2ObjectLinkedOpenHashMap<class_2861> pregen$getRegionCache();

    /**
     * Opens the region file holding the chunk, or returns its cached handle.
     */
    @Invoker("method_12440")
    class_2861 pregen$getRegionFile(class_1923 chunkPos) throws IOException;
}
