/*
 * Unit tests of SeamWrites, which holds block writes that reach into other chunks. route sorts
 * each chunk's writes three ways: merged back into a kept final, queued as pending, or dropped.
 * pruneFinals drops kept finals and queues that no unhandled neighbour in the area can still
 * change. PLAN is an 80-block square at (0, 0) covering chunks -3..2, so chunks 5 and -4 lie
 * outside it.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2680;
import net.minecraft.class_2841;

import org.junit.jupiter.api.Test;

class SeamWritesTest {
    private static final class_2680 AIR = class_2246.field_10124.method_9564();
    private static final class_2680 STONE = class_2246.field_10340.method_9564();
    // Blocks -40..39: chunks -3..2.
    private static final ChunkBatchPlan PLAN = new ChunkBatchPlan(80, ChunkBatchPlan.Shape.SQUARE, 0, 0, 512);

    private static long chunk(int x, int z) {
        // Packs the chunk coordinates into the long key that SeamWrites is keyed by.
        return class_1923.method_8331(x, z);
    }

    @SuppressWarnings("unchecked")
    private static SeamWrites.Final emptyFinal() {
        // A final with no sections, which is enough for prune to track a chunk.
        return new SeamWrites.Final(new class_2841[0], Map.of(), new ArrayList<>());
    }

    @Test
    void routeMergesWrittenChunksAndQueuesOnlyWhatIsStillToCome() {
        SeamWrites seams = new SeamWrites();
        long written = chunk(0, 0), handled = chunk(1, 0), unhandled = chunk(2, 2), outside = chunk(5, 5),
                held = chunk(6, 6);
        // Both chunks are marked handled, but only the first with true.
        seams.markHandled(written, true);
        seams.markHandled(handled, false);
        @SuppressWarnings("unchecked")
        class_2841<class_2680>[] states = new class_2841[] {
                new class_2841<>(class_2248.field_10651, AIR, class_2841.class_6563.field_34569)};
        // The kept final is one section filled with AIR.
        seams.keepFinal(written, new SeamWrites.Final(states, Map.of(), new ArrayList<>()), 0);
        // applies expects AIR at (1, 5, 1) and puts STONE there. stale expects STONE at (2, 5, 2),
        // where the section holds AIR.
        SeamWrites.Write applies = new SeamWrites.Write(1, 5, 1, AIR, STONE, null);
        SeamWrites.Write stale = new SeamWrites.Write(2, 5, 2, STONE, AIR, null);
        List<SeamWrites.Write> one = List.of(new SeamWrites.Write(0, 0, 0, AIR, STONE, null));

        // The predicate claims held as a chunk the server holds.
        Map<Long, List<SeamWrites.Write>> back = seams.route(Map.of(written, List.of(applies, stale),
                handled, one, unhandled, one, outside, one, held, one), PLAN, c -> c == held);

        // Only the written chunk's writes come back, both of them, stale included.
        assertEquals(Map.of(written, List.of(applies, stale)), back);
        // mergedBack counts the 2 writes returned.
        assertEquals(2, seams.mergedBack());
        // The tracked final takes only the write whose before state matches.
        assertEquals(List.of(applies), seams.finalOf(written).merged());
        // applies changed the section, and stale left AIR in place.
        assertEquals(STONE, states[0].method_12321(1, 5, 1));
        assertEquals(AIR, states[0].method_12321(2, 5, 2));
        // Chunks not yet handled keep their writes pending, whether they lie inside or outside the
        // area.
        assertTrue(seams.hasPending(unhandled) && seams.hasPending(outside));
        // Writes to a chunk marked handled with false are dropped, and so are writes to a chunk
        // the server holds.
        assertFalse(seams.hasPending(written) || seams.hasPending(handled) || seams.hasPending(held));
        // A chunk the server kept still merges back.
        seams.keptByServer(List.of(written));
        // Even though the predicate now returns false, writes to a chunk passed to keptByServer
        // are still merged back.
        assertEquals(Map.of(written, one), seams.route(Map.of(written, one), PLAN, c -> false));
    }

    @Test
    void pruneDropsWhatNoUnhandledNeighbourInTheAreaCanChange() {
        SeamWrites seams = new SeamWrites();
        long unhandled = chunk(2, -3);
        // Every chunk of the area except unhandled is marked handled.
        for (int x = -3; x <= 2; x++) {
            for (int z = -3; z <= 2; z++) {
                if (chunk(x, z) != unhandled) {
                    seams.markHandled(chunk(x, z), false);
                }
            }
        }
        // besideUnhandled (1, -2) touches unhandled (2, -3) at a corner, and outsideBeside (3, -4)
        // touches it from outside the area. settled (0, 0) and outsideSettled (-4, 0) touch no
        // unhandled chunk.
        long settled = chunk(0, 0), besideUnhandled = chunk(1, -2), outsideSettled = chunk(-4, 0),
                outsideBeside = chunk(3, -4);
        for (long c : new long[] {settled, besideUnhandled, unhandled, outsideSettled, outsideBeside}) {
            seams.keepFinal(c, emptyFinal(), 0);
        }
        List<SeamWrites.Write> one = List.of(new SeamWrites.Write(0, 0, 0, AIR, STONE, null));
        for (long c : new long[] {unhandled, outsideSettled, outsideBeside, settled}) {
            seams.importStored(c, one);
        }

        seams.pruneFinals(PLAN);

        // Finals with no unhandled neighbour are dropped, whether inside or outside the area.
        assertNull(seams.finalOf(settled));
        assertNull(seams.finalOf(outsideSettled));
        assertNotNull(seams.finalOf(besideUnhandled));
        assertNotNull(seams.finalOf(unhandled));
        assertNotNull(seams.finalOf(outsideBeside));
        // Outside the area, a chunk with no unhandled neighbour loses its pending writes too.
        // Inside, settled keeps them.
        assertFalse(seams.hasPending(outsideSettled));
        assertTrue(seams.hasPending(outsideBeside) && seams.hasPending(unhandled) && seams.hasPending(settled));
    }
}
