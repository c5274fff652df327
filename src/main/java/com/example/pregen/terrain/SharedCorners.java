package com.example.pregen.terrain;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.class_6953;
import net.minecraft.class_7138;

/**
 * Corner values shared between neighbouring columns of one fill.
 *
 * <p>Each column is one slot per function and a counter of the readers still to come; it leaves the
 * map when the last of them is done.
 */
public final class SharedCorners {
    /** Switched off with {@code -Dfastpregen.sharedCorners=false}. */
    public static volatile boolean enabled =
            Boolean.parseBoolean(System.getProperty("fastpregen.sharedCorners", "true"));

    /** Corner columns copied instead of computed since startup. */
    public static final LongAdder COPIED = new LongAdder();

    /** Open sharing scopes; callers without one compute everything. */
    private static final Map<class_7138, SharedCorners> OPEN = new ConcurrentHashMap<>();

    /**
     * One slot per function index of the column, plus the count of readers that have not yet
     * finished it.
     */
    private static final class Column {
        final AtomicReferenceArray<double[]> values;
        final AtomicInteger readers;

        Column(int functions, int sharers) {
            values = new AtomicReferenceArray<>(functions);
            readers = new AtomicInteger(sharers);
        }
    }

    private final ConcurrentHashMap<Long, Column> columns = new ConcurrentHashMap<>();

    private SharedCorners() {}

    /** Opens a sharing scope for this state, if its router is Minecraft's own. */
    public static void open(class_7138 state) {
        // Only a scope opened while enabled exists. close removes the state in any case, and a
        // state without a scope makes `of` answer null.
        if (enabled && minecraftsOwn(state.method_42370())) {
            OPEN.put(state, new SharedCorners());
        }
    }

    /** Does this router consist of Minecraft's own functions only? */
    static boolean minecraftsOwn(class_6953 router) {
        boolean[] own = {true};
        // The walk returns every function unchanged; only the package check matters, and the
        // resulting router is dropped.
        router.method_41544(function -> {
            if (!function.getClass().getName().startsWith("net.minecraft.")) {
                own[0] = false;
            }
            return function;
        });
        return own[0];
    }

    public static void close(class_7138 state) {
        OPEN.remove(state);
    }

    public static SharedCorners of(class_7138 state) {
        return OPEN.get(state);
    }

    /**
     * Fills {@code values} with one column's corners of the function at {@code index}, copied or
     * computed. {@code count} values are needed, possibly fewer than the array holds. {@code
     * functions} is the slot count and {@code sharers} the number of readers of a column.
     */
    public void fill(
            int cellX, int cellZ, int index, int functions, int sharers,
            double[] values, int count, Runnable compute) {
        long key = (long) cellX << 32 | (cellZ & 0xFFFFFFFFL);
        Column column = columns.get(key);
        // A column created with another function count is never read from.
        double[] entry = column != null && column.values.length() == functions
                ? column.values.get(index) : null;
        // The entry must hold at least count values and fit into the array. Any tail it does not
        // cover becomes NaN: an entry of 8 in an array of 10 copies 8 and sets 2 to NaN.
        if (entry != null && entry.length >= count && entry.length <= values.length) {
            System.arraycopy(entry, 0, values, 0, entry.length);
            if (entry.length < values.length) {
                Arrays.fill(values, entry.length, values.length, Double.NaN);
            }
            COPIED.increment();
        } else {
            compute.run();
            if (column == null) {
                // computeIfAbsent: when two threads race, both end up with the one column that was
                // stored.
                column = columns.computeIfAbsent(key, k -> new Column(functions, sharers));
            }
            // A column of another shape: nothing to share.
            if (column.values.length() == functions) {
                // A copy is stored, so later writes to the caller's array do not reach other
                // readers.
                double[] own = Arrays.copyOf(values, count);
                // A missing or shorter entry is replaced by ours.
                double[] given;
                // Ends once the slot holds an entry of at least count values, or once our entry is
                // swapped in. It retries when another thread changed the slot between the read and
                // the swap.
                do {
                    given = column.values.get(index);
                } while ((given == null || given.length < count)
                        && !column.values.compareAndSet(index, given, own));
            }
        }
        // Every reader counts once at its last function, so the column leaves the map after the last.
        if (index == functions - 1 && column.readers.decrementAndGet() == 0) {
            // Removes only this column, never a newer one stored under the same key.
            columns.remove(key, column);
        }
    }
}
