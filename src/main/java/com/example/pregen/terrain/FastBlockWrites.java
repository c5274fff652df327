/*
 * Writes one block into a proto chunk before lighting without taking the section lock and returns
 * the block that was there before. It returns null instead to tell the caller to use the chunk's
 * own write. Every check runs before any change, so a null answer leaves the chunk untouched.
 */
package com.example.pregen.terrain;

import java.util.EnumSet;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2806;
import net.minecraft.class_2826;
import net.minecraft.class_2839;
import net.minecraft.class_2902;

/**
 * Block writes into a proto chunk that is not lit yet. Before lighting the ordinary write only
 * sets the section and updates the heightmaps; this does the same with the section's lock left
 * out, since one worker owns the chunk.
 */
public final class FastBlockWrites {
    /** Switched off with {@code -Dfastpregen.fastBlockWrites=false}. */
    public static volatile boolean enabled =
            Boolean.parseBoolean(System.getProperty("fastpregen.fastBlockWrites", "true"));

    private FastBlockWrites() {}

    /**
     * What {@code chunk.method_12010(pos, state, false)} would answer, or null when the write is
     * left to it: once lighting has begun, outside the chunk's sections, or while a heightmap of
     * the status is still missing.
     */
    public static class_2680 setBeforeLight(class_2839 chunk, class_2338 pos, class_2680 state) {
        class_2806 status = chunk.method_12009();
        if (status.method_12165(class_2806.field_44633)) {
            return null;
        }
        int y = pos.method_10264();
        int index = chunk.method_31602(y);
        // Valid section indexes run from 0 to method_32890() - 1.
        if (index < 0 || index >= chunk.method_32890()) {
            return null;
        }
        EnumSet<class_2902.class_2903> heightmaps = status.method_12160();
        // Checked up front so that no section is changed and then left with a heightmap missing
        // for the update loop below.
        for (class_2902.class_2903 type : heightmaps) {
            if (!chunk.method_39295(type)) {
                return null;
            }
        }
        class_2826 section = chunk.method_38259(index);
        if (section.method_38292() && state.method_27852(class_2246.field_10124)) {
            return state;
        }
        // These are section-local x and z, so & 15 maps -1 to 15 and 17 to 1. The heightmaps still
        // receive the world y, which is masked only for the section.
        int x = pos.method_10263() & 15, z = pos.method_10260() & 15;
        class_2680 previous = section.method_12256(x, y & 15, z, state, false);
        for (class_2902.class_2903 type : heightmaps) {
            chunk.method_12032(type).method_12597(x, y, z, state);
        }
        return previous;
    }
}
