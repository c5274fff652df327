package com.example.pregen.mixin;

import com.example.pregen.LitChunkTaker;
import com.mojang.datafixers.util.Pair;

import it.unimi.dsi.fastutil.objects.ObjectList;

import java.util.concurrent.CompletableFuture;
import java.util.function.IntSupplier;

import net.minecraft.class_1923;
import net.minecraft.class_1944;
import net.minecraft.class_2791;
import net.minecraft.class_2804;
import net.minecraft.class_2823;
import net.minecraft.class_2826;
import net.minecraft.class_3227;
import net.minecraft.class_3568;
import net.minecraft.class_3898;
import net.minecraft.class_3900;
import net.minecraft.class_3906;
import net.minecraft.class_4076;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Takes a chunk whose light has already been computed into the light engine
 * through two queued tasks: a pre-update task that applies the given light
 * layers and registers the chunk's non-empty sections, and a post-update task
 * that finishes the chunk and completes the returned future.
 */
@Mixin(class_3227.class)
public abstract class ThreadedLevelLightEngineMixin extends class_3568 implements LitChunkTaker {
    @Shadow @Final private class_3898 field_17257;
    @Shadow @Final private class_3906<class_3900.class_3946<Runnable>> field_17259;
    @Shadow @Final private ObjectList field_17256;

    /** {PRE_UPDATE, POST_UPDATE} from the engine's private task-type enum; null when
     *  no such enum is found, which makes pregen$takeLitChunk return null. */
    @Unique private static final Object[] pregen$TASK_TYPES = pregen$taskTypes();

    /**
     * Exists only so the class compiles against class_3568's constructor.
     */
    private ThreadedLevelLightEngineMixin(class_2823 chunkSource, boolean hasBlockLight, boolean hasSkyLight) {
        super(chunkSource, hasBlockLight, hasSkyLight);
    }

    /**
     * The body is replaced by the target's method. The AssertionError is thrown only if that does
     * not happen.
     */
    @Shadow private void method_14277() {
        throw new AssertionError();
    }

    /**
     * Matched by shape: a nested enum with exactly two constants, named PRE_UPDATE and then
     * POST_UPDATE in that order. Anything else gives null.
     */
    @Unique
    private static Object[] pregen$taskTypes() {
        try {
            for (Class<?> nested : class_3227.class.getDeclaredClasses()) {
                Object[] constants = nested.isEnum() ? nested.getEnumConstants() : null;
                if (constants != null && constants.length == 2
                        && "PRE_UPDATE".equals(((Enum) constants[0]).name())
                        && "POST_UPDATE".equals(((Enum) constants[1]).name())) {
                    return constants;
                }
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Inner classes could not be inspected: treat the enum as missing.
        }
        return null;
    }

    /** Queues a lane task that adds the runnable to the pending update list,
     *  flushing once 1000 updates are pending. */
    @Unique
    private void pregen$addTask(long chunkPos, IntSupplier chunkQueueLevel, Object taskType, Runnable task) {
        this.field_17259.method_16901(
                class_3900.method_17626(() -> {
                    this.field_17256.add(Pair.of(taskType, task));
                    // Once the pending list holds 1000 entries, method_14277 is called from inside
                    // the queued task.
                    if (this.field_17256.size() >= 1000) {
                        this.method_14277();
                    }
                }, chunkPos, chunkQueueLevel));
    }

    @Override
    public CompletableFuture<?> pregen$takeLitChunk(class_2791 chunkAccess,
                                                    class_2804[] blockMasks, class_2804[] skyMasks) {
        Object[] taskTypes = pregen$TASK_TYPES;
        // A null return tells the caller that the chunk was not taken.
        if (taskTypes == null) {
            return null;
        }

        class_1923 pos = chunkAccess.method_12004();
        long chunkLong = pos.method_8324();
        IntSupplier queueLevel = ((ChunkMapAccessor) this.field_17257).pregen$getChunkQueueLevel(chunkLong);
        int minSection = this.method_31929();

        // Cleared here and set again by the post-update task.
        chunkAccess.method_12020(false);

        // Pre-update: apply the light layers and register the chunk's non-empty sections.
        pregen$addTask(chunkLong, queueLevel, taskTypes[0], () -> {
            super.method_20601(pos, true);
            // The loop length comes from skyMasks, so blockMasks must be at least as long.
            for (int i = 0; i < skyMasks.length; i++) {
                // Section i sits at Y minSection + i. For example, with minSection -4, index 0 is
                // section -4 and index 5 is section 1.
                class_4076 sectionPos = class_4076.method_18681(pos, minSection + i);
                class_2804 blockMask = blockMasks[i];
                // Block layers are skipped when null or when method_12146 returns true. Sky layers
                // are skipped only when null.
                if (blockMask != null && !blockMask.method_12146()) {
                    super.method_15558(class_1944.field_9282, sectionPos, blockMask);
                }
                if (skyMasks[i] != null) {
                    super.method_15558(class_1944.field_9284, sectionPos, skyMasks[i]);
                }
            }
            class_2826[] sections = chunkAccess.method_12006();
            // Expects the sections array to hold at least method_32890 entries. Sections for which
            // method_38292 returns true are not registered.
            for (int i = 0; i < chunkAccess.method_32890(); i++) {
                if (!sections[i].method_38292()) {
                    super.method_15551(class_4076.method_18681(pos, this.field_27339.method_31604(i)), false);
                }
            }
        });

        // Post-update: finish the chunk and complete the future.
        CompletableFuture<Void> taken = new CompletableFuture<>();
        // Queued after the pre-update task with the same chunk key and queue level.
        pregen$addTask(chunkLong, queueLevel, taskTypes[1], () -> {
            try {
                super.method_15512(pos, true);
                super.method_20601(pos, false);
                // Reached only when both super calls succeed. On failure the flag set to false
                // above stays false.
                chunkAccess.method_12020(true);
                taken.complete(null);
            } catch (Throwable thrown) {
                // The future fails before the rethrow, so waiters see the error while the queue
                // still receives it.
                taken.completeExceptionally(thrown);
                throw thrown;
            }
        });
        return taken;
    }
}
