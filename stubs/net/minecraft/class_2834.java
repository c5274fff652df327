// Stand-in for Minecraft's class_2834 (linear palette: entries in insertion order), written for this project's callers.
package net.minecraft;

import java.util.Arrays;

public final class class_2834<T> implements class_2837<T> {
    private final Object[] values;
    private int size;

    public class_2834(int bits) {
        this(new Object[1 << bits], 0);
    }

    private class_2834(Object[] values, int size) {
        this.values = values;
        this.size = size;
    }

    /**
     * Returns -1 when full; Minecraft's calls the container's resize handler instead.
     */
    @Override
    public int method_12291(T value) {
        for (int i = 0; i < size; i++) {
            if (values[i] == value) return i;
        }
        if (size == values.length) return -1;
        values[size] = value;
        return size++;
    }

    void add(T value) {
        values[size++] = value;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T method_12288(int id) {
        if (id < 0 || id >= size) throw new IndexOutOfBoundsException("no palette entry " + id);
        return (T) values[id];
    }

    @Override public int method_12197() { return size; }
    @Override public class_2837<T> copy() { return new class_2834<>(Arrays.copyOf(values, values.length), size); }
}
