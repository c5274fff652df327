// Stand-in for Minecraft's class_4698 (chunk IO worker: tasks run in order on its own thread), written for this project's callers.
package net.minecraft;

import com.mojang.datafixers.util.Either;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

public class class_4698 implements AutoCloseable {
    private final class_2867 field_21499;
    /** Chunks waiting to be written; touched on the worker thread only. */
    private final Map<class_1923, class_4699> field_21500 = new LinkedHashMap<>();
    private final ExecutorService thread;

    public class_4698(class_9240 info, java.nio.file.Path folder, boolean sync) {
        this.field_21499 = new class_2867(info, folder, sync);
        this.thread = Executors.newSingleThreadExecutor(task -> {
            Thread t = new Thread(task, "IOWorker-" + info.type() + "-" + info.dimension());
            t.setDaemon(true);
            return t;
        });
    }

    /** Runs the task on the worker thread; a left completes the future, a right fails it. */
    private <T> CompletableFuture<T> method_23709(Supplier<Either<T, Exception>> task) {
        CompletableFuture<T> result = new CompletableFuture<>();
        thread.execute(() -> {
            try {
                task.get().ifLeft(result::complete).ifRight(result::completeExceptionally);
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result;
    }

    public CompletableFuture<Optional<class_2487>> method_31738(class_1923 pos) {
        return method_23709(() -> {
            class_4699 pending = field_21500.get(pos);
            if (pending != null) return Either.left(Optional.ofNullable(pending.field_21503).map(class_2487::method_10553));
            try {
                return Either.left(Optional.ofNullable(field_21499.read(pos)));
            } catch (IOException e) {
                return Either.right(e);
            }
        });
    }

    /** Queues the chunk's data and writes it on the worker thread; a later store before the write replaces it. */
    public CompletableFuture<Void> method_27939(class_1923 pos, class_2487 data) {
        return method_23709(() -> {
            class_4699 pending = field_21500.computeIfAbsent(pos, p -> new class_4699(data));
            pending.field_21503 = data;
            thread.execute(() -> flush(pos));
            return Either.<CompletableFuture<Void>, Exception>left(pending.result);
        }).thenCompose(written -> written);
    }

    private void flush(class_1923 pos) {
        class_4699 pending = field_21500.remove(pos);
        if (pending == null) return;
        try {
            if (pending.field_21503 != null) field_21499.write(pos, pending.field_21503);
            pending.result.complete(null);
        } catch (Throwable t) {
            pending.result.completeExceptionally(t);
        }
    }

    /**
     * A second close is not guarded here, so the executor rejects its flush task, while
     * Minecraft's worker ignores repeated closes.
     */
    @Override
    public void close() throws IOException {
        // What is queued is written before the thread stops taking tasks.
        method_23709(() -> {
            new java.util.ArrayList<>(field_21500.keySet()).forEach(this::flush);
            return Either.<Void, Exception>left(null);
        }).join();
        thread.shutdown();
        try {
            thread.awaitTermination(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        field_21499.close();
    }

    public static class class_4699 {
        class_2487 field_21503;
        final CompletableFuture<Void> result = new CompletableFuture<>();

        class_4699(class_2487 data) {
            this.field_21503 = data;
        }
    }
}
