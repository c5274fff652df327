/*
 * Host-side access to worlds, chunk storage and commands. The usual flow reads stored chunks with
 * their hashes and builds ChunkWrite frames from them. It then writes them back under a WriteRule,
 * and the rule decides per chunk whether a stored one may be replaced. Separate worlds come from
 * openSeparateWorld and stay listed among the dimensions until closeSeparateWorld saves them.
 */
package io.github.pongsapat3791.ultrafastpregen.api;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * The server's worlds and their stored chunks. Chunks are packed chunk positions. Calls throw
 * IllegalStateException without a server and IllegalArgumentException for a dimension that is
 * not loaded.
 */
public interface PregenWorlds {
    boolean serverRunning();

    Path worldFolder();

    Path serverFolder();

    List<String> dimensions();

    Path dimensionFolder(String dimension);

    /** What decides the generated chunks: versions, seed, mods, packs and each dimension's generator. */
    ServerFacts facts();

    int dataVersion();

    /** How many chunks across the neighbourhood a chunk's generation reads. */
    int neighborChunks();

    Path separateWorldFolder(String like, String id);

    /** Opens a world with the generator of {@code like} under the new id; returns the id. */
    String openSeparateWorld(String like, String id);

    /** Saves and closes a world opened by openSeparateWorld; an unknown id does nothing. */
    void closeSeparateWorld(String id) throws IOException;

    /** The stored chunks among the given ones; absent chunks are left out. */
    List<StoredChunk> readChunks(String dimension, long[] chunks) throws IOException;

    /** The given chunks that the server holds in memory. */
    long[] heldChunks(String dimension, long[] chunks);

    /**
     * Returns the chunks written and how many stored chunks were replaced or kept. With dryRun the
     * counts are reported but nothing is written.
     */
    WriteResult writeChunks(String dimension, Store store, List<ChunkWrite> chunks, WriteRule rule, boolean dryRun)
            throws IOException;

    /** Adds a command {@code /name [arguments]}; it is registered with the next command registration. */
    void addCommand(String name, CommandHandler handler);

    record ServerFacts(String minecraftVersion, int dataVersion, long seed, String loader,
            Map<String, String> mods, List<String> dataPacks, Map<String, DimensionFacts> dimensions) {
    }

    /** SHA-256 hashes of the generator settings and of a fixed sample of the terrain. */
    record DimensionFacts(String generatorHash, String probeHash) {
    }

    /** A stored chunk: its region file frame, the hash of its data and whether it is fully generated. */
    record StoredChunk(long chunk, ByteBuffer frame, byte[] hash, boolean fullyGenerated) {
    }

    enum Store {
        CHUNKS, ENTITIES
    }

    /** A frame to write; baseHash is the hash of the stored chunk it was made from, or null. */
    record ChunkWrite(long chunk, ByteBuffer frame, boolean fullyGenerated, byte[] baseHash) {
    }

    /** Which stored chunks a write may replace. */
    enum WriteRule {
        /**
         * ABSENT writes only where nothing is stored. ABSENT_OR_PART_GENERATED may also replace a
         * stored chunk that is not fully generated. ABSENT_OR_UNCHANGED may replace a stored chunk
         * only while its hash still equals the write's baseHash.
         */
        ABSENT, ABSENT_OR_PART_GENERATED, ABSENT_OR_UNCHANGED
    }

    /**
     * written lists the packed positions actually written, while replaced and kept count stored
     * chunks that were overwritten or left alone.
     */
    record WriteResult(long[] written, int replaced, int kept) {
    }

    @FunctionalInterface
    interface CommandHandler {
        /**
         * The meaning of the returned boolean is left to the host.
         */
        boolean run(String arguments, CommandReply reply);
    }

    interface CommandReply {
        void tell(String message, boolean toOperators);

        void fail(String message);

        boolean hasPermission(int level);

        String name();
    }
}
