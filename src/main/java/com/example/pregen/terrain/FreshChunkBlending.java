/*
 * Decides from chunks in memory alone whether a region's blending scan can be skipped. It checks
 * the region's own chunks first, then a square of chunks around the centre fetched through Lookup.
 */
package com.example.pregen.terrain;

import java.util.List;

import net.minecraft.class_1923;
import net.minecraft.class_2791;

/**
 * Answers the blending scan of a region without the disk: old chunks are the ones that carry
 * blending data, and every chunk around must be at hand to tell.
 */
public final class FreshChunkBlending {
    /** The chunk at (chunkX, chunkZ) if it is already made, otherwise null. */
    @FunctionalInterface
    public interface Lookup {
        class_2791 at(int chunkX, int chunkZ);
    }

    private FreshChunkBlending() {}

    /**
     * True when no chunk of the region and none within radius of center carries blending data; a
     * chunk in the radius that is not at hand answers false, so the scan runs.
     */
    public static boolean canSkip(List<class_2791> regionChunks, class_1923 center, int radius, Lookup lookup) {
        // Null entries in the region list are passed over rather than counted as missing.
        for (class_2791 chunk : regionChunks) {
            if (chunk != null && chunk.method_38265() != null) {
                return false;
            }
        }
        // The square holds (2 * radius + 1) squared chunks: radius 1 around (3, 4) looks up x 2 to
        // 4 and z 3 to 5, nine chunks in all. A negative radius looks up none.
        for (int x = center.field_9181 - radius; x <= center.field_9181 + radius; x++) {
            for (int z = center.field_9180 - radius; z <= center.field_9180 + radius; z++) {
                class_2791 chunk = lookup.at(x, z);
                if (chunk == null || chunk.method_38265() != null) {
                    return false;
                }
            }
        }
        return true;
    }
}
