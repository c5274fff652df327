/*
 * Tests PreGenSaveFile, the per-dimension record of finished chunks and of the last run, against
 * files in a JUnit temp directory. server builds a MinecraftServer subclass whose method_3738
 * returns a list filled afterwards with one class_3218 per dimension id, so fileFor and
 * load(level) can derive paths from it. level takes the first of them. Each test writes through
 * one PreGenSaveFile, saves, and checks what a fresh load sees, covering seed mismatch, the legacy
 * file name and delete.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1923;
import net.minecraft.class_2487;
import net.minecraft.class_2507;
import net.minecraft.class_2874;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_32;
import net.minecraft.class_5219;
import net.minecraft.class_5285;
import net.minecraft.class_5321;
import net.minecraft.class_5363;
import net.minecraft.class_6880;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PreGenSaveFileTest {
    @TempDir
    Path dir;

    /** A server on {@code world} with the world seed and one level per dimension id. */
    static MinecraftServer server(Path world, long seed, String... dimensions) {
        // The anonymous subclass captures this list before it is filled, so levels added below are
        // seen by every later call to method_3738.
        List<class_3218> levels = new ArrayList<>();
        MinecraftServer server = new MinecraftServer(null, new class_32.class_5143(world),
                new class_5219(new class_5285(seed), null, false), null, null, null, null) {
            @Override
            public Iterable<class_3218> method_3738() {
                return levels;
            }
        };
        // Each id becomes one class_3218 in argument order, and tests rely on that order;
        // "the_nether" is expected to map to the DIM-1 folder.
        for (String dimension : dimensions) {
            levels.add(new class_3218(server, null, null, null,
                    class_5321.method_29179(class_7924.field_41223, class_2960.method_60654(dimension)),
                    new class_5363(class_6880.method_40223(new class_2874(true, -64, 384)), null),
                    null, false, 0, List.of(), false, null));
        }
        return server;
    }

    static class_3218 level(MinecraftServer server) {
        // Takes the first level only; with no dimension ids the iterator's next throws.
        return server.method_3738().iterator().next();
    }

    @Test
    void roundTripKeepsProgressAndTheLastRun() throws Exception {
        Path file = dir.resolve("progress.dat");
        PreGenSaveFile record = PreGenSaveFile.load(file, 42);
        // Chunks x 32..63 by z 0..31 make a block of 32 x 32 = 1024 chunks.
        List<class_1923> fullRegion = new ArrayList<>();
        for (int x = 32; x < 64; x++) {
            for (int z = 0; z < 32; z++) {
                fullRegion.add(new class_1923(x, z));
            }
        }
        record.markDone(fullRegion);
        // Two scattered chunks, one at negative x, bring the done count to 1026. The early chunk
        // marked next is not counted as done.
        record.markDone(List.of(new class_1923(-1, 33), new class_1923(0, 0)));
        record.markEarly(List.of(new class_1923(-40, -1)));
        record.setLastRun(12500, -300, 700, ChunkBatchPlan.Shape.CIRCLE, true);
        record.setLastStopped(true);
        // Called twice, so autoResumes reads back as 2.
        record.countAutoResume();
        record.countAutoResume();
        record.save();

        PreGenSaveFile read = PreGenSaveFile.load(file, 42);
        assertFalse(read.seedChanged());
        assertEquals(1026, read.doneChunks());
        assertTrue(read.isDone(63, 31) && read.isDone(-1, 33) && read.isDone(0, 0));
        // Each probe sits just outside a marked set: (1, 0) beside (0, 0), (-1, 32) beside (-1,
        // 33), and (64, 0) one past the block's x range.
        assertFalse(read.isDone(1, 0) || read.isDone(-1, 32) || read.isDone(64, 0));
        assertTrue(read.savedEarly(-40, -1));
        // A done chunk is not thereby early, because savedEarly and isDone answer from separate
        // sets.
        assertFalse(read.savedEarly(-1, 33));
        assertTrue(read.hasLastRun() && read.lastCompleted() && read.lastStopped());
        // The four ints compare as one list; the shape enum is checked on its own below.
        assertEquals(List.of(12500, -300, 700, 2), List.of(read.lastSizeBlocks(), read.lastCenterX(),
                read.lastCenterZ(), read.autoResumes()));
        assertEquals(ChunkBatchPlan.Shape.CIRCLE, read.lastShape());

        // Another seed: the progress is ignored.
        PreGenSaveFile other = PreGenSaveFile.load(file, 43);
        // Loading with seed 43 keeps the file but reports seedChanged and exposes neither the last
        // run nor any done chunk.
        assertTrue(other.seedChanged());
        assertFalse(other.hasLastRun() || other.isDone(0, 0));
    }

    @Test
    void legacyFileIsRenamedAndReadWithItsWorldK() throws Exception {
        class_3218 level = level(server(dir, 7, "the_nether"));
        // For the nether level, the path lies under DIM-1/data in the world directory given to
        // server.
        Path file = PreGenSaveFile.fileFor(level);
        assertEquals(dir.resolve("DIM-1/data/" + PreGenSaveFile.FILE_NAME), file);
        // An older file: the size only as world_k.
        class_2487 last = new class_2487();
        // world_k 12 is read as 12 x 1000 = 12000 blocks. No shape key is written, so the shape
        // falls back to SQUARE.
        last.method_10569("world_k", 12);
        last.method_10569("center_x", 5);
        class_2487 tag = new class_2487();
        // The seed matches the server's 7, so the legacy progress is accepted.
        tag.method_10544("seed", 7);
        tag.method_10566("last_run", last);
        Path legacy = file.resolveSibling(PreGenSaveFile.LEGACY_FILE_NAME);
        Files.createDirectories(legacy.getParent());
        try (OutputStream out = Files.newOutputStream(legacy)) {
            class_2507.method_10634(tag, out);
        }

        // Loading renames the legacy file to the current name, after which only the current file
        // exists.
        PreGenSaveFile record = PreGenSaveFile.load(level);
        assertTrue(Files.exists(file));
        assertFalse(Files.exists(legacy));
        assertEquals(12000, record.lastSizeBlocks());
        assertEquals(5, record.lastCenterX());
        assertEquals(ChunkBatchPlan.Shape.SQUARE, record.lastShape());

        // Beside a current file, a legacy file is left alone and not read.
        Files.copy(file, legacy);
        record.setLastRun(3000, 0, 0, ChunkBatchPlan.Shape.SQUARE, false);
        record.save();
        // The reload sees 3000, the value just saved to the current file, not the legacy copy's
        // 12000.
        assertEquals(3000, PreGenSaveFile.load(level).lastSizeBlocks());
        assertTrue(Files.exists(legacy));
    }

    @Test
    void deleteRemovesTheFileAndTheLegacyOne() throws Exception {
        // An overworld level's file lies directly under dir/data.
        class_3218 level = level(server(dir, 7, "overworld"));
        Path file = PreGenSaveFile.fileFor(level);
        // Saving an empty record creates the current file, so delete has something to remove.
        PreGenSaveFile.load(level).save();
        Files.copy(file, file.resolveSibling(PreGenSaveFile.LEGACY_FILE_NAME));

        // delete returns true when it removed something, and false the second time, when neither
        // file remains.
        assertTrue(PreGenSaveFile.delete(level));
        assertFalse(Files.exists(file) || Files.exists(file.resolveSibling(PreGenSaveFile.LEGACY_FILE_NAME)));
        assertFalse(PreGenSaveFile.delete(level));
    }
}
