/*
 * Exercises whole runs on a HostConsole: cancelling mid-run, resuming the recorded area, resetting
 * the record, pausing at a server stop and continuing at the next start, and replacing chunks the
 * server holds. The run reports from another thread, so several tests use host.send, which expects
 * no reply, followed by host.await, which returns the first line matching its pattern. After each
 * host is closed, saved() reads the overworld record back.
 */
package com.example.pregen;

import static com.example.pregen.PregenCommandsTest.assertFull;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs on the host: stopping, resuming, resetting, the server's stop and start, and the chunks the server holds. */
class PregenRunsHostTest {
    @TempDir
    Path dir;

    /**
     * Loads the record afresh on each call, so every assertion sees what is on disk.
     */
    private PreGenSaveFile saved() throws Exception {
        return PreGenSaveFile.load(dir.resolve("world/data/ultrafastpregen.dat"), 8675309L);
    }

    @Test
    void startWorldKProfileLogsTilesAndStopEndsTheRunAfterItsBatch() throws Exception {
        int done;
        try (HostConsole host = new HostConsole(dir)) {
            host.run("pregen status", "Status: Idle \\(No active pre-generation task\\)");
            host.run("pregen stop", "No active pre-generation task is running\\.");
            host.run("pregen set batch_size 512", "batch_size=512 saved");
            // 1k x 1k is blocks -500..499, which are chunks -32..31. That makes 64 x 64 = 4096
            // chunks, split into 2 x 2 tiles of 512 x 512 blocks.
            host.run("pregen start 1 profile", "Starting generation for 1k x 1k in minecraft:overworld centered on \\[0, 0\\] \\| Batch: 512 x 512");
            host.run("pregen start 1", "A pre-generation task is already currently running!");
            // reset is refused while a task is running.
            host.run("pregen reset", "Stop the running task before resetting its save file\\.");
            // Waiting for the first tile ensures the stop comes after at least one batch.
            host.await("Tile 1: \\d+ generated");
            host.run("pregen status", "Completed Tiles: [0-3] / 4");
            // The stop takes effect after the current batch, so the reported count covers whole
            // batches.
            host.run("pregen stop", "Cancellation request sent\\. Task will stop after finishing current batch\\.");
            Matcher stopped = Pattern.compile("stopped: (\\d+) of 4096").matcher(host.await("Pre-generation stopped: \\d+ of 4096 chunks"));
            assertTrue(stopped.find());
            done = Integer.parseInt(stopped.group(1));
        }
        // At least one tile of 32 x 32 = 1024 chunks finished, but not all four.
        assertTrue(done >= 1024 && done < 4096, done + " chunks done");
        // /pregen stop marks the run stopped and not completed.
        assertTrue(saved().lastStopped() && !saved().lastCompleted());
        // The record's done count matches the count in the stop message.
        assertEquals(done, saved().doneChunks());
    }

    @Test
    void resumeContinuesTheStoppedRunInItsOwnArea() throws Exception {
        try (HostConsole host = new HostConsole(dir)) {
            host.run("pregen center 320 -160", "centered on block \\[320, -160\\]");
            host.run("pregen radius 64", "generates 128 blocks x 128 blocks");
            host.send("pregen start");
            // Stop is sent right after start, so the run ends partway.
            host.run("pregen stop", "Cancellation request sent");
            host.await("Pre-generation stopped: \\d+ of 64 chunks");
            // Moving the center leaves the recorded run alone; resume uses the stopped run's own
            // center.
            host.run("pregen center 0 0", "centered on block \\[0, 0\\]");
            host.run("pregen resume", "Starting generation for 128 blocks x 128 blocks in minecraft:overworld centered on \\[320, -160\\]");
            host.await("Pre-generation finished: 64 of 64 chunks");
            host.run("pregen status", "Overall Progress: 100\\.0%");
        }
        // Radius 64 around (320, -160) is blocks 256..383 and -224..-97. Those are chunks 16..23
        // and -14..-7, giving 64 chunks.
        assertFull(dir.resolve("world/region"), 16, -14, 23, -7);
        assertTrue(saved().lastCompleted());
    }

