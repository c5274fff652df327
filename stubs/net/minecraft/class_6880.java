// Stand-in for Minecraft's class_6880 (holder of a registry value, direct or keyed), written for this project's callers.
package net.minecraft;

import java.util.Optional;
import java.util.function.Predicate;

public interface class_6880<T> {
    T comp_349();

    Optional<class_5321<T>> method_40230();

    default boolean method_40224(Predicate<class_5321<T>> test) {
        return method_40230().filter(test).isPresent();
    }

    static <T> class_6880<T> method_40223(T value) {
        return new Keyed<>(null, value);
    }

    /** A holder with an optional key. */
    record Keyed<T>(class_5321<T> key, T comp_349) implements class_6880<T> {
        @Override
        public Optional<class_5321<T>> method_40230() {
            return Optional.ofNullable(key);
        }
    }
}
