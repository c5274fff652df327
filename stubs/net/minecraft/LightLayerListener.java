// Stand-in for Minecraft's per-layer light view (a type the project never names: class_3568.method_15562), written for this project's callers.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LightLayerListener {
    final Map<class_4076, class_2804> layers = new ConcurrentHashMap<>();

    /** The section's light data, or null when the engine holds none. */
    public class_2804 method_15544(class_4076 section) {
        return layers.get(section);
    }

    public int method_15543(class_2338 pos) {
        int x = pos.method_10263(), y = pos.method_10264(), z = pos.method_10260();
        class_2804 layer = layers.get(class_4076.method_18681(new class_1923(x >> 4, z >> 4), y >> 4));
        return layer == null ? 0 : layer.get(x, y, z);
    }
}
