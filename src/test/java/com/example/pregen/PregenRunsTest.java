/*
 * Unit tests of PregenRuns that need no running host: areaText's wording, start's refusal past the
 * world limit, and how resume and resumeAfterRestart pick among records written by the record
 * helper. Every recorded run is centered at FAR, so whenever a start is chosen it comes back as
 * the limit message instead of running. That message reveals which record was picked.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PregenRunsTest {
    private static final String LIMIT = " reaches past the world limit of \u00B129999984.";
    // Past the world limit, so a start the decision asks for is refused rather than run.
    private static final int FAR = 29_999_900;

    @TempDir
    Path dir;

    @Test
    void areaTexts() {
        // 12001 halves to a radius of 6000 by integer division.
        assertEquals("a circle of radius 6000 blocks", PregenRuns.areaText(12001, ChunkBatchPlan.Shape.CIRCLE));
        // A side divisible by 1000 is shown in k; 12500 is not, so it is shown in blocks.
        assertEquals("12k x 12k", PregenRuns.areaText(12000, ChunkBatchPlan.Shape.SQUARE));
        assertEquals("12500 blocks x 12500 blocks", PregenRuns.areaText(12500, ChunkBatchPlan.Shape.SQUARE));
    }

    @Test
    void startRefusesAnAreaPastTheWorldLimit() {
        // Half of 1001 rounds up: 501 + 160 from x = 29999324 reaches 29999985. The level is not
        // needed before the check.
        PregenRuns.Result circle = PregenRuns.start(null, 1001, ChunkBatchPlan.Shape.CIRCLE, 29_999_324, 0, false);
        // A refused start is neither started nor a warning.
        assertFalse(circle.started() || circle.warning());
        assertEquals("A circle of radius 500 blocks centered on [29999324, 0]" + LIMIT, circle.message());
        // A center at Integer.MIN_VALUE is refused, and its value is shown unchanged.
        assertEquals("12k x 12k centered on [0, -2147483648]" + LIMIT, PregenRuns.start(null, 12000,
                ChunkBatchPlan.Shape.SQUARE, 0, Integer.MIN_VALUE, false).message());
    }

    /**
     * Writes a 2000-block square centered at (x, 0) to the level's file under the given seed. It
     * sets the completed and stopped flags and counts resumes auto-resumes.
     */
    private static void record(class_3218 level, long seed, int x, boolean completed, boolean stopped, int resumes)
            throws Exception {
        PreGenSaveFile record = PreGenSaveFile.load(PreGenSaveFile.fileFor(level), seed);
        record.setLastRun(2000, x, 0, ChunkBatchPlan.Shape.SQUARE, completed);
        record.setLastStopped(stopped);
        for (int i = 0; i < resumes; i++) {
            record.countAutoResume();
        }
        record.save();
    }

    @Test
    void resumeStartsTheRecordedRunUnlessTheSeedChanged() throws Exception {
        class_3218 level = PreGenSaveFileTest.level(PreGenSaveFileTest.server(dir, 5, "overworld"));
        // With no record at all, resume returns a warning.
        PregenRuns.Result none = PregenRuns.resume(level);
        assertTrue(none.warning());
        assertTrue(none.message().endsWith(" run is recorded in minecraft:overworld. Start one with /pregen start <world_k>."));

        record(level, 6, FAR, false, false, 0);
        // A seed-6 record in a seed-5 world is ignored, giving the same result as no record.
        assertEquals(none, PregenRuns.resume(level));

        // Completed and stopped runs are resumed by hand too.
        record(level, 5, FAR, true, true, 0);
        // The limit message shows a start was attempted at the recorded center, so neither flag
        // blocks a manual resume.
        assertEquals("2k x 2k centered on [29999900, 0]" + LIMIT, PregenRuns.resume(level).message());

        // Three bytes the reader cannot parse turn into an error message.
        Files.write(PreGenSaveFile.fileFor(level), new byte[] {1, 2, 3});
        assertTrue(PregenRuns.resume(level).message().startsWith("Could not read the save file: "));
    }

    @Test
    void resumeAfterRestartContinuesTheFirstUnfinishedRunAtMostThreeTimes() throws Exception {
        // Four levels in this order, each given its own record below.
        MinecraftServer server = PreGenSaveFileTest.server(dir, 5, "overworld", "the_nether", "the_end", "a:b");
        Iterator<class_3218> levels = server.method_3738().iterator();
        // These three are skipped for a wrong seed, a completed run and a stopped run, so nothing
        // is continued and the result is null.
        record(levels.next(), 6, FAR, false, false, 0);
        record(levels.next(), 5, FAR, true, false, 0);
        record(levels.next(), 5, FAR, false, true, 0);
        assertNull(PregenRuns.resumeAfterRestart(server));

        class_3218 last = levels.next();
        // The first level with a matching, unfinished and unstopped record, already auto-resumed
        // twice.
        record(last, 5, FAR, false, false, 2);
        // The attempt fails at the limit but is still counted.
        assertEquals("Could not continue the run (2k x 2k centered on [29999900, 0] in a:b): 2k x 2k centered on"
                + " [29999900, 0]" + LIMIT, PregenRuns.resumeAfterRestart(server));
        // The count rose from 2 to 3 despite the failed start.
        assertEquals(3, PreGenSaveFile.load(last).autoResumes());
        // At 3 auto-resumes the run is no longer continued, and the count stays at 3.
        assertEquals("Not continuing the run (2k x 2k centered on [29999900, 0] in a:b) after this restart: the last 3"
                + " restarts continued it without saving a batch. /pregen resume continues it by hand.",
                PregenRuns.resumeAfterRestart(server));
        assertEquals(3, PreGenSaveFile.load(last).autoResumes());
    }
}
