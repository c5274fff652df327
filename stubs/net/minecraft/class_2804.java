// Stand-in for Minecraft's class_2804 (light data of one section: 4096 four-bit values in 2048 bytes), written for this project's callers.
package net.minecraft;

public final class class_2804 {
    private final byte[] data;

    public class_2804(byte[] data) {
        if (data.length != 2048) throw new IllegalArgumentException("light data of " + data.length + " bytes, expected 2048");
        this.data = data;
    }

    public byte[] method_12137() {
        return data;
    }

    public boolean method_12146() {
        // All-zero data counts as uninitialized here; Minecraft's array is uninitialized only when
        // it holds no byte array.
        for (byte b : data) {
            if (b != 0) return false;
        }
        return true;
    }

    public class_2804 method_12144() {
        return new class_2804(data.clone());
    }

    int get(int x, int y, int z) {
        int index = (y & 15) << 8 | (z & 15) << 4 | (x & 15);
        return data[index >> 1] >> ((index & 1) << 2) & 15;
    }
}
