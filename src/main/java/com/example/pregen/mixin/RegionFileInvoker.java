/*
 * Mixin invoker that calls class_2861's method_21874 with a chunk position and a buffer that is
 * already framed, so a caller can write prepared bytes itself. An IOException reaches the caller.
 */
package com.example.pregen.mixin;

import java.io.IOException;
import java.nio.ByteBuffer;

import net.minecraft.class_1923;
import net.minecraft.class_2861;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Invokes the region file's protected write of an already framed chunk payload.
 */
@Mixin(class_2861.class)
public interface RegionFileInvoker {
    @Invoker("method_21874") void pregen$write(class_1923 pos, ByteBuffer frame) throws IOException;
}
