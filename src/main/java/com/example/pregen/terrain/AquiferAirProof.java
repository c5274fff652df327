package com.example.pregen.terrain;

/**
 * What an aquifer can prove about a cell before its blocks are filled, so that sky cells need not
 * be computed (see {@link SkyColumns}).
 */
public interface AquiferAirProof {
    /**
     * True when every block of the cell that has non-positive density becomes air. cellWidth spans
     * X and Z.
     */
    boolean pregen$airAtNonPositiveDensity(int minX, int minY, int minZ, int cellWidth, int cellHeight);

    /** True when the answer depends on y alone, so one column answers for all of the chunk. */
    boolean pregen$fluidByYOnly();

    /** Ends the fill: from now on every answer is the full one. */
    void pregen$endFill();
}
