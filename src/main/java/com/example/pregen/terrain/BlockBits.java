package com.example.pregen.terrain;

import com.example.pregen.WorldgenCompat;
import com.example.pregen.mixin.LevelChunkSectionAccessor;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.class_2246;
import net.minecraft.class_2680;
import net.minecraft.class_2816;
import net.minecraft.class_2826;
import net.minecraft.class_2834;
import net.minecraft.class_2837;
import net.minecraft.class_2841;
import net.minecraft.class_3508;
import net.minecraft.class_6490;
import net.minecraft.class_6564;

/**
 * writes blocks straight into a chunk section's packed 4-bit storage.
 * two kinds:
 *
 * 1. fill an all-air box with one state
 *
 * 2. replace every `from` in one column range with `to`
 *
 * in both, one block is written the normal way first; that puts the state into the palette
 * and gives the count change per block, which is then applied to the rest.
 * anything that isn't a 4-bit storage is left to per-block writes.
 */
public final class BlockBits {
    private BlockBits() {}

    /**
     * Read once at class load; volatile so a change made at runtime is seen by all threads.
     */
    public static volatile boolean enabled = Boolean.parseBoolean(System.getProperty("fastpregen.blockBits", "true"));
    public static final LongAdder FILLED = new LongAdder();
    public static final LongAdder REPLACED = new LongAdder();
    public static final LongAdder LEFT = new LongAdder();

    /**
     * Multiplying an id of 0 to 15 by this repeats it in all 16 nibbles, e.g. 3 gives
     * 0x3333333333333333.
     */
    private static final long EVERY_NIBBLE = 0x1111111111111111L;
    private static final class_2680 AIR = class_2246.field_10124.method_9564();

    /*
     * getter for the container's data field, found by type. everything below is off if it's missing
     */
    private static final MethodHandle DATA = dataGetter();

