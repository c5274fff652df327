// Stand-in for Minecraft's class_6626 (structure pieces builder), written for this project's callers.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public final class class_6626 {
    private final List<class_3443> pieces = new ArrayList<>();

    /**
     * Minecraft's collector also returns, bounds and shifts its pieces.
     */
    public void add(class_3443 piece) {
        pieces.add(piece);
    }
}
