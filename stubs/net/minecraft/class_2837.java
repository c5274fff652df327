// Stand-in for Minecraft's class_2837 (palette: ids for values), written for this project's callers.
package net.minecraft;

public interface class_2837<T> {
    /** The id of the value, adding it when there is room; -1 when the palette is full. */
    int method_12291(T value);

    T method_12288(int id);

    int method_12197();

    class_2837<T> copy();
}
