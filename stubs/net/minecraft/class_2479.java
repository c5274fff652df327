// Stand-in for Minecraft's byte-array and int-array NBT tags (unnamed in the project's code), written for this project's callers.
package net.minecraft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Id 7 holds a byte[], id 11 an int[]. */
public record class_2479(byte id, Object array) implements class_2520 {
    static class_2479 read(byte id, DataInput in) throws IOException {
        // No size tracking here, while Minecraft charges the length against its NBT size limit and
        // fails on oversized arrays.
        int length = in.readInt();
        if (id == 7) {
            byte[] bytes = new byte[length];
            in.readFully(bytes);
            return new class_2479(id, bytes);
        }
        int[] ints = new int[length];
        for (int i = 0; i < length; i++) ints[i] = in.readInt();
        return new class_2479(id, ints);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        if (array instanceof byte[] bytes) {
            out.writeInt(bytes.length);
            out.write(bytes);
        } else {
            int[] ints = (int[]) array;
            out.writeInt(ints.length);
            for (int v : ints) out.writeInt(v);
        }
    }

    @Override
    public class_2520 copy() {
        return new class_2479(id, array instanceof byte[] b ? b.clone() : ((int[]) array).clone());
    }
}
