// Stand-in for Minecraft's class_2338 (block position), written for this project's callers.
package net.minecraft;

public class class_2338 {
    protected int x;
    protected int y;
    protected int z;

    public class_2338(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int method_10263() {
        return x;
    }

    public int method_10264() {
        return y;
    }

    public int method_10260() {
        return z;
    }

    /** x in the top 26 bits, z in the next 26, y in the low 12. */
    public static long method_10064(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (long) y & 0xFFFL;
    }

    public static int method_10061(long packed) {
        return (int) (packed >> 38);
    }

    public static int method_10071(long packed) {
        return (int) (packed << 52 >> 52);
    }

    public static int method_10083(long packed) {
        return (int) (packed << 26 >> 38);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2338 p && p.x == x && p.y == y && p.z == z;
    }

    @Override
    public int hashCode() {
        // The hash differs from Minecraft's, so hashed-collection order can differ.
        return Long.hashCode(method_10064(x, y, z));
    }

    @Override
    public String toString() {
        // Minecraft prints BlockPos{x=…, y=…, z=…} rather than this bracket form.
        return "[" + x + ", " + y + ", " + z + "]";
    }

    public static class class_2339 extends class_2338 {
        public class_2339() {
            super(0, 0, 0);
        }

        public class_2339 method_10103(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        public class_2338 method_10062() {
            return new class_2338(x, y, z);
        }
    }
}
