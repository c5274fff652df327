// Stand-in for Minecraft's class_1923 (chunk position), written for this project's callers.
package net.minecraft;

public class class_1923 {
    public final int field_9181;
    public final int field_9180;

    public class_1923(int x, int z) {
        this.field_9181 = x;
        this.field_9180 = z;
    }

    public class_1923(long packed) {
        this(method_8325(packed), method_8332(packed));
    }

    /** x in the low 32 bits, z in the high 32 bits. */
    public static long method_8331(int x, int z) {
        return x & 0xFFFFFFFFL | (long) z << 32;
    }

    public static int method_8325(long packed) {
        return (int) packed;
    }

    public static int method_8332(long packed) {
        return (int) (packed >>> 32);
    }

    public long method_8324() {
        return method_8331(field_9181, field_9180);
    }

    public int method_8326() {
        return field_9181 << 4;
    }

    public int method_8328() {
        return field_9180 << 4;
    }

    public int method_8327() {
        return (field_9181 << 4) + 15;
    }

    public int method_8329() {
        return (field_9180 << 4) + 15;
    }

    public int method_17885() {
        return field_9181 >> 5;
    }

    public int method_17886() {
        return field_9180 >> 5;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_1923 p && p.field_9181 == field_9181 && p.field_9180 == field_9180;
    }

    @Override
    public int hashCode() {
        // The hash differs from Minecraft's, so hashed-collection order can differ.
        return Long.hashCode(method_8324());
    }

    @Override
    public String toString() {
        return "[" + field_9181 + ", " + field_9180 + "]";
    }
}
