/*
 * Gathers a chunk's compressed bytes into one growing array that starts five bytes in, and fills
 * those five bytes with the length and compression id only when frame() is called. The returned
 * buffer wraps that array itself, not a copy.
 */
package com.example.pregen;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Collects one compressed chunk behind room for its region-file header, so the frame needs no
 * copy: int length (compression byte plus data), the compression byte, then the data.
 */
final class FramedChunkBuffer extends OutputStream {
    private static final int HEADER = 5;

    private final int compressionId;
    private byte[] bytes = new byte[8192];
    private int count = HEADER;

    FramedChunkBuffer(int compressionId) {
        this.compressionId = compressionId;
    }

    @Override
    public void write(int b) {
        grow(1);
        bytes[count++] = (byte) b;
    }

    @Override
    public void write(byte[] data, int offset, int length) {
        grow(length);
        System.arraycopy(data, offset, bytes, count, length);
        count += length;
    }

    private void grow(int more) {
        if (count + more > bytes.length) {
            // Doubles, or grows to the exact need when one write is larger. For example, 8192
            // bytes full plus a 20000-byte write gives 28192.
            bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, count + more));
        }
    }

    /**
     * The frame as WorldChunkIO.encode lays it out, from position 0 to its end. Closing the
     * stream leaves it valid.
     */
    ByteBuffer frame() {
        ByteBuffer frame = ByteBuffer.wrap(bytes, 0, count);
        // The length counts the compression byte with the data, so 100 data bytes make count 105
        // and a length of 101.
        frame.putInt(0, count - HEADER + 1);
        frame.put(4, (byte) compressionId);
        return frame;
    }
}
