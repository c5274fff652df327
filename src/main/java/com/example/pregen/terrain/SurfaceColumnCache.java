package com.example.pregen.terrain;

import java.util.Arrays;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2791;
import net.minecraft.class_2826;
import net.minecraft.class_2839;

/** Caches one block column at a time so surface rules read local blocks directly. */
public final class SurfaceColumnCache {
    /** -Dfastpregen.surfaceColumn=false switches the column cache off. */
    public static volatile boolean enabled =
            Boolean.parseBoolean(System.getProperty("fastpregen.surfaceColumn", "true"));

    /** Pass-through for chunks other than plain proto chunks. */
    public static final SurfaceColumnCache OFF = new SurfaceColumnCache(null, 0, 0);

    private final class_2839 chunk;
    private final int minY;
    private final class_2680[] blocks;
    /**
     * Integer.MIN_VALUE makes the first get treat the column as new, so z needs no sentinel.
     */
    private int x = Integer.MIN_VALUE;
    private int z;
    /**
     * One bit per 16-block section of the current column. A long holds 64 bits, hence the section
     * limit in create.
     */
    private long filled;

    private SurfaceColumnCache(class_2839 chunk, int minY, int height) {
        this.chunk = chunk;
        this.minY = minY;
        this.blocks = new class_2680[height];
    }

    public static SurfaceColumnCache create(class_2791 chunk) {
        // Only the exact class qualifies, not subclasses. A 384-block world has 24 sections, well
        // within the 64 bits of filled.
        if (chunk.getClass() != class_2839.class || chunk.method_32890() > 64) {
            return OFF;
        }
        return new SurfaceColumnCache((class_2839) chunk, chunk.method_31607(), chunk.method_32890() * 16);
    }

    public class_2680 get(class_2791 real, class_2338 pos) {
        int idx = pos.method_10264() - minY;
        // OFF has no chunk and no slots, so every call reads the real chunk.
        if (real != chunk || idx < 0 || idx >= blocks.length) {
            return real.method_8320(pos); // out of range or another chunk
        }
        int ax = pos.method_10263();
        int az = pos.method_10260();
        // Moving to another column invalidates every cached section.
        if (ax != x || az != z) {
            x = ax;
            z = az;
            filled = 0;
        }
        int section = idx >> 4;
        if ((filled & (1L << section)) == 0) {
            fill(section);
        }
        return blocks[idx];
    }

    private void fill(int section) {
        class_2826 chunkSection = chunk.method_38259(section);
        int base = section << 4;
        // an all-air section needs no per-block reads
        if (chunkSection.method_38292()) {
            Arrays.fill(blocks, base, base + 16, class_2246.field_10124.method_9564());
        } else {
            // Masking gives local coordinates for negative positions too: x -1 becomes 15.
            int lx = x & 15;
            int lz = z & 15;
            for (int i = 0; i < 16; i++) {
                blocks[base + i] = chunkSection.method_12254(lx, i, lz);
            }
        }
        filled |= 1L << section;
    }

    /** True if the column's section at this height is air-filled right now. */
    public boolean emptyBefore(class_2338 pos) {
        // Reads the chunk's live section, not the cache, so writes already made are reflected.
        int idx = pos.method_10264() - minY;
        return chunk != null && idx >= 0 && idx < blocks.length
                && chunk.method_38259(idx >> 4).method_38292();
    }

    /** Mirrors a block write the surface rule just performed in the column. */
    public void written(class_2338 pos, boolean wasAllAir) {
        int idx = pos.method_10264() - minY;
        if (chunk == null || pos.method_10263() != x || pos.method_10260() != z || idx < 0 || idx >= blocks.length) {
            return;
        }
        int section = idx >> 4;
        // An unfilled section is read from the chunk on next use anyway.
        if ((filled & (1L << section)) == 0) {
            return;
        }
        class_2826 chunkSection = chunk.method_38259(section);
        // A section cached as all air was filled wholesale, and one now all air no longer matches
        // the cache, so both get refilled. Otherwise only the written block is refreshed.
        if (wasAllAir || chunkSection.method_38292()) {
            filled &= ~(1L << section); // next read refills the section
        } else {
            blocks[idx] = chunkSection.method_12254(x & 15, idx & 15, z & 15);
        }
    }
}
