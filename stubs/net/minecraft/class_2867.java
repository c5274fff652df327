// Stand-in for Minecraft's class_2867 (region file storage: one folder of r.X.Z.mca files, open handles cached), written for this project's callers.
package net.minecraft;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

public class class_2867 implements AutoCloseable {
    private final class_9240 field_52150;
    private final Path field_18690;
    private final boolean sync;
    private final Long2ObjectLinkedOpenHashMap<class_2861> field_17657 = new Long2ObjectLinkedOpenHashMap<>();

    public class_2867(class_9240 info, Path folder, boolean sync) {
        this.field_52150 = info;
        this.field_18690 = folder;
        this.sync = sync;
    }

    public class_9240 method_61005() {
        return field_52150;
    }

    /** The open region file holding the chunk; at most 256 stay open, least recently used closed first. */
    class_2861 method_12440(class_1923 pos) throws IOException {
        long key = class_1923.method_8331(pos.method_17885(), pos.method_17886());
        class_2861 region = field_17657.getAndMoveToFirst(key);
        if (region != null) return region;
        if (field_17657.size() >= 256) field_17657.removeLast().close();
        Files.createDirectories(field_18690);
        Path file = field_18690.resolve("r." + pos.method_17885() + "." + pos.method_17886() + ".mca");
        region = new class_2861(field_52150, file, field_18690, class_4486.field_20443, sync);
        field_17657.putAndMoveToFirst(key, region);
        return region;
    }

    class_2487 read(class_1923 pos) throws IOException {
        try (DataInputStream in = method_12440(pos).method_21873(pos)) {
            return in == null ? null : class_2507.method_10627(in);
        }
    }

    void write(class_1923 pos, class_2487 tag) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(class_4486.field_20443.method_21886(data))) {
            class_2507.method_10628(tag, out);
        }
        ByteBuffer frame = ByteBuffer.allocate(5 + data.size()).putInt(1 + data.size())
                .put((byte) class_4486.field_20443.method_21882()).put(data.toByteArray()).flip();
        method_12440(pos).method_21874(pos, frame);
    }

    @Override
    public void close() throws IOException {
        // Stops at the first file that fails to close; Minecraft's closes every one, then throws
        // the collected errors.
        for (class_2861 region : field_17657.values()) region.close();
        field_17657.clear();
    }
}
