// Stand-in for Minecraft's class_6502 (zero-bit storage: every entry is 0), written for this project's callers.
package net.minecraft;

public final class class_6502 implements class_6490 {
    private static final long[] RAW = new long[0];
    private final int size;

    public class_6502(int size) {
        this.size = size;
    }

    @Override public int method_15215() { return size; }
    @Override public int method_34896() { return 0; }
    @Override public long[] method_15212() { return RAW; }
    /**
     * Any index gives 0; Minecraft throws for indexes outside the size.
     */
    @Override public int get(int index) { return 0; }

    @Override
    public void set(int index, int value) {
        if (value != 0) throw new IllegalArgumentException("zero-bit storage holds only 0");
    }

    @Override public class_6490 copy() { return this; }
}
