/*
 * Implements the public pre-generation API as a single instance. The instance is registered
 * through UltraFastPregenApi.provide when install runs. Requests are checked against the running
 * server and loaded dimension, then forwarded to PregenRuns. Internal DynamicBatchPreGen tasks are
 * converted into PregenStatus snapshots. Static fire methods fan server and run events out to
 * registered listeners. The listener list is copy-on-write, so firing iterates a snapshot while
 * listeners are added or removed.
 */
package com.example.pregen;

import io.github.pongsapat3791.ultrafastpregen.api.PregenApi;
import io.github.pongsapat3791.ultrafastpregen.api.PregenListener;
import io.github.pongsapat3791.ultrafastpregen.api.PregenRequest;
import io.github.pongsapat3791.ultrafastpregen.api.PregenStatus;
import io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds;
import io.github.pongsapat3791.ultrafastpregen.api.StartResult;
import io.github.pongsapat3791.ultrafastpregen.api.UltraFastPregenApi;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.class_1923;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

public final class PregenApiImpl implements PregenApi {
   static final PregenApiImpl INSTANCE = new PregenApiImpl();
   private final List<PregenListener> listeners = new CopyOnWriteArrayList<>();
   /**
    * Volatile so the version set by install is visible to API callers on other threads; it reads
    * "unknown" until then.
    */
   private volatile String modVersion = "unknown";

   private PregenApiImpl() {
   }

   static void install(String version) {
      // The version is set before the instance is provided, so consumers never see the placeholder
      // once they can reach the API.
      INSTANCE.modVersion = version;
      UltraFastPregenApi.provide(INSTANCE);
   }

   public int apiVersion() {
      return 2;
   }

   public String modVersion() {
      return this.modVersion;
   }

   /**
    * Refuses without starting anything when no server is running or the dimension is not loaded.
    */
   public StartResult start(PregenRequest request) {
      MinecraftServer server = PregenRuns.server;
      if (server == null) {
         return StartResult.refused("No server is running.");
      } else {
         class_3218 level = PregenRuns.level(server, request.dimension());
         if (level == null) {
            return StartResult.refused("Dimension " + request.dimension() + " is not loaded.");
         } else {
            // Every shape other than CIRCLE maps to SQUARE.
            ChunkBatchPlan.Shape shape = request.shape() == PregenRequest.Shape.CIRCLE ? ChunkBatchPlan.Shape.CIRCLE : ChunkBatchPlan.Shape.SQUARE;
            return result(
               PregenRuns.start(
                  level,
                  Math.multiplyExact(request.radius(), 2),
                  shape,
                  request.centerX(),
                  request.centerZ(),
                  false,
                  request.batchSize(),
                  request.keepsExistingChunks()
               )
            );
         }
      }
   }

   public StartResult resume(String dimension) {
      MinecraftServer server = PregenRuns.server;
      if (server == null) {
         return StartResult.refused("No server is running.");
      } else {
         class_3218 level = PregenRuns.level(server, dimension);
         if (level == null) {
            return StartResult.refused("Dimension " + dimension + " is not loaded.");
         } else {
            return result(PregenRuns.resume(level));
         }
      }
   }

   private static StartResult result(PregenRuns.Result result) {
      // An empty message on a started run is replaced with "Started."; refusals pass their message
      // through unchanged.
      return !result.started() ? StartResult.refused(result.message()) : StartResult.started(result.message().isEmpty() ? "Started." : result.message(), status(result.task()));
   }

   public boolean stop() {
      return PregenRuns.stop();
   }

   public boolean isRunning() {
      return PregenRuns.isRunning();
   }

   public Optional<PregenStatus> status() {
      DynamicBatchPreGen task = PregenRuns.current();
      return task == null ? Optional.empty() : Optional.of(status(task));
   }

   public void addListener(PregenListener listener) {
      // Null and already-registered listeners are ignored, so a listener is called once per event.
      if (listener != null && !this.listeners.contains(listener)) {
         this.listeners.add(listener);
      }
   }

   public void removeListener(PregenListener listener) {
      this.listeners.remove(listener);
   }

   public PregenWorlds worlds() {
      return PregenWorldsImpl.INSTANCE;
   }

   public void declareCompatibleMixin(String mixinClassName) {
      WorldgenCompat.declareCompatibleMixin(mixinClassName, "API");
   }

   public void requireMinecraftTerrain(String modId, String reason) {
      WorldgenCompat.requireMinecraftTerrain(modId, reason);
   }

   /**
    * State precedence is running, then completed, then failed, otherwise stopped.
    */
   static PregenStatus status(DynamicBatchPreGen task) {
      PregenStatus.State state = task.isRunning()
         ? PregenStatus.State.RUNNING
         : (task.isCompleted() ? PregenStatus.State.COMPLETED : (task.hasFailed() ? PregenStatus.State.FAILED : PregenStatus.State.STOPPED));
      // The radius is half the width, never below 1: width 1 gives 1, width 1001 gives 500.
      int radius = Math.max(1, task.getSizeBlocks() / 2);
      PregenRequest request = task.getShape() == ChunkBatchPlan.Shape.CIRCLE
         ? PregenRequest.circle(task.getWorldName(), task.getCenterX(), task.getCenterZ(), radius)
         : PregenRequest.square(task.getWorldName(), task.getCenterX(), task.getCenterZ(), radius);
      return new PregenStatus(
         request,
         state,
         task.getTotalWorldChunks(),
         task.getCompletedChunksCount(),
         task.getKeptChunksCount(),
         task.getProgressPercent() / 100.0,
         task.getChunksPerSecond(),
         task.getElapsedMillis(),
         state.ended() ? -1L : task.getEstimatedRemainingMillis(),
         task.getCurrentStageName()
      );
   }

   static void fireServerStarted() {
      INSTANCE.each(PregenListener::onServerStarted);
   }

   static void fireServerStopping() {
      INSTANCE.each(PregenListener::onServerStopping);
   }

   static void fireStart(DynamicBatchPreGen task) {
      // The status is rebuilt for each listener, so every listener receives its own snapshot.
      INSTANCE.each(listener -> listener.onStart(status(task)));
   }

   static void fireProgress(DynamicBatchPreGen task) {
      INSTANCE.each(listener -> listener.onProgress(status(task)));
   }

   static void fireFinish(DynamicBatchPreGen task) {
      INSTANCE.each(listener -> listener.onFinish(status(task)));
   }

   static void fireChunksSaved(class_3218 level, List<class_1923> positions) {
      // Returns before building the array when nobody listens or nothing was saved.
      if (!INSTANCE.listeners.isEmpty() && level != null && !positions.isEmpty()) {
         String dimension = level.method_27983().method_29177().toString();
         long[] chunks = new long[positions.size()];

         for (int i = 0; i < chunks.length; i++) {
            chunks[i] = positions.get(i).method_8324();
         }

         // Each listener receives its own copy, so one listener changing the array cannot affect
         // the next.
         INSTANCE.each(listener -> listener.onChunksSaved(dimension, chunks.clone()));
      }
   }

   /**
    * Catches RuntimeException and LinkageError per listener, so one failing listener is logged and
    * the rest are still called. Other errors propagate to the caller.
    */
   private void each(Consumer<PregenListener> call) {
      if (!this.listeners.isEmpty()) {
         for (PregenListener listener : this.listeners) {
            try {
               call.accept(listener);
            } catch (RuntimeException | LinkageError failure) {
               PreGenMod.LOGGER.warn("[PreGen] An API listener ({}) failed", listener.getClass().getName(), failure);
            }
         }
      }
   }
}
