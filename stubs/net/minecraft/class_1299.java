// Stand-in for Minecraft's class_1299 (entity type: loads entities from saved tags), written for this project's callers.
package net.minecraft;

import java.util.List;
import java.util.stream.Stream;

public final class class_1299 {
    private class_1299() {
    }

    /**
     * Ignores level and wraps every tag, while Minecraft skips tags it cannot load.
     */
    public static Stream<class_1297> method_31489(List<? extends class_2487> tags, class_3218 level) {
        return tags.stream().map(class_1297::new);
    }
}
