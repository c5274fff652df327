// Stand-in for Minecraft's class_2816 (global palette: ids straight from the id map), written for this project's callers.
package net.minecraft;

public final class class_2816<T> implements class_2837<T> {
    private final class_2361<T> ids;

    public class_2816(class_2361<T> ids) {
        this.ids = ids;
    }

    @Override public int method_12291(T value) { return ids.getId(value); }
    @Override public T method_12288(int id) { return ids.byId(id); }
    @Override public int method_12197() { return ids.size(); }
    @Override public class_2837<T> copy() { return this; }
}
