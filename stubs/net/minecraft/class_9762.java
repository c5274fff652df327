// Stand-in for Minecraft's class_9762 (fixed square of values around a centre, made once by a factory), written for this project's callers.
package net.minecraft;

import java.util.function.Consumer;

public final class class_9762<T> {
    private final int minX;
    private final int minZ;
    private final int size;
    private final Object[] values;

    private class_9762(int minX, int minZ, int size) {
        this.minX = minX;
        this.minZ = minZ;
        this.size = size;
        this.values = new Object[size * size];
    }

    public static <T> class_9762<T> method_60483(int centerX, int centerZ, int radius, Factory<T> factory) {
        class_9762<T> cache = new class_9762<>(centerX - radius, centerZ - radius, 2 * radius + 1);
        for (int dz = 0; dz < cache.size; dz++) {
            for (int dx = 0; dx < cache.size; dx++) {
                cache.values[dz * cache.size + dx] = factory.create(cache.minX + dx, cache.minZ + dz);
            }
        }
        return cache;
    }

    public boolean method_60485(int x, int z) {
        return x >= minX && x < minX + size && z >= minZ && z < minZ + size;
    }

    /** The value at the position, or null outside the square. */
    @SuppressWarnings("unchecked")
    public T method_60482(int x, int z) {
        // Minecraft's cache throws IllegalArgumentException for a position outside the square
        // rather than giving null.
        return method_60485(x, z) ? (T) values[(z - minZ) * size + (x - minX)] : null;
    }

    @SuppressWarnings("unchecked")
    public void method_60484(Consumer<T> consumer) {
        for (Object value : values) consumer.accept((T) value);
    }

    @FunctionalInterface
    public interface Factory<T> {
        T create(int x, int z);
    }
}
