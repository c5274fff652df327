// Stand-in for Minecraft's class_2501 (NBT long-array tag), written for this project's callers.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public final class class_2501 implements class_2520 {
    final long[] values;

    public class_2501(long[] values) {
        this.values = values;
    }

    @Override
    public byte id() {
        return 12;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(values.length);
        for (long v : values) out.writeLong(v);
    }

    @Override
    public class_2520 copy() {
        return new class_2501(values.clone());
    }
}
