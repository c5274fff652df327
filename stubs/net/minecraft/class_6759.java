// Stand-in for Minecraft's class_6759 (saved tick: type, block position, delay, as stored in a chunk tag), written for this project's callers.
package net.minecraft;

import java.util.Optional;
import java.util.function.Function;

public record class_6759<T>(T type, long pos, int delay) {
    /**
     * The tag's "p" priority is not read, unlike Minecraft's saved ticks.
     */
    public static <T> Optional<class_6759<T>> method_40559(class_2487 tag, Function<String, Optional<T>> lookup) {
        return lookup.apply(tag.method_10558("i")).map(type -> new class_6759<>(type,
                class_2338.method_10064(tag.method_10550("x"), tag.method_10550("y"), tag.method_10550("z")),
                tag.method_10550("t")));
    }

    public ScheduledTick method_39400(long gameTime, long order) {
        return new ScheduledTick(type, pos, gameTime + delay, order);
    }
}
