// Stand-in for Minecraft's class_2378 (registry of values by location), written for this project's callers.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class class_2378<T> {
    private final Map<class_2960, T> byId = new LinkedHashMap<>();
    private final Map<T, class_2960> ids = new LinkedHashMap<>();

    public T register(String id, T value) {
        // A duplicate id silently overwrites here, while Minecraft's registries reject duplicate
        // keys.
        byId.put(class_2960.method_60654(id), value);
        ids.put(value, class_2960.method_60654(id));
        return value;
    }

    public Optional<T> method_17966(class_2960 id) {
        return Optional.ofNullable(byId.get(id));
    }

    public class_2960 idOf(T value) {
        return ids.get(value);
    }
}
