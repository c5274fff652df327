// Stand-in for Minecraft's class_3122 (ore feature), written for this project's callers.
package net.minecraft;

public class class_3122 {
    /** Replaces up to size solid blocks along a line through the origin; true when any was placed. */
    public boolean method_13151(class_5821<class_3124> context) {
        class_5819 random = context.method_33654();
        class_2338 origin = context.method_33655();
        class_3124 config = context.method_33656();
        double angle = random.method_43057() * Math.PI;
        int dy = random.method_43048(3) - 1, step = random.method_43048(3) + 1;
        boolean placed = false;
        for (int i = 0; i < config.field_13723; i++) {
            class_2338 pos = new class_2338(origin.method_10263() + (int) Math.round(Math.cos(angle) * i / step),
                    origin.method_10264() + dy * i / config.field_13723, origin.method_10260() + (int) Math.round(Math.sin(angle) * i / step));
            class_2791 chunk = context.method_33652().method_8392(pos.method_10263() >> 4, pos.method_10260() >> 4);
            // This replaces any non-air block along one straight line, where Minecraft's ore
            // feature fills blobs along a vein and replaces only blocks that its targets' rules
            // accept.
            if (!chunk.method_8320(pos).method_26215()) {
                chunk.method_12010(pos, config.state, false);
                placed = true;
            }
        }
        return placed;
    }
}
