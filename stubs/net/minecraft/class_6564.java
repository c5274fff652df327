// Stand-in for Minecraft's class_6564 (single-value palette), written for this project's callers.
package net.minecraft;

public final class class_6564<T> implements class_2837<T> {
    private T value;
    private boolean set;

    public class_6564() {
    }

    public class_6564(T value) {
        this.value = value;
        this.set = true;
    }

    @Override
    public int method_12291(T v) {
        if (!set) {
            value = v;
            set = true;
            return 0;
        }
        // A different value gives -1 here; Minecraft's palette instead asks its resize listener to
        // grow.
        return value == v ? 0 : -1;
    }

    @Override
    public T method_12288(int id) {
        if (id != 0 || !set) throw new IndexOutOfBoundsException("no palette entry " + id);
        return value;
    }

    @Override public int method_12197() { return set ? 1 : 0; }
    @Override public class_2837<T> copy() { return set ? new class_6564<>(value) : new class_6564<>(); }
}
