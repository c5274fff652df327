// Stand-in for Minecraft's class_2672 (chunk-with-light network packet), written for this project's callers.
package net.minecraft;

import java.util.BitSet;

public class class_2672 {
    private final class_2818 chunk;

    /**
     * Ignores the light engine and both masks; Minecraft's packet also carries light data.
     */
    public class_2672(class_2818 chunk, class_3227 light, BitSet skyChanged, BitSet blockChanged) {
        this.chunk = chunk;
    }

    public class_2818 chunk() {
        return chunk;
    }
}
