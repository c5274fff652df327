// Stand-in for Minecraft's class_3906 (mailbox: handles its messages one at a time, in order, on an executor), written for this project's callers.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public final class class_3906<T> {
    private final Queue<T> queue = new ConcurrentLinkedQueue<>();
    private final AtomicBoolean scheduled = new AtomicBoolean();
    private final Executor executor;
    private final Consumer<T> handler;

    public class_3906(Executor executor, Consumer<T> handler) {
        this.executor = executor;
        this.handler = handler;
    }

    public void method_16901(T message) {
        queue.add(message);
        schedule();
    }

    private void schedule() {
        if (!queue.isEmpty() && scheduled.compareAndSet(false, true)) {
            executor.execute(this::drain);
        }
    }

    /**
     * This drains the whole queue in one executor run; Minecraft's mailbox handles one message per
     * run and then reschedules itself.
     */
    private void drain() {
        try {
            for (T message; (message = queue.poll()) != null; ) {
                handler.accept(message);
            }
        } finally {
            scheduled.set(false);
            schedule();
        }
    }
}
