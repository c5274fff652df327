// Stand-in for Minecraft's class_2507 (NBT binary reading and writing), written for this project's callers.
package net.minecraft;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** A root is a compound written as a named tag: type byte 10, an empty name, then the payload. */
public final class class_2507 {
    private class_2507() {
    }

    public static void method_10628(class_2487 tag, DataOutput out) throws IOException {
        out.writeByte(10);
        out.writeUTF("");
        tag.write(out);
    }

    public static class_2487 method_10627(DataInput in) throws IOException {
        byte type = in.readByte();
        if (type != 10) throw new IOException("Root tag must be a compound, found type " + type);
        in.readUTF();
        return class_2487.read(in, 0);
    }

    public static void method_10634(class_2487 tag, OutputStream out) throws IOException {
        try (DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)))) {
            method_10628(tag, data);
        }
    }

    public static class_2487 method_10629(InputStream in, class_2505 accounter) throws IOException {
        // The tracker argument is ignored; Minecraft's tracker counts the bytes read.
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)))) {
            return method_10627(data);
        }
    }

    /** Reads the root and hands it to the visitor, which keeps the fields it selects. */
    public static void method_39855(DataInput in, class_6841 visitor, class_2505 accounter) throws IOException {
        // Minecraft's scan feeds the stream to the visitor as it reads and builds no full compound
        // first.
        visitor.accept(method_10627(in));
    }
}
