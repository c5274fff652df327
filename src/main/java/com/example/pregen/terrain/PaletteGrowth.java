/*
 * Holds the switch and the counter for clearing palettes that grow out of a single value. Any
 * property value other than "true", ignoring case, turns the switch off. LongAdder lets many
 * threads count without contention.
 */
package com.example.pregen.terrain;

import java.util.concurrent.atomic.LongAdder;

/**
 * A palette that grows out of a single value is cleared to that value's new id instead of being
 * copied entry by entry (see PalettedDataMixin).
 */
public final class PaletteGrowth {
    /** Switched off with {@code -Dfastpregen.paletteGrowth=false}. */
    public static volatile boolean enabled =
            Boolean.parseBoolean(System.getProperty("fastpregen.paletteGrowth", "true"));

    /** Growths answered by clearing since startup. */
    public static final LongAdder CLEARED = new LongAdder();

    private PaletteGrowth() {}
}
