// Stand-in for Minecraft's class_2841 (paletted container: a section's block states or biomes), written for this project's callers.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.function.Predicate;

public final class class_2841<T> {
    private final class_2361<T> idMap;
    private final class_6563 strategy;
    private class_6561<T> data;

    public class_2841(class_2361<T> idMap, T value, class_6563 strategy) {
        this(idMap, strategy, new class_6561<>(new class_6502(strategy.size()), new class_6564<>(value)));
    }

    private class_2841(class_2361<T> idMap, class_6563 strategy, class_6561<T> data) {
        this.idMap = idMap;
        this.strategy = strategy;
        this.data = data;
    }

    /** Reads and writes the saved form {palette: [entries], data: packed ids} through the NBT data format. */
    public static <T> Codec<class_2841<T>> method_44343(class_2361<T> idMap, Codec<T> codec, class_6563 strategy, T value) {
        return new Codec<>() {
            @Override
            @SuppressWarnings("unchecked")
            public <O> DataResult<class_2841<T>> parse(DynamicOps<O> ops, O input) {
                // Only NBT ops with a compound input are accepted; Minecraft's codec works through
                // any DynamicOps.
                if (!(ops instanceof class_2509) || !(input instanceof class_2487 tag)) return DataResult.error("Not NBT: " + input);
                class_2499 entries = tag.method_10554("palette", 10);
                if (entries.isEmpty()) return DataResult.error("Empty palette: " + tag);
                int bits = Math.max(strategy.minBits(), 32 - Integer.numberOfLeadingZeros(entries.size() - 1));
                // Always builds a linear palette; Minecraft's picks a single-value, linear,
                // hashmap or global palette by bit count.
                class_2834<T> palette = new class_2834<>(bits);
                for (class_2520 entry : entries) {
                    DataResult<T> decoded = codec.parse(ops, (O) entry);
                    if (decoded.result().isEmpty()) return DataResult.error("Bad entry: " + entry);
                    palette.add(decoded.result().get());
                }
                if (entries.size() == 1) return DataResult.success(new class_2841<>(idMap, palette.method_12288(0), strategy));
                class_3508 storage = new class_3508(bits, strategy.size());
                long[] data = tag.method_10565("data");
                if (data.length != storage.method_15212().length) return DataResult.error("Data of " + data.length + " longs for " + entries.size() + " entries");
                System.arraycopy(data, 0, storage.method_15212(), 0, data.length);
                return DataResult.success(new class_2841<>(idMap, strategy, new class_6561<>(storage, palette)));
            }

            @Override
            @SuppressWarnings("unchecked")
            public <O> DataResult<O> encodeStart(DynamicOps<O> ops, class_2841<T> input) {
                if (!(ops instanceof class_2509)) return DataResult.error("Not NBT");
                class_6561<T> data;
                synchronized (input) {
                    data = new class_6561<>(input.data.comp_118().copy(), input.data.comp_119().copy());
                }
                class_2499 entries = new class_2499();
                for (int i = 0; i < data.comp_119().method_12197(); i++) {
                    DataResult<O> encoded = codec.encodeStart(ops, data.comp_119().method_12288(i));
                    if (encoded.result().isEmpty()) return DataResult.error("Unencodable entry: " + data.comp_119().method_12288(i));
                    entries.add((class_2520) encoded.result().get());
                }
                class_2487 tag = new class_2487();
                tag.method_10566("palette", entries);
                if (entries.size() > 1) tag.method_10566("data", new class_2501(data.comp_118().method_15212()));
                return DataResult.success((O) tag);
            }
        };
    }

    public T method_12321(int x, int y, int z) {
        class_6561<T> d = data;
        return d.comp_119().method_12288(d.comp_118().get(strategy.index(x, y, z)));
    }

    /**
     * Concurrent callers block on the monitor here; Minecraft's container throws when two threads
     * use it at once.
     */
    public synchronized void method_16678(int x, int y, int z, T value) {
        getAndSet(strategy.index(x, y, z), value);
    }

    synchronized T getAndSet(int x, int y, int z, T value) {
        return getAndSet(strategy.index(x, y, z), value);
    }

    private T getAndSet(int index, T value) {
        class_6561<T> d = data;
        T old = d.comp_119().method_12288(d.comp_118().get(index));
        int id = d.comp_119().method_12291(value);
        if (id < 0) {
            int bits = Math.max(strategy.minBits(), 32 - Integer.numberOfLeadingZeros(d.comp_119().method_12197()));
            // Grows into another linear palette; Minecraft's switches to a hashmap or the global
            // palette once past small sizes.
            class_6561<T> grown = new class_6561<>(new class_3508(bits, strategy.size()), new class_2834<>(bits));
            grown.method_38308(d.comp_119(), d.comp_118());
            data = d = grown;
            id = d.comp_119().method_12291(value);
        }
        d.comp_118().set(index, id);
        return old;
    }

    public synchronized class_2841<T> method_39957() {
        return new class_2841<>(idMap, strategy, new class_6561<>(data.comp_118().copy(), data.comp_119().copy()));
    }

    public boolean method_19526(Predicate<T> predicate) {
        class_2837<T> palette = data.comp_119();
        for (int i = 0; i < palette.method_12197(); i++) {
            if (predicate.test(palette.method_12288(i))) return true;
        }
        return false;
    }

    int size() {
        return strategy.size();
    }

    T get(int index) {
        class_6561<T> d = data;
        return d.comp_119().method_12288(d.comp_118().get(index));
    }

    public record class_6561<T>(class_6490 comp_118, class_2837<T> comp_119) {
        public void method_38308(class_2837<T> oldPalette, class_6490 oldStorage) {
            for (int i = 0; i < oldStorage.method_15215(); i++) {
                comp_118.set(i, comp_119.method_12291(oldPalette.method_12288(oldStorage.get(i))));
            }
        }
    }

    public static final class class_6563 {
        public static final class_6563 field_34569 = new class_6563(4, 4);
        static final class_6563 BIOMES = new class_6563(2, 1);
        private final int axisBits;
        private final int minBits;

        private class_6563(int axisBits, int minBits) {
            this.axisBits = axisBits;
            this.minBits = minBits;
        }

        int size() { return 1 << 3 * axisBits; }
        int minBits() { return minBits; }
        int index(int x, int y, int z) { return (y << axisBits | z) << axisBits | x; }
    }
}
