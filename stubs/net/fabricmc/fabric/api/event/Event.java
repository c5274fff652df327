// Stand-in for Fabric API's Event (listeners of one callback type, called through one invoker), written for this project's callers.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    /** combine turns the live listener list into one callback that calls each listener. */
    public Event(Function<List<T>, T> combine) {
        this.invoker = combine.apply(listeners);
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    public T invoker() {
        return invoker;
    }
}
