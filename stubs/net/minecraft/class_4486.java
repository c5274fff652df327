// Stand-in for Minecraft's class_4486 (region-file chunk compression: 1 gzip, 2 zlib, 3 none), written for this project's callers.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

public final class class_4486 {
    private static final class_4486 GZIP = new class_4486(1);
    private static final class_4486 ZLIB = new class_4486(2);
    private static final class_4486 NONE = new class_4486(3);
    public static final class_4486 field_20443 = ZLIB;

    private final int id;

    private class_4486(int id) {
        this.id = id;
    }

    public static class_4486 method_21883(int id) {
        return switch (id) {
            case 1 -> GZIP;
            case 2 -> ZLIB;
            case 3 -> NONE;
            // Id 4 gives null here, though Minecraft also registers LZ4 compression under that id.
            default -> null;
        };
    }

    public int method_21882() {
        return id;
    }

    public OutputStream method_21886(OutputStream out) {
        try {
            return id == 1 ? new GZIPOutputStream(out) : id == 2 ? new DeflaterOutputStream(out) : out;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public InputStream method_21885(InputStream in) {
        try {
            return id == 1 ? new GZIPInputStream(in) : id == 2 ? new InflaterInputStream(in) : in;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
