package com.example.pregen.mixin;

import com.example.pregen.PregenRuns;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Notifies PregenRuns when the server is created, on each tick, and when it stops.
 * See {@link com.example.pregen.PregenRuns} for more information.
 */
@Mixin(MinecraftServer.class)
public abstract class MinecraftServerMixin {

    /**
     * Runs after the constructor completes, so the server's fields are already assigned.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void pregen$created(CallbackInfo ci) {
        PregenRuns.onServerCreated((MinecraftServer) (Object) this);
    }

    /**
     * Runs at the start of each tick, before the server's own tick work.
     */
    @Inject(method = "method_3748", at = @At("HEAD"))
    private void pregen$ticking(CallbackInfo ci) {
        PregenRuns.onServerTick((MinecraftServer) (Object) this);
    }

    /**
     * Runs before the server's own stopping work.
     */
    @Inject(method = "method_3782", at = @At("HEAD"))
    private void pregen$stopping(CallbackInfo ci) {
        PregenRuns.onServerStopping((MinecraftServer) (Object) this);
    }
}
