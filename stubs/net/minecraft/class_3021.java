// Stand-in for Minecraft's class_3021 (End City structure), written for this project's callers.
package net.minecraft;

public class class_3021 extends class_3195 {
    /** Lays out the city: a tower of random height on the start position (rotation is not modelled). */
    void method_39817(class_6626 builder, class_2338 start, class_2470 rotation, class_3195.class_7149 context) {
        int height = 8 + context.random().method_43048(16);
        builder.add(new class_3443(new class_3341(start.method_10263(), start.method_10264(), start.method_10260(),
                start.method_10263() + 8, start.method_10264() + height, start.method_10260() + 8)));
    }
}