    /* type of the container's data field, or null */
    public static Class<?> dataClass() {
        try {
            // Takes the first non-static field whose type is a Data; dataGetter uses the same
            // rule, so both agree on the field.
            for (Field f : class_2841.class.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())
                        && Data.class.isAssignableFrom(f.getType())) {
                    return f.getType();
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    private static MethodHandle dataGetter() {
        try {
            for (Field f : class_2841.class.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())
                        && Data.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    return MethodHandles.lookup().unreflectGetter(f)
                            .asType(MethodType.methodType(Data.class, class_2841.class));
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    private static boolean usable() {
        return enabled && DATA != null && WorldgenCompat.blockBitsAllowed();
    }

    private static Data data(class_2841<class_2680> states) {
        try {
            return (Data) DATA.invokeExact(states);
        } catch (Throwable unreadable) {
            return null; // unreadable counts as refused
        }
    }

    /*
     * true only if both containers have the same storage type, bits, size and packed data,
     * and the same palette type with matching entries
     */
    public static boolean sameContents(class_2841<class_2680> a, class_2841<class_2680> b) {
        if (DATA == null) return false;
        Data da = data(a), db = data(b);
        if (da == null || db == null) return false;

        class_6490 sa = da.pregen$storage();
        class_6490 sb = db.pregen$storage();

        if (sa.getClass() != sb.getClass()
                || sa.method_34896() != sb.method_34896()
                || sa.method_15215() != sb.method_15215()) return false;

        class_2837<?> pa = da.pregen$palette();
        class_2837<?> pb = db.pregen$palette();
        if (pa.getClass() != pb.getClass()) return false;
        if (!Arrays.equals(sa.method_15212(), sb.method_15212())) return false;
        // For this palette type, equal packed data alone counts as equal contents.
        if (pa.getClass() == class_2816.class) return true; // equal data is enough for this palette
        // entries compare by identity
        int size = pa.method_12197();
        // Only a's entries are compared; b may hold extra entries past a's size.
        if (size > pb.method_12197()) return false;
        for (int i = 0; i < size; i++) {
            if (pa.method_12288(i) != pb.method_12288(i)) return false;
        }
        return true;
    }

    /* null unless storage is the exact 4-bit, 4096-entry layout we can write */
    private static long[] nibbles(Data data) {
        // 4 bits times 4096 entries is 256 longs: long (y<<4)|z holds the 16 x values, x in bits
        // 4x..4x+3. E.g. x=3, y=2, z=5 is long 37, bits 12 to 15.
        if (data == null || data.pregen$palette().getClass() != class_2834.class) return null;
        class_6490 storage = data.pregen$storage();
        if (storage.getClass() != class_3508.class
                || storage.method_34896() != 4 || storage.method_15215() != 4096) return null;
        return storage.method_15212();
    }

    /* palette id for a state, -1 if it isn't in the palette */
    private static int idOf(class_2837<?> palette, class_2680 state) {
        // Compares by identity and returns the highest matching id.
        for (int id = palette.method_12197() - 1; id >= 0; id--) {
            if (palette.method_12288(id) == state) return id;
        }
        return -1;
    }

    /*
     * fill the [x0..x0+w) by [y0..y0+h) by [z0..z0+w) box of the 16x16x16 section with `state` if the box is all air.
     * false to fall back to the per-block write. states with a fluid are refused.
     */
    public static boolean fillAir(class_2826 section, int x0, int y0, int z0, int w, int h, class_2680 state) {
        // The box is square in x and z (both w) and must fit inside the 16-block section on every
        // axis.
        if (!BlockBits.usable() || state == AIR || !state.method_26227().method_15769()
                || w <= 0 || h <= 0 || x0 < 0 || z0 < 0 || y0 < 0 || x0 + w > 16 || z0 + w > 16 || y0 + h > 16) return false;
        class_2841<class_2680> states = section.method_12265();
        Data data = BlockBits.data(states);
        if (data == null) return false;
        // 1L << 64 is 1L in Java, so w == 16 needs its own all-ones case. E.g. w=3, x0=2: 0xFFF <<
        // 8 = 0xFFF00, nibbles 2 to 4.
        long boxMask = ((w == 16 ? -1L : (1L << (4 * w)) - 1L) << (4 * x0));
        class_2837<?> palette = data.pregen$palette();
        if (palette.getClass() == class_6564.class) {
            // A single-entry palette holding only air means the whole section is air, so no scan
            // is needed.
            if (palette.method_12197() != 1 || palette.method_12288(0) != AIR) return false; // defensive
        } else {
            long[] raw = BlockBits.nibbles(data);
            int airId = raw == null ? -1 : BlockBits.idOf(palette, AIR);
            if (airId < 0) { BlockBits.LEFT.increment(); return false; } // not 4-bit storage or no air in palette
            long airBits = airId * EVERY_NIBBLE & boxMask;
            for (int y = y0; y < y0 + h; y++) {
                for (int z = z0; z < z0 + w; z++) {
                    if ((raw[(y << 4) | z] & boxMask) != airBits) { BlockBits.LEFT.increment(); return false; }
                }
            }
        }
        LevelChunkSectionAccessor counts = (LevelChunkSectionAccessor) section;
        short nonEmpty0 = counts.pregen$getNonEmptyBlockCount();
        short fluid0 = counts.pregen$getTickingBlockCount();
        // Counts are read just before this write so its change can be measured and scaled to the
        // rest of the box.
        section.method_12256(x0, y0, z0, state, false); // corner write adds the state to the palette and moves the counts
        // Blocks still to write after the corner, e.g. w=2, h=3 gives 12 blocks, delta 11.
        int delta = w * w * h - 1;

        // The corner write can leave the container with a different data object, so storage and
        // palette are read again.
        data = BlockBits.data(states);
        long[] raw = BlockBits.nibbles(data);
        int bitsId = raw == null ? -1 : BlockBits.idOf(data.pregen$palette(), state);
        if (bitsId < 0) { // can't write the bits directly: per-block writes for the rest
            for (int y = y0; y < y0 + h; y++) {
                for (int z = z0; z < z0 + w; z++) {
                    for (int x = x0; x < x0 + w; x++) {
                        if (x != x0 || y != y0 || z != z0) section.method_12256(x, y, z, state, false);
                    }
                }
            }
            LEFT.increment();
            return true;
        }
        long stateBits = bitsId * EVERY_NIBBLE & boxMask;
        for (int y = y0; y < y0 + h; y++) {
            for (int z = z0; z < z0 + w; z++) {
                int at = (y << 4) | z;
                raw[at] = (raw[at] & ~boxMask) | stateBits;
            }
        }
        // Each block moves the counts as much as the corner write did. E.g. a corner change of +1
        // with delta 11 adds 11 more.
        counts.pregen$setNonEmptyBlockCount((short) (counts.pregen$getNonEmptyBlockCount() + (counts.pregen$getNonEmptyBlockCount() - nonEmpty0) * delta));
        counts.pregen$setTickingBlockCount((short) (counts.pregen$getTickingBlockCount() + (counts.pregen$getTickingBlockCount() - fluid0) * delta));
        FILLED.add(delta + 1);
        return true;
    }

    /*
     * within the x,z column of the section, find the first `from` in minY..maxY
     * and set it to `to`; if none, do nothing.
     * every further `from` above it is replaced with `to` too.
     *
     * returns the number of blocks replaced, or -1 for "off, do nothing" and 0 for nothing to replace
     */
    public static int replaceColumn(class_2826 section, int x, int z, int minY, int maxY,
                                    class_2680 from, class_2680 to) {
        // -1 tells the caller nothing was done and per-block writes are needed; fluid states are
        // refused in both directions.
        if (!BlockBits.usable() || from == to || !from.method_26227().method_15769() || !to.method_26227().method_15769()) return -1;
        class_2841<class_2680> states = section.method_12265();

        Data data = BlockBits.data(states);
        long[] raw = BlockBits.nibbles(data);
        if (raw == null) { BlockBits.LEFT.increment(); return -1; }
        int fromId = BlockBits.idOf(data.pregen$palette(), from);
        // 0 without scanning: no block in this section can match.
        if (fromId < 0) return 0;   // `from` isn't in this section

        // lowest match first
        int found = -1;
        int shift = x << 2;
        for (int y = minY; y <= maxY; y++) {
            // minY..maxY is inclusive and must stay within 0..15, since y indexes the long array
            // through y<<4.
            if ((int) ((raw[(y << 4) | z] >>> shift) & 0xF) == fromId) { found = y; break; }
        }
        if (found < 0) return 0;
        LevelChunkSectionAccessor counts = (LevelChunkSectionAccessor) section;
        short nonEmpty0 = counts.pregen$getNonEmptyBlockCount();
        short fluid0 = counts.pregen$getTickingBlockCount();
        section.method_12256(x, found, z, to, false); // first write adds `to` to the palette and moves the counts
        int deltaNon = counts.pregen$getNonEmptyBlockCount() - nonEmpty0;
        int deltaFluid = counts.pregen$getTickingBlockCount() - fluid0;

        // flip the rest of the column, everything currently == from
        data = BlockBits.data(states);
        raw = BlockBits.nibbles(data);
        int toId = raw == null ? -1 : BlockBits.idOf(data.pregen$palette(), to);
        // Ids are looked up again because the first write can rebuild the palette and renumber
        // them.
        fromId = raw == null ? -1 : BlockBits.idOf(data.pregen$palette(), from);
        int changed = 1;
        if (toId < 0 || fromId < 0) {
            // storage or ids no longer usable after the first write: per-block writes for the rest
            for (int y = found + 1; y <= maxY; y++) {
                if (section.method_12254(x, y, z) == from) { section.method_12256(x, y, z, to, false); changed++; }
            }
            LEFT.increment();
            return changed;
        }
        // E.g. x=3, toId 5: clear zeroes bits 12 to 15 and set is 0x5000.
        long clear = ~(0xFL << shift), set = (long) toId << shift;
        for (int y = found + 1; y <= maxY; y++) {
            int at = (y << 4) | z;
            long row = raw[at];
            if ((int) ((row >>> shift) & 0xF) == fromId) { raw[at] = (row & clear) | set; changed++; }
        }
        // each further block moves the counts as much as the first write did
        if (changed > 1) {
            // Scaled by the blocks past the first, e.g. 5 changed adds 4 more times the first
            // write's change.
            counts.pregen$setNonEmptyBlockCount((short) (counts.pregen$getNonEmptyBlockCount() + deltaNon * (changed - 1)));
            counts.pregen$setTickingBlockCount((short) (counts.pregen$getTickingBlockCount() + deltaFluid * (changed - 1)));
        }
        REPLACED.add(changed);
        return changed;
    }

    /* view of a paletted container's data: its storage and palette */
    public interface Data {
        class_6490 pregen$storage();

        class_2837<?> pregen$palette();
    }
}
