package io.github.pongsapat3791.ultrafastpregen.api;

import java.util.Optional;

/** Where other mods get the API: {@code UltraFastPregenApi.get()}, empty until the mod has started. */
public final class UltraFastPregenApi {
    /**
     * Volatile, so a value set by provide on the starting thread is seen by callers on other
     * threads.
     */
    private static volatile PregenApi api;

    private UltraFastPregenApi() {
    }

    public static Optional<PregenApi> get() {
        return Optional.ofNullable(api);
    }

    /** Called by the mod itself when it starts. */
    public static void provide(PregenApi provided) {
        // Until this runs, get() returns an empty Optional.
        api = provided;
    }
}
