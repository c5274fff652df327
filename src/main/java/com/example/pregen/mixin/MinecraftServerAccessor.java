/*
 * Gives callers the server's level map, its executor and its storage source.
 */
package com.example.pregen.mixin;

import java.util.Map;
import java.util.concurrent.Executor;

import net.minecraft.class_1937;
import net.minecraft.class_32;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the server's level map, executor and storage source.
 */
@Mixin(MinecraftServer.class)
public interface MinecraftServerAccessor {

    /**
     * The returned map is the server's own field, so edits reach the server's level table.
     */
    @Accessor("field_4589")
    Map<class_5321<class_1937>, class_3218> pregen$getLevels();

    @Accessor("field_17200")
    Executor pregen$getExecutor();

    @Accessor("field_23784")
    class_32.class_5143 pregen$getStorageSource();
}
