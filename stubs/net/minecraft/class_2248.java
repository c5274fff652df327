// Stand-in for Minecraft's class_2248 (block, with one default state), written for this project's callers.
package net.minecraft;

public class class_2248 {
    public static final class_2361<class_2680> field_10651 = new class_2361<>();
    private final class_2680 defaultState;

    public class_2248(class_3611 fluid) {
        this.defaultState = new class_2680(this, fluid.defaultState());
        // Each block gets one state id here, while Minecraft gives every property state its own.
        field_10651.add(defaultState);
    }

    public class_2680 method_9564() {
        return defaultState;
    }

    /** Whether the shape fills the whole block. */
    public static boolean method_9614(class_265 shape) {
        return !class_259.method_1074(class_259.method_1077(), shape, class_247.field_16892);
    }
}
