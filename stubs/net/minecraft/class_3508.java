// Stand-in for Minecraft's class_3508 (simple bit storage: fixed bits per entry, no entry spans two longs), written for this project's callers.
package net.minecraft;

public final class class_3508 implements class_6490 {
    private final int bits;
    private final int size;
    private final int perLong;
    private final long mask;
    private final long[] raw;

    public class_3508(int bits, int size) {
        this(bits, size, new long[(size + 64 / bits - 1) / (64 / bits)]);
    }

    private class_3508(int bits, int size, long[] raw) {
        this.bits = bits;
        this.size = size;
        this.perLong = 64 / bits;
        this.mask = (1L << bits) - 1L;
        this.raw = raw;
    }

    @Override public int method_15215() { return size; }
    @Override public int method_34896() { return bits; }
    @Override public long[] method_15212() { return raw; }

    @Override
    public int get(int index) {
        return (int) (raw[index / perLong] >>> (index % perLong * bits) & mask);
    }

    @Override
    public void set(int index, int value) {
        int shift = index % perLong * bits;
        int at = index / perLong;
        // A value wider than bits is cut to its low bits, and an index past size goes unchecked,
        // where Minecraft's bit storage throws for either.
        raw[at] = raw[at] & ~(mask << shift) | ((long) value & mask) << shift;
    }

    @Override public class_6490 copy() { return new class_3508(bits, size, raw.clone()); }
}
