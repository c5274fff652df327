// Stand-in for Minecraft's class_5321 (resource key: registry plus location, interned), written for this project's callers.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class class_5321<T> {
    private static final Map<String, class_5321<?>> KEYS = new ConcurrentHashMap<>();
    private static final class_2960 ROOT = class_2960.method_60654("root");
    private final class_2960 registry;
    private final class_2960 location;

    private class_5321(class_2960 registry, class_2960 location) {
        this.registry = registry;
        this.location = location;
    }

    @SuppressWarnings("unchecked")
    private static <T> class_5321<T> of(class_2960 registry, class_2960 location) {
        return (class_5321<T>) KEYS.computeIfAbsent(registry + " / " + location, k -> new class_5321<>(registry, location));
    }

    /** The key naming a registry itself. */
    public static <T> class_5321<class_2378<T>> ofRegistry(class_2960 location) {
        return of(ROOT, location);
    }

    public static <T> class_5321<T> method_29179(class_5321<? extends class_2378<T>> registry, class_2960 location) {
        return of(registry.location, location);
    }

    public class_2960 method_29177() {
        return location;
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registry + " / " + location + "]";
    }
}
