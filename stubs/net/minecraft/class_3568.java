// Stand-in for Minecraft's class_3568 (light engine: per-section light data of both layers), written for this project's callers.
package net.minecraft;

/** Keeps the light data it is given and propagates none, so its update loop always ends at once. */
public class class_3568 {
    protected final class_5539 field_27339;
    private final LightLayerListener blockLight = new LightLayerListener();
    private final LightLayerListener skyLight = new LightLayerListener();
    private final boolean hasBlockLight;
    private final boolean hasSkyLight;

    public class_3568(class_2823 source, boolean hasBlockLight, boolean hasSkyLight) {
        this.field_27339 = (class_5539) source.method_16399();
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

    public void method_15551(class_4076 section, boolean empty) {
    }

    public void method_15512(class_1923 pos, boolean enabled) {
    }

    public void method_20601(class_1923 pos, boolean retain) {
    }

    public void method_51471(class_1923 pos) {
    }

    public int method_15516() {
        return 0;
    }

    public boolean method_15518() {
        return false;
    }
}
