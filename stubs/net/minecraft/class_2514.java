// Stand-in for Minecraft's numeric NBT tags (byte, short, int, long, float, double; unnamed in the project's code), written for this project's callers.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public record class_2514(byte id, Number value) implements class_2520 {
    @Override
    public void write(DataOutput out) throws IOException {
        switch (id) {
            case 1 -> out.writeByte(value.byteValue());
            case 2 -> out.writeShort(value.shortValue());
            case 3 -> out.writeInt(value.intValue());
            case 4 -> out.writeLong(value.longValue());
            case 5 -> out.writeFloat(value.floatValue());
            default -> out.writeDouble(value.doubleValue());
        }
    }

    @Override
    public class_2520 copy() {
        return this;
    }
}
