// Stand-in for Minecraft's class_3227 (server light engine: light tasks queued per chunk and run in batches on its mailbox), written for this project's callers.
package net.minecraft;

import com.mojang.datafixers.util.Pair;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectList;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public class class_3227 extends class_3568 {
    private final class_3898 field_17257;
    private final class_3906<class_3900.class_3946<Runnable>> field_17259;
    private final ObjectList<Pair<TaskType, Runnable>> field_17256 = new ObjectArrayList<>();

    public class_3227(class_2823 source, class_3898 chunkMap, boolean hasSkyLight, Executor executor) {
        super(source, true, hasSkyLight);
        this.field_17257 = chunkMap;
        this.field_17259 = new class_3906<>(executor, message -> {
            message.task().run();
            if (!field_17256.isEmpty()) method_14277();
        });
    }

    private void addTask(class_1923 pos, TaskType type, Runnable task) {
        // Every task is queued at level 0 here; Minecraft's engine passes the chunk's current
        // level instead.
        field_17259.method_16901(class_3900.method_17626(() -> {
            field_17256.add(Pair.of(type, task));
            // The threshold is fixed at 1000 here; Minecraft's engine reads it from a batch size
            // that can be set.
            if (field_17256.size() >= 1000) method_14277();
        }, pos.method_8324(), () -> 0));
    }

    private CompletableFuture<class_2791> afterUpdate(class_1923 pos, class_2791 chunk, Runnable then) {
        CompletableFuture<class_2791> done = new CompletableFuture<>();
        addTask(pos, TaskType.POST_UPDATE, () -> {
            then.run();
            done.complete(chunk);
        });
        return done;
    }

    /** Runs the pending tasks: first the pre-update ones, then the light updates, then the post-update ones. */
    private void method_14277() {
        // This run takes every pending task at once; Minecraft's engine takes at most its batch
        // size per run and leaves the rest queued.
        List<Pair<TaskType, Runnable>> tasks = new ArrayList<>(field_17256);
        field_17256.clear();
        for (Pair<TaskType, Runnable> task : tasks) {
            if (task.getFirst() == TaskType.PRE_UPDATE) task.getSecond().run();
        }
        do {
            method_15516();
        } while (method_15518());
        for (Pair<TaskType, Runnable> task : tasks) {
            if (task.getFirst() == TaskType.POST_UPDATE) task.getSecond().run();
        }
    }

    public void method_20386(class_1923 pos) {
        addTask(pos, TaskType.PRE_UPDATE, () -> {
            method_15512(pos, false);
            method_20601(pos, false);
        });
    }

    public CompletableFuture<class_2791> method_51285(class_2791 chunk, boolean lit) {
        class_1923 pos = chunk.method_12004();
        addTask(pos, TaskType.PRE_UPDATE, () -> {
            class_2826[] sections = chunk.method_12006();
            for (int i = 0; i < chunk.method_32890(); i++) {
                if (!sections[i].method_38292()) method_15551(class_4076.method_18681(pos, chunk.method_31604(i)), false);
            }
            method_15512(pos, true);
            method_20601(pos, lit);
        });
        return afterUpdate(pos, chunk, () -> { });
    }

    public CompletableFuture<class_2791> method_17310(class_2791 chunk, boolean lit) {
        class_1923 pos = chunk.method_12004();
        chunk.method_12020(false);
        addTask(pos, TaskType.PRE_UPDATE, () -> {
            if (!lit) method_51471(pos);
        });
        return afterUpdate(pos, chunk, () -> {
            chunk.method_12020(true);
            method_20601(pos, false);
        });
    }

    /** Completes once every task queued before it has run. */
    public CompletableFuture<?> method_53694(int chunkX, int chunkZ) {
        return afterUpdate(new class_1923(chunkX, chunkZ), null, () -> { });
    }

    /** Runs whatever tasks are pending, on the mailbox. */
    public void method_17303() {
        field_17259.method_16901(class_3900.method_17626(() -> { }, Long.MAX_VALUE, () -> 0));
    }

    enum TaskType {
        PRE_UPDATE,
        POST_UPDATE
    }
}
