/*
 * Turns a square or circle around a center into chunk bounds and a list of tiles. It counts the
 * area's chunks once and answers per-chunk membership for the area and for the area plus one ring.
 * Everything is computed in the constructor and never changes afterwards.
 */
package com.example.pregen;

import java.util.ArrayList;
import java.util.List;

/**
 * One run's area cut into tiles of the batch size. A square of size S blocks spans blocks
 * [center - S/2, center - S/2 + S); a circle holds the chunks whose centre lies within S/2 blocks
 * of the center. The tiles cover the area's chunk rectangle row by row, and the outer tiles reach
 * one chunk further, the ring around the area. Tiles with no chunk of the area are left out.
 */
public final class ChunkBatchPlan {

    public enum Shape {
        SQUARE, CIRCLE
    }

    /** A tile: its block corner and its core size in chunks. */
    public record Tile(int minBlockX, int minBlockZ, int coreX, int coreZ) {
    }

    private final Shape shape;
    private final int centerX;
    private final int centerZ;
    /**
     * Half the width in blocks, rounded down, so a size of 101 gives 50. It is a long so that
     * radius * radius cannot overflow.
     */
    private final long radius;
    private final int minChunkX;
    private final int maxChunkX;
    private final int minChunkZ;
    private final int maxChunkZ;
    private final List<Tile> tiles;
    private final int totalChunks;

    public ChunkBatchPlan(int sizeBlocks, Shape shape, int centerX, int centerZ, int batchBlocks) {
        this.shape = shape;
        this.centerX = centerX;
        this.centerZ = centerZ;
        radius = sizeBlocks / 2;
        // Shifting right by 4 floors toward negative infinity. For size 100 around block 0, the
        // blocks -50..49 become chunks -4..3.
        minChunkX = (centerX - sizeBlocks / 2) >> 4;
        maxChunkX = (centerX - sizeBlocks / 2 + sizeBlocks - 1) >> 4;
        minChunkZ = (centerZ - sizeBlocks / 2) >> 4;
        maxChunkZ = (centerZ - sizeBlocks / 2 + sizeBlocks - 1) >> 4;
        // The batch width in chunks, rounded up and at least 1: batch 32 gives 2, batch 20 gives
        // 2, and batch 0 gives 1.
        int step = Math.max(1, (batchBlocks + 15) >> 4);
        // The last tile of a row takes up any remainder. Worked example: chunks -4..3 with step 2
        // give 4 tiles per row, spanning x -5..-3, -2..-1, 0..1 and 2..4. The two outer tiles are
        // one chunk wider so that they hold the ring.
        int tilesX = (maxChunkX - minChunkX) / step + 1;
        int tilesZ = (maxChunkZ - minChunkZ) / step + 1;
        List<Tile> list = new ArrayList<>();
        for (int iz = 0; iz < tilesZ; iz++) {
            int z0 = iz == 0 ? minChunkZ - 1 : minChunkZ + iz * step;
            int z1 = iz == tilesZ - 1 ? maxChunkZ + 1 : minChunkZ + (iz + 1) * step - 1;
            for (int ix = 0; ix < tilesX; ix++) {
                int x0 = ix == 0 ? minChunkX - 1 : minChunkX + ix * step;
                int x1 = ix == tilesX - 1 ? maxChunkX + 1 : minChunkX + (ix + 1) * step - 1;
                // The tile's chunk nearest the center decides whether any chunk of it is in the area.
                if (generates(Math.max(x0, Math.min(x1, centerX >> 4)), Math.max(z0, Math.min(z1, centerZ >> 4)))) {
                    list.add(new Tile(x0 << 4, z0 << 4, x1 - x0 + 1, z1 - z0 + 1));
                }
            }
        }
        tiles = List.copyOf(list);
        int count = 0;
        // Counted over the whole chunk rectangle with the same test as generates, so totalChunks
        // matches what the tiles hold.
        for (int x = minChunkX; x <= maxChunkX; x++) {
            for (int z = minChunkZ; z <= maxChunkZ; z++) {
                count += generates(x, z) ? 1 : 0;
            }
        }
        totalChunks = count;
    }

    public List<Tile> tiles() {
        return tiles;
    }

    /** The chunk count of the area. */
    public int totalChunks() {
        return totalChunks;
    }

    /** Whether the chunk lies in the area. */
    public boolean generates(int chunkX, int chunkZ) {
        if (chunkX < minChunkX || chunkX > maxChunkX || chunkZ < minChunkZ || chunkZ > maxChunkZ) {
            return false;
        }
        if (shape == Shape.SQUARE) {
            return true;
        }
        // Distances are measured from the chunk's center block, 16 * chunk + 8, and use longs so
        // the squares stay exact.
        long dx = 16L * chunkX + 8 - centerX;
        long dz = 16L * chunkZ + 8 - centerZ;
        return dx * dx + dz * dz <= radius * radius;
    }

    /** Whether the plan covers the chunk: the area and the ring of chunks around it. */
    public boolean containsChunk(int chunkX, int chunkZ) {
        // The 3 by 3 neighbourhood includes the chunk itself, so every area chunk is also
        // contained.
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                if (generates(chunkX + dx, chunkZ + dz)) {
                    return true;
                }
            }
        }
        return false;
    }
}
