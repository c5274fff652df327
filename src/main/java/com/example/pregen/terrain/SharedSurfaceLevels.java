package com.example.pregen.terrain;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.class_6953;
import net.minecraft.class_7138;

/**
 * Surface levels shared per router: a level computed for a column once is taken by later asks.
 */
public final class SharedSurfaceLevels {
    /** Switched off with {@code -Dfastpregen.sharedSurfaceLevels=false}. */
    public static volatile boolean enabled =
            Boolean.parseBoolean(System.getProperty("fastpregen.sharedSurfaceLevels", "true"));

    /** Levels taken from the map since startup. */
    public static final LongAdder TAKEN = new LongAdder();

    /** Entries kept before the map is cleared. */
    private static final int LIMIT = 1 << 19;

    /** Open sharing scopes, swapped whole so readers need no lock. */
    private static volatile SharedSurfaceLevels[] open = new SharedSurfaceLevels[0];

    private final class_6953 router;
    private final ConcurrentHashMap<Long, Integer> levels = new ConcurrentHashMap<>(1 << 14);
    /**
     * Only changed in the synchronized open and close.
     */
    private int users; // guarded by class monitor

    private SharedSurfaceLevels(class_6953 router) {
        this.router = router;
    }

    /** One scope per router; opening it again counts one more user. */
    public static synchronized SharedSurfaceLevels open(class_7138 state) {
        class_6953 router = state.method_42370();
        // Callers get null when disabled or when the router has foreign functions; close accepts
        // that null.
        if (!enabled || !SharedCorners.minecraftsOwn(router)) {
            return null;
        }
        for (SharedSurfaceLevels shared : open) {
            // Routers are compared by identity.
            if (shared.router == router) {
                shared.users++;
                return shared;
            }
        }
        SharedSurfaceLevels shared = new SharedSurfaceLevels(router);
        shared.users = 1;
        SharedSurfaceLevels[] grown = Arrays.copyOf(open, open.length + 1);
        grown[open.length] = shared;
        // The new array is published only after it is filled, so a reader in `of` sees either the
        // old array or the complete new one.
        open = grown;
        return shared;
    }

    public static synchronized void close(SharedSurfaceLevels shared) {
        // Only the last close removes the scope; earlier ones just count down.
        if (shared == null || --shared.users > 0) {
            return;
        }
        SharedSurfaceLevels[] now = open;
        for (int i = 0; i < now.length; i++) {
            if (now[i] == shared) {
                SharedSurfaceLevels[] fewer = new SharedSurfaceLevels[now.length - 1];
                System.arraycopy(now, 0, fewer, 0, i);
                // Copies around index i: with length 3 and i = 1, entry 0 stays and entry 2 moves
                // to 1.
                System.arraycopy(now, i + 1, fewer, i, fewer.length - i);
                open = fewer;
                return;
            }
        }
    }

    /**
     * Reads without the lock, so it can miss a scope opened at the same moment and answer null.
     */
    public static SharedSurfaceLevels of(class_6953 router) {
        for (SharedSurfaceLevels shared : open) {
            if (shared.router == router) {
                return shared;
            }
        }
        return null;
    }

    /** The column's level, if it has been remembered already. */
    public Integer known(long column) {
        Integer level = levels.get(column);
        if (level != null) {
            TAKEN.increment();
        }
        return level;
    }

    public void remember(long column, int level) {
        // At 524288 entries the whole map is cleared and then fills again.
        if (levels.size() >= LIMIT) {
            levels.clear();
        }
        // The first level stored for a column wins; a later different level is ignored.
        levels.putIfAbsent(column, level);
    }
}