    @Test
    void resumeOfACompletedRunSaysSoAndResetForgetsIt() throws Exception {
        try (HostConsole host = new HostConsole(dir)) {
            host.run("pregen radius 40", "generates 80 blocks x 80 blocks");
            // Chunks that are skipped still count toward the 36, but not toward "generated".
            host.run("pregen start", "Pre-generation finished: 36 of 36 chunks \\(27 generated\\)");
            host.send("pregen resume");
            // The answer and the end of the resumed run come from two threads, in either order.
            String ends = "The last run \\(80 blocks x 80 blocks centered on \\[0, 0\\]\\) already completed; every finished tile is skipped\\."
                    + "|Pre-generation finished: 36 of 36 chunks \\(0 generated\\)";
            // Each await returns one line. Requiring two different lines shows that both the
            // answer and the run's end appeared.
            assertFalse(host.await(ends).equals(host.await(ends)));
            host.run("pregen reset", "Forgot Ultra Fast Pregen's progress in minecraft:overworld;");
            // reset deletes the record file.
            assertFalse(Files.exists(dir.resolve("world/data/ultrafastpregen.dat")));
            // A second reset finds no file.
            host.run("pregen reset", "minecraft:overworld has no Ultra Fast Pregen save file\\.");
            // With the record gone, resume has nothing to start.
            host.run("pregen resume", "No earlier Ultra Fast Pregen run is recorded in minecraft:overworld\\.");
        }
    }

    @Test
    void serverStopLeavesTheRunResumableAndTheNextStartFinishesIt() throws Exception {
        try (HostConsole host = new HostConsole(dir)) {
            host.run("pregen radius 64", "generates 128 blocks x 128 blocks");
            host.send("pregen start");
            // The server stop arrives while the run is still going.
            host.send("stop");
            host.await("Pre-generation paused for the server stop: \\d+ of 64 chunks");
        }
        // A server stop, unlike /pregen stop, leaves lastStopped false, and that is what lets the
        // next start continue the run.
        assertTrue(saved().hasLastRun() && !saved().lastCompleted() && !saved().lastStopped());
        try (HostConsole host = new HostConsole(dir)) {
            // The new host continues the run without any command.
            host.await("Continuing the run cut short by the last server stop \\(128 blocks x 128 blocks centered on \\[0, 0\\] in minecraft:overworld\\)");
            host.await("Pre-generation finished: 64 of 64 chunks");
        }
        // Radius 64 at (0, 0) covers chunks -4..3.
        assertFull(dir.resolve("world/region"), -4, -4, 3, 3);
        assertTrue(saved().lastCompleted());
    }

    @Test
    void aRunOverTheSpawnReplacesTheChunksTheServerHolds() throws Exception {
        // The first stop saves the 3x3 spawn chunks and the proto ring around them; the next start holds them unchanged from disk.
        new HostConsole(dir).close();
        // The run's end time in whole seconds, compared below with the chunks' header values.
        long ranBy;
        try (HostConsole host = new HostConsole(dir)) {
            // With skipping off, all 36 chunks are regenerated, including the spawn chunks already
            // on disk.
            host.run("pregen set skip_existing_chunks false", "skip_existing_chunks=false saved");
            host.run("pregen radius 40", "generates 80 blocks x 80 blocks");
            host.run("pregen start", "Pre-generation finished: 36 of 36 chunks \\(36 generated\\)");
            ranBy = System.currentTimeMillis() / 1000;
            // Sleeping past the next whole second makes any header written at the stop strictly
            // greater than ranBy.
            Thread.sleep(1100);
        }
        // The server saves a held chunk at its stop only when the replacement changed it, the proto
        // ring at full status too; the run's own frames were all written before it finished.
        Path region = dir.resolve("world/region");
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                // Each chunk of -2..2 was written again after ranBy, at the server stop, and is
                // full.
                assertTrue(HostConsole.header(region, x, z, 4096) > ranBy, "chunk " + x + ", " + z);
                assertEquals("minecraft:full", HostConsole.status(region, x, z));
            }
        }
        // Chunk (-3, -3) was last written by the run itself, no later than ranBy.
        assertTrue(HostConsole.header(region, -3, -3, 4096) <= ranBy);
    }
}
