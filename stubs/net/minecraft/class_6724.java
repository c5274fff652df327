// Stand-in for Minecraft's class_6724 (surface system), written for this project's callers.
package net.minecraft;

public class class_6724 {
    private final class_2680 field_35285;

    public class_6724(class_2680 defaultBlock) {
        this.field_35285 = defaultBlock;
    }

    /** Runs the rules on every default-block position of the chunk, from the top of each column down. */
    public void method_39106(class_7138 randomState, class_4543 biomes, class_2378<class_1959> biomeRegistry, boolean legacyRandom,
            class_5868 context, class_2791 chunk, class_6568 noise, class_6686.class_6708 rules) {
        int[] column = new int[2];
        class_6557 blocks = new class_6557() {
            private final class_2338.class_2339 cursor = new class_2338.class_2339();

            @Override
            public class_2680 method_32892(int y) {
                return chunk.method_8320(cursor.method_10103(column[0], y, column[1]));
            }

            @Override
            public void method_38092(int y, class_2680 state) {
                chunk.method_12010(cursor.method_10103(column[0], y, column[1]), state, false);
            }
        };
        class_6686.class_6694 rulesContext = new class_6686.class_6694(this, chunk, noise, biomes::method_22393, context);
        class_6686.class_6715 rule = rules.apply(rulesContext);
        class_1923 pos = chunk.method_12004();
        int minY = chunk.method_31607();
        for (int i = 0; i < 256; i++) {
            column[0] = pos.method_8326() + (i >> 4);
            column[1] = pos.method_8328() + (i & 15);
            rulesContext.method_39072(column[0], column[1]);
            int depth = 0;
            for (int y = minY + chunk.method_31605() - 1; y >= minY; y--) {
                class_2680 state = blocks.method_32892(y);
                depth = state.method_26215() ? 0 : depth + 1;
                if (state != field_35285) continue;
                // Depth below is always 0 and the water height Integer.MIN_VALUE here; Minecraft
                // counts both from the column and also runs its badlands and frozen-ocean extras.
                rulesContext.method_39073(depth, 0, Integer.MIN_VALUE, column[0], y, column[1]);
                class_2680 placed = rule.tryApply(column[0], y, column[1]);
                if (placed != null) blocks.method_38092(y, placed);
            }
        }
    }
}
