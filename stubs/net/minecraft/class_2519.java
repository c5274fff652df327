// Stand-in for Minecraft's class_2519 (NBT string tag), written for this project's callers.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public record class_2519(String value) implements class_2520 {
    public static final class_4614 field_21045 = new class_4614((byte) 8);

    @Override
    public byte id() {
        return 8;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeUTF(value);
    }

    @Override
    public class_2520 copy() {
        return this;
    }
}
