// Stand-in for Minecraft's NBT tag base type (unnamed in the project's code), written for this project's callers.
package net.minecraft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface class_2520 {
    /** Binary type id: 1 byte .. 6 double, 7 byte[], 8 string, 9 list, 10 compound, 11 int[], 12 long[]. */
    byte id();

    void write(DataOutput out) throws IOException;

    class_2520 copy();

    static class_2520 read(byte id, DataInput in, int depth) throws IOException {
        if (depth > 512) throw new IOException("NBT nested deeper than 512");
        switch (id) {
            case 1: return new class_2514(id, in.readByte());
            case 2: return new class_2514(id, in.readShort());
            case 3: return new class_2514(id, in.readInt());
            case 4: return new class_2514(id, in.readLong());
            case 5: return new class_2514(id, in.readFloat());
            case 6: return new class_2514(id, in.readDouble());
            case 7: case 11: return class_2479.read(id, in);
            case 8: return new class_2519(in.readUTF());
            case 9: return class_2499.read(in, depth);
            case 10: return class_2487.read(in, depth);
            case 12: {
                long[] values = new long[in.readInt()];
                for (int i = 0; i < values.length; i++) values[i] = in.readLong();
                return new class_2501(values);
            }
            default: throw new IOException("Unknown NBT tag type " + id);
        }
    }
}
