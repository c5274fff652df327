// Stand-in for Minecraft's class_2861 (region file: 4096-byte location table, 4096-byte timestamps, 4096-byte sectors), written for this project's callers.
package net.minecraft;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.BitSet;

/** Frames are [int length][byte compression][data]; length counts the compression byte. */
public class class_2861 implements AutoCloseable {
    private static final int SECTOR = 4096;
    private static final int EXTERNAL = 128;
    private final class_9240 info;
    private final Path folder;
    private final FileChannel file;
    private final boolean sync;
    private final int[] offsets = new int[1024];
    private final BitSet used = new BitSet();

    public class_2861(class_9240 info, Path path, Path folder, class_4486 version, boolean sync) throws IOException {
        this.info = info;
        this.folder = folder;
        this.sync = sync;
        this.file = FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
        used.set(0, 2);
        ByteBuffer header = ByteBuffer.allocate(SECTOR);
        if (file.read(header, 0) < SECTOR) {
            file.write(ByteBuffer.allocate(2 * SECTOR), 0);
            return;
        }
        header.flip();
        for (int i = 0; i < 1024; i++) {
            offsets[i] = header.getInt();
            // Entries are not checked here; Minecraft's clears ones that point into the header,
            // hold no sectors or run past the file's end.
            if (offsets[i] != 0) used.set(offsets[i] >>> 8, (offsets[i] >>> 8) + (offsets[i] & 0xFF));
        }
    }

    private static int index(class_1923 pos) {
        return (pos.field_9181 & 31) + (pos.field_9180 & 31) * 32;
    }

    private Path external(class_1923 pos) {
        return folder.resolve("c." + pos.field_9181 + "." + pos.field_9180 + ".mcc");
    }

    public synchronized boolean method_12423(class_1923 pos) {
        return offsets[index(pos)] != 0;
    }

    /** The chunk's decompressed data, or null when the region holds none. */
    public synchronized DataInputStream method_21873(class_1923 pos) throws IOException {
        int entry = offsets[index(pos)];
        if (entry == 0) return null;
        ByteBuffer frame = ByteBuffer.allocate((entry & 0xFF) * SECTOR);
        file.read(frame, (long) (entry >>> 8) * SECTOR);
        frame.flip();
        if (frame.remaining() < 5) return null;
        int length = frame.getInt();
        int compression = Byte.toUnsignedInt(frame.get());
        if (length <= 0 || length - 1 > frame.remaining()) return null;
        byte[] data;
        if ((compression & EXTERNAL) != 0) {
            data = Files.readAllBytes(external(pos));
            compression &= ~EXTERNAL;
        } else {
            data = new byte[length - 1];
            frame.get(data);
        }
        class_4486 version = class_4486.method_21883(compression);
        if (version == null) return null;
        return new DataInputStream(version.method_21885(new ByteArrayInputStream(data)));
    }

    /** Writes a frame ready to read from its position, in sectors that are free; big frames go to an external file. */
    protected synchronized void method_21874(class_1923 pos, ByteBuffer frame) throws IOException {
        int index = index(pos);
        int sectors = (frame.remaining() + SECTOR - 1) / SECTOR;
        if (sectors >= 256) {
            ByteBuffer body = frame.duplicate();
            body.getInt();
            int compression = body.get();
            byte[] data = new byte[body.remaining()];
            body.get(data);
            Files.write(external(pos), data);
            frame = ByteBuffer.allocate(5).putInt(1).put((byte) (compression | EXTERNAL)).flip();
            sectors = 1;
        } else {
            Files.deleteIfExists(external(pos));
        }
        int old = offsets[index];
        // Old sectors are freed before the search, so the new frame may reuse them; Minecraft's
        // allocates first and frees the old run after the header is written.
        if (old != 0) used.clear(old >>> 8, (old >>> 8) + (old & 0xFF));
        int start = 2;
        while (used.nextSetBit(start) != -1 && used.nextSetBit(start) < start + sectors) start = used.nextClearBit(used.nextSetBit(start));
        used.set(start, start + sectors);
        ByteBuffer padded = ByteBuffer.allocate(sectors * SECTOR).put(frame.duplicate()).position(0);
        file.write(padded, (long) start * SECTOR);
        offsets[index] = start << 8 | sectors;
        file.write(ByteBuffer.allocate(4).putInt(offsets[index]).flip(), index * 4L);
        file.write(ByteBuffer.allocate(4).putInt((int) (System.currentTimeMillis() / 1000)).flip(), SECTOR + index * 4L);
        if (sync) file.force(true);
    }

    @Override
    public synchronized void close() throws IOException {
        if (!file.isOpen()) return;
        try {
            file.force(true);
        } finally {
            file.close();
        }
    }

    @Override
    public String toString() {
        return "RegionFile[" + info + "]";
    }
}
