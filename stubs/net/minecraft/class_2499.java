// Stand-in for Minecraft's class_2499 (NBT list tag), written for this project's callers.
package net.minecraft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class class_2499 extends AbstractList<class_2520> implements class_2520 {
    private final List<class_2520> items = new ArrayList<>();
    private byte type;

    static class_2499 read(DataInput in, int depth) throws IOException {
        byte type = in.readByte();
        int size = in.readInt();
        class_2499 list = new class_2499();
        list.type = size > 0 ? type : 0;
        for (int i = 0; i < size; i++) list.items.add(class_2520.read(type, in, depth + 1));
        return list;
    }

    @Override
    public byte id() {
        return 9;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(items.isEmpty() ? 0 : type);
        out.writeInt(items.size());
        for (class_2520 tag : items) tag.write(out);
    }

    @Override
    public class_2499 copy() {
        class_2499 copy = new class_2499();
        copy.type = type;
        for (class_2520 tag : items) copy.items.add(tag.copy());
        return copy;
    }

    @Override
    public class_2520 get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    /** Tags of another type than the list's are refused, as in the binary format. */
    @Override
    public void add(int index, class_2520 tag) {
        if (!items.isEmpty() && tag.id() != type) throw new UnsupportedOperationException("Mixed NBT list types");
        type = tag.id();
        items.add(index, tag);
    }

    @Override
    public class_2520 set(int index, class_2520 tag) {
        // A list holding a single tag may have it replaced by a tag of another type here;
        // Minecraft refuses any tag of another type once the list has a type.
        if (tag.id() != type && items.size() > 1) throw new UnsupportedOperationException("Mixed NBT list types");
        type = tag.id();
        return items.set(index, tag);
    }

    @Override
    public class_2520 remove(int index) {
        return items.remove(index);
    }

    public class_2520 method_10536(int index) {
        return remove(index);
    }

    public class_2487 method_10602(int index) {
        return index >= 0 && index < items.size() && items.get(index) instanceof class_2487 c ? c : new class_2487();
    }

    public class_2499 method_10603(int index) {
        return index >= 0 && index < items.size() && items.get(index) instanceof class_2499 l ? l : new class_2499();
    }

    public short method_10609(int index) {
        // Any numeric tag is read here; Minecraft's version gives 0 unless the element is a short
        // tag.
        return index >= 0 && index < items.size() && items.get(index) instanceof class_2514 n ? n.value().shortValue() : 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2499 l && l.items.equals(items);
    }

    @Override
    public int hashCode() {
        return items.hashCode();
    }
}
