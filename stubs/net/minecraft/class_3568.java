// Stand-in for Minecraft's class_3568 (light engine: per-section light data of both layers), written for this project's callers.
package net.minecraft;

/** Keeps the light data it is given; a chunk's propagation fills the sky light straight down its columns (no spread sideways, no block light), so its update loop always ends at once. */
public class class_3568 {
    protected final class_5539 field_27339;
    private final class_2823 source;
    private final LightLayerListener blockLight = new LightLayerListener();
    private final LightLayerListener skyLight = new LightLayerListener();
    private final boolean hasBlockLight;
    private final boolean hasSkyLight;

    public class_3568(class_2823 source, boolean hasBlockLight, boolean hasSkyLight) {
        this.field_27339 = source.method_16399();
        this.source = source;
        this.hasBlockLight = hasBlockLight;
        this.hasSkyLight = hasSkyLight;
    }

    public LightLayerListener method_15562(class_1944 layer) {
        return layer == class_1944.field_9282 ? blockLight : skyLight;
    }

    public void method_15558(class_1944 layer, class_4076 section, class_2804 data) {
        if (!(layer == class_1944.field_9282 ? hasBlockLight : hasSkyLight)) return;
        if (data == null) method_15562(layer).layers.remove(section);
        else method_15562(layer).layers.put(section, data);
    }

    public int method_22363(class_2338 pos, int amount) {
        return Math.max(skyLight.method_15543(pos) - amount, blockLight.method_15543(pos));
    }

    public int method_31929() {
        return (field_27339.method_31607() >> 4) - 1;
    }

    public int method_31928() {
        return (field_27339.method_31605() >> 4) + 2;
    }

    /**
     * This body and the two below do nothing, so section emptiness and the enabled and retained
     * flags of columns are never tracked, where Minecraft's light engine records them.
     */
    public void method_15551(class_4076 section, boolean empty) {
    }

    public void method_15512(class_1923 pos, boolean enabled) {
    }

    public void method_20601(class_1923 pos, boolean retain) {
    }

    /** Sky light 15 from the top down each column, less 1 per fluid block, 0 from the first solid block. */
    public void method_51471(class_1923 pos) {
        if (!hasSkyLight || !(source.method_12246(pos.field_9181, pos.field_9180) instanceof class_2791 chunk)) return;
        int bottom = method_31929(), count = method_31928();
        byte[][] data = new byte[count][2048];
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int light = 15;
                for (int y = (bottom + count) * 16 - 1; y >= bottom * 16 && light > 0; y--) {
                    class_2680 state = chunk.blockAt(x, y, z);
                    if (!state.method_26215()) light = state.method_26227().method_15769() ? 0 : light - 1;
                    int index = (y & 15) << 8 | z << 4 | x;
                    data[(y >> 4) - bottom][index >> 1] |= (byte) (light << ((index & 1) << 2));
                }
            }
        }
        for (int i = 0; i < count; i++) {
            class_2804 layer = new class_2804(data[i]);
            method_15558(class_1944.field_9284, class_4076.method_18681(pos, bottom + i), layer.method_12146() ? null : layer);
        }
    }

    public int method_15516() {
        // This does no work and always returns 0, where Minecraft runs the queued light updates
        // and reports how many it did.
        return 0;
    }

    public boolean method_15518() {
        return false;
    }
}
