// Stand-in for Minecraft's id map of block states (unnamed in the project's code), written for this project's callers.
package net.minecraft;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public final class class_2361<T> {
    private final List<T> byId = new ArrayList<>();
    private final Map<T, Integer> ids = new IdentityHashMap<>();

    synchronized void add(T value) {
        ids.put(value, byId.size());
        byId.add(value);
    }

    /** The value's id, or -1 when it has none. */
    public int getId(T value) {
        Integer id = ids.get(value);
        return id == null ? -1 : id;
    }

    public T byId(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id) : null;
    }

    public int size() {
        return byId.size();
    }
}
