// Stand-in for Minecraft's class_265 (voxel shape), written for this project's callers.
package net.minecraft;

import java.util.BitSet;

/** Filled cells of a 16x16x16 grid over one block. */
public final class class_265 {
    final BitSet cells;

    public class_265(BitSet cells) {
        this.cells = cells;
    }
}
