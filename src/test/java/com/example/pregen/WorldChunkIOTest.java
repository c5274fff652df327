/*
 * Checks WorldChunkIO in two ways. The first test encodes a tag into a length-prefixed frame and
 * decodes it back. It also checks that writing the tag through class_4486.field_20443's stream
 * into a FramedChunkBuffer gives the same bytes, and that a changed byte after the prefix is
 * rejected. The second test stores three chunks of different status with a class_4698 worker. It
 * points WorldChunkIO at that region file through fakes that run storage tasks inline. It then
 * checks which chunks each PregenWorlds.WriteRule writes, replaces or keeps in a dry run.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.example.pregen.mixin.RegionFileStorageAccessor;
import com.mojang.datafixers.util.Either;

import io.github.pongsapat3791.ultrafastpregen.api.PregenWorlds;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.class_1923;
import net.minecraft.class_2487;
import net.minecraft.class_2507;
import net.minecraft.class_2861;
import net.minecraft.class_4486;
import net.minecraft.class_4698;
import net.minecraft.class_9240;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldChunkIOTest {
    @TempDir
    Path dir;

    /**
     * Builds a tag holding only a Status string; the second test tells its stored chunks apart by
     * this value alone.
     */
    private static class_2487 chunk(String status) {
        class_2487 tag = new class_2487();
        tag.method_10582("Status", status);
        return tag;
    }

    @Test
    void framesRoundTripAndTheBufferLaysThemOutAsEncode() throws IOException {
        class_2487 tag = chunk("minecraft:full");
        // Twenty thousand bytes from a seeded Random give a large payload that is the same on
        // every run.
        byte[] noise = new byte[20_000];
        new Random(1).nextBytes(noise);
        tag.method_10570("noise", noise);
        ByteBuffer frame = WorldChunkIO.encode(tag);
        // The first four bytes hold the length of the rest of the frame; getInt(0) reads at an
        // absolute index, so it does not move the position checked below.
        assertEquals(frame.remaining() - 4, frame.getInt(0));
        class_2487 decoded = WorldChunkIO.decode(new WorldChunkIO.EncodedChunk(new class_1923(0, 0), frame));
        assertEquals("minecraft:full", decoded.method_10558("Status"));
        assertArrayEquals(noise, decoded.method_10547("noise"));
        // Neither encode nor decode leaves the frame's position moved, so the same buffer can be
        // compared and copied again below.
        assertEquals(0, frame.position());

        // The stream is closed by the try block before frame() is called, so every written byte
        // has reached the buffer; ByteBuffer.equals then compares the remaining bytes, proving
        // both paths give identical frames.
        FramedChunkBuffer framed = new FramedChunkBuffer(class_4486.field_20443.method_21882());
        try (DataOutputStream out = new DataOutputStream(class_4486.field_20443.method_21886(framed))) {
            class_2507.method_10628(tag, out);
        }
        assertEquals(frame, framed.frame());

        // Copies the frame and sets byte 4, the first byte after the length prefix, to 99; decode
        // must throw IOException for that value even with a null position.
        ByteBuffer unknown = ByteBuffer.allocate(frame.remaining()).put(frame.duplicate()).put(4, (byte) 99).flip();
        assertThrows(IOException.class, () -> WorldChunkIO.decode(new WorldChunkIO.EncodedChunk(null, unknown)));
    }

    @Test
    void dryRunKeepsWhatEachRuleProtects() throws Exception {
        // join waits for each store, so the region file holds chunks (0,0), (1,0) and (3,0) before
        // any rule is checked.
        class_4698 worker = new class_4698(new class_9240("test", null, "chunk"), dir, false);
        class_2487 full = chunk("minecraft:full");
        worker.method_27939(new class_1923(0, 0), full).join();
        worker.method_27939(new class_1923(1, 0), chunk("minecraft:features")).join();
        worker.method_27939(new class_1923(3, 0), chunk("minecraft:noise")).join();
        try (class_2861 region = new class_2861(null, dir.resolve("r.0.0.mca"), dir, class_4486.field_20443, false)) {
            // Answers every position with the one region file opened above, and gives an empty
            // cache.
            RegionFileStorageAccessor storage = new RegionFileStorageAccessor() {
                public Path pregen$getFolder() {
                    return dir;
                }

                public Long2ObjectLinkedOpenHashMap<class_2861> pregen$getRegionCache() {
                    return new Long2ObjectLinkedOpenHashMap<>();
                }

                public class_2861 pregen$getRegionFile(class_1923 pos) {
                    return region;
                }
            };
            // Runs each task at once on the calling thread: a left value completes the future and
            // a right exception fails it, so writeFrames never waits on another thread.
            WorldChunkIO io = new WorldChunkIO(worker, new WorldChunkIO.StorageThread() {
                public <T> CompletableFuture<T> submit(Supplier<Either<T, Exception>> task) {
                    CompletableFuture<T> result = new CompletableFuture<>();
                    task.get().ifLeft(result::complete).ifRight(result::completeExceptionally);
                    return result;
                }

                public RegionFileStorageAccessor storage() {
                    return storage;
                }

                // Reports no queued save for any position.
                public WorldChunkIO.QueuedSave queued(class_1923 pos) {
                    return null;
                }
            }, WorldChunkIO.WRITE_BATCH);
            // (0,0), (1,0) and (3,0) were stored as full, features and noise; (2,0) was never
            // stored.
            long storedFull = class_1923.method_8331(0, 0), storedFeatures = class_1923.method_8331(1, 0), absent = class_1923.method_8331(2, 0),
                    storedNoise = class_1923.method_8331(3, 0);
            // The hash of the tag stored at (0,0); given as a base hash it is the only one that
            // matches a stored chunk.
            byte[] fullHash = WorldChunkIO.hash(full);

            // Under ABSENT only (2,0) is written and both stored chunks are kept. The final true
            // is the dry run named by the test: (2,0) still counts as written in the later calls
            // and (0,0) keeps its hash, so no call stores anything.
            assertResult(new long[] {absent}, 0, 2, io.writeFrames(List.of(write(storedFull, true, null), write(storedFeatures, true, null),
                    write(absent, true, null)), PregenWorlds.WriteRule.ABSENT, true));
            // Only a finished chunk replaces one that is not finished.
            assertResult(new long[] {storedFeatures, absent}, 1, 2, io.writeFrames(List.of(write(storedFull, true, null), write(storedFeatures, true, null),
                    write(absent, false, null), write(storedNoise, false, null)), PregenWorlds.WriteRule.ABSENT_OR_PART_GENERATED, true));
            // Only a stored chunk whose hash is the base replaces.
            assertResult(new long[] {storedFull, absent}, 1, 2, io.writeFrames(List.of(write(storedFull, true, fullHash), write(storedFeatures, true, fullHash),
                    write(absent, true, null), write(storedNoise, true, null)), PregenWorlds.WriteRule.ABSENT_OR_UNCHANGED, true));
        } finally {
            // Closed in finally so the worker is shut even when an assertion fails.
            worker.close();
        }
    }

    /**
     * Builds a write with null data; only the position, the fully-generated flag and the base hash
     * vary between these checks.
     */
    private static PregenWorlds.ChunkWrite write(long chunk, boolean fullyGenerated, byte[] baseHash) {
        return new PregenWorlds.ChunkWrite(chunk, null, fullyGenerated, baseHash);
    }

    /**
     * written is compared in order, so it follows the order of the writes given. In the examples,
     * replaced counts written chunks that were already stored, and kept counts those left alone.
     */
    private static void assertResult(long[] written, int replaced, int kept, PregenWorlds.WriteResult result) {
        assertArrayEquals(written, result.written());
        assertEquals(replaced, result.replaced());
        assertEquals(kept, result.kept());
    }
}
