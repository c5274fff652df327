// Stand-in for Minecraft's class_2487 (NBT compound tag), written for this project's callers.
package net.minecraft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_2487 implements class_2520 {
    /**
     * Keys keep their insertion order and are written in it; Minecraft's compound keeps its tags
     * in a hash map, so its write order can differ.
     */
    private final Map<String, class_2520> tags = new LinkedHashMap<>();

    static class_2487 read(DataInput in, int depth) throws IOException {
        class_2487 compound = new class_2487();
        for (byte type; (type = in.readByte()) != 0; ) {
            String key = in.readUTF();
            compound.tags.put(key, class_2520.read(type, in, depth + 1));
        }
        return compound;
    }

    @Override
    public byte id() {
        return 10;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, class_2520> e : tags.entrySet()) {
            out.writeByte(e.getValue().id());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(0);
    }

    class_2520 get(String key) {
        return tags.get(key);
    }

    public class_2520 method_10566(String key, class_2520 tag) {
        return tags.put(key, tag);
    }

    public void method_10567(String key, byte value) {
        tags.put(key, new class_2514((byte) 1, value));
    }

    public void method_10569(String key, int value) {
        tags.put(key, new class_2514((byte) 3, value));
    }

    public void method_10544(String key, long value) {
        tags.put(key, new class_2514((byte) 4, value));
    }

    public void method_10556(String key, boolean value) {
        method_10567(key, (byte) (value ? 1 : 0));
    }

    public void method_10582(String key, String value) {
        tags.put(key, new class_2519(value));
    }

    public void method_10570(String key, byte[] value) {
        tags.put(key, new class_2479((byte) 7, value));
    }

    public boolean method_10545(String key) {
        return tags.containsKey(key);
    }

    /** Whether the key holds a tag of the type id; 99 accepts any number. */
    public boolean method_10573(String key, int type) {
        class_2520 tag = tags.get(key);
        if (tag == null) return false;
        return tag.id() == type || type == 99 && tag instanceof class_2514;
    }

    public void method_10551(String key) {
        tags.remove(key);
    }

    private Number number(String key) {
        return tags.get(key) instanceof class_2514 n ? n.value() : 0;
    }

    public byte method_10571(String key) {
        return number(key).byteValue();
    }

    public int method_10550(String key) {
        return number(key).intValue();
    }

    public long method_10537(String key) {
        return number(key).longValue();
    }

    public boolean method_10577(String key) {
        return method_10571(key) != 0;
    }

    public String method_10558(String key) {
        return tags.get(key) instanceof class_2519 s ? s.value() : "";
    }

    public byte[] method_10547(String key) {
        return tags.get(key) instanceof class_2479 a && a.array() instanceof byte[] b ? b : new byte[0];
    }

    public long[] method_10565(String key) {
        return tags.get(key) instanceof class_2501 a ? a.values : new long[0];
    }

    public class_2487 method_10562(String key) {
        return tags.get(key) instanceof class_2487 c ? c : new class_2487();
    }

    /** The list under the key if its elements have the type id (or it is empty), else a new empty list. */
    public class_2499 method_10554(String key, int type) {
        if (tags.get(key) instanceof class_2499 l && (l.isEmpty() || l.get(0).id() == type)) return l;
        return new class_2499();
    }

    public class_2487 method_10553() {
        class_2487 copy = new class_2487();
        tags.forEach((k, v) -> copy.tags.put(k, v.copy()));
        return copy;
    }

    @Override
    public class_2487 copy() {
        return method_10553();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2487 c && c.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        // Gives the map's own form, such as {a=...}, not the SNBT text that Minecraft's compound
        // gives.
        return tags.toString();
    }
}
