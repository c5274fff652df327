package com.example.pregen.terrain;

import com.example.pregen.mixin.BeardifierAccessor;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectListIterator;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.class_3341;
import net.minecraft.class_3780;
import net.minecraft.class_5817;
import net.minecraft.class_5847;

/**
 * narrows a beardifier to the pieces and junctions whose boxes, widened by REACH,
 * touch a given cell. beardifiers for the same set of items are built once and reused.
 */
public final class CellBeards {
    // true when the beardifier has no pieces and no junctions
    public static boolean none(BeardifierAccessor beards) {
        // Both directions are checked because the iterator may sit mid-list; it is empty only when
        // nothing lies before or after.
        return !beards.pregen$getPieceIterator().hasNext() && !beards.pregen$getPieceIterator().hasPrevious()
                && !beards.pregen$getJunctionIterator().hasNext() && !beards.pregen$getJunctionIterator().hasPrevious();
    }
    public static List<class_5817.class_7301> pieces(BeardifierAccessor beards) { return all(beards.pregen$getPieceIterator()); }
    public static List<class_3780> junctions(BeardifierAccessor beards) { return all(beards.pregen$getJunctionIterator()); }

    /* rewind, copy every item in order, rewind again */
    private static <T> List<T> all(ObjectListIterator<T> iterator) {
        // Rewinding again afterwards leaves the iterator at the start for its next user.
        iterator.back(Integer.MAX_VALUE);
        List<T> all = new ArrayList<>();
        while (iterator.hasNext()) all.add(iterator.next());
        iterator.back(Integer.MAX_VALUE);
        return all;
    }

    public static volatile boolean enabled = Boolean.parseBoolean(System.getProperty("fastpregen.cellBeards", "true"));

    public static final LongAdder NONE_NEAR = new LongAdder();
    public static final LongAdder SOME_NEAR = new LongAdder();
    public static final LongAdder ALL_NEAR = new LongAdder();

    // how far beyond its box a piece or junction still counts as near
    private static final int REACH = 16;

    private final class_5817 whole;
    private final List<class_5817.class_7301> pieces;
    private final List<class_3780> junctions;
    /* six ints per item (minX, maxX, minY, maxY, minZ, maxZ), widened by REACH.
     * pieces get their y range stretched to their ground level; pieces with
     * adjustment field_28922 get an empty x range and are never near */
    private final int[] boxes;
    private final Map<BitSet, class_5817> byItems = new HashMap<>();

    public CellBeards(class_5817 whole, List<class_5817.class_7301> pieces, List<class_3780> junctions) {
        this.whole = whole;
        this.pieces = pieces;
        this.junctions = junctions;
        // Pieces come first, then junctions, in list order; over() depends on index i <
        // pieces.size() meaning a piece.
        this.boxes = new int[(pieces.size() + junctions.size()) * 6];
        int at = 0;
        for (class_5817.class_7301 rigid : pieces) {
            class_3341 box = rigid.comp_682();
            if (rigid.comp_683() == class_5847.field_28922) {
                // empty range: never near
                boxes[at] = Integer.MAX_VALUE; boxes[at + 1] = Integer.MIN_VALUE;
            } else {
                // y range reaches from the box to the piece's ground level
                int ground = box.method_35416() + rigid.comp_684();
                // E.g. box y 64 to 70 with ground offset -5: ground 59, so y range 43 to 86.
                boxes[at] = box.method_35415() - REACH; boxes[at + 1] = box.method_35418() + REACH;
                boxes[at + 2] = Math.min(ground, box.method_35416()) - REACH;
                boxes[at + 3] = Math.max(ground, box.method_35419()) + REACH;
                boxes[at + 4] = box.method_35417() - REACH; boxes[at + 5] = box.method_35420() + REACH;
            }
            at += 6;
        }
        for (class_3780 junction : junctions) {
            // A cube 33 blocks wide centred on the junction's point.
            boxes[at] = junction.method_16610() - REACH; boxes[at + 1] = junction.method_16610() + REACH;
            boxes[at + 2] = junction.method_16611() - REACH; boxes[at + 3] = junction.method_16611() + REACH;
            boxes[at + 4] = junction.method_16609() - REACH; boxes[at + 5] = junction.method_16609() + REACH;
            at += 6;
        }
    }

    /*
     * beardifier over only the items near the cell: null if none are near, the whole one if all are
     */
    public class_5817 forCell(int minX, int minY, int minZ, int width, int height) {
        // Maxima are inclusive and the cell is square in x and z, e.g. minX 0 and width 4 give
        // maxX 3.
        int maxX = minX + width - 1, maxY = minY + height - 1, maxZ = minZ + width - 1;
        int[] boxes = this.boxes;
        int items = boxes.length / 6;
        BitSet near = null;
        int count = 0;

        for (int i = 0; i < items; i++) {
            int at = i * 6;
            // Skipped when the ranges are disjoint on any axis; touching edges count as near.
            if (maxX < boxes[at] || minX > boxes[at + 1] || maxY < boxes[at + 2] || minY > boxes[at + 3]
                    || maxZ < boxes[at + 4] || minZ > boxes[at + 5]) continue;
            // The set is only allocated once an item is near, so the common none-near case
            // allocates nothing.
            if (near == null) near = new BitSet(items);
            near.set(i);
            count++;
        }
        if (near == null) { NONE_NEAR.increment(); return null; }
        if (count == items) { ALL_NEAR.increment(); return whole; }
        SOME_NEAR.increment();
        // BitSet equality compares the set bits, so cells with the same near items share one built
        // beardifier.
        class_5817 some = byItems.get(near);
        if (some == null) byItems.put(near, some = over(near));
        return some;
    }

    private class_5817 over(BitSet near) {
        List<class_5817.class_7301> somePieces = new ArrayList<>();
        List<class_3780> someJunctions = new ArrayList<>();

        int pieceCount = pieces.size();
        for (int i = near.nextSetBit(0); i >= 0; i = near.nextSetBit(i + 1)) {
            if (i < pieceCount) somePieces.add(pieces.get(i));
            else someJunctions.add(junctions.get(i - pieceCount));
        }

        // Built over new lists holding only the near items, in their original order.
        return new class_5817(
                new ObjectArrayList<>(somePieces).iterator(),
                new ObjectArrayList<>(someJunctions).iterator());
    }
}
