// Stand-in for Minecraft's class_6490 (packed bit storage), written for this project's callers.
package net.minecraft;

/**
 * Minecraft's storage also has swap and for-each methods.
 */
public interface class_6490 {
    int method_15215();

    int method_34896();

    long[] method_15212();

    int get(int index);

    void set(int index, int value);

    class_6490 copy();
}
