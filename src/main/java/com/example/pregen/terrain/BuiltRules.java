package com.example.pregen.terrain;

import net.minecraft.class_6686;
import net.minecraft.class_7243;

/** holder for surface rules that were already built for one chunk */
final class BuiltRules extends class_6686 {
    private BuiltRules() {}

    /* hands back the built rule; it has no codec */
    record Built(class_6686.class_6715 rule) implements class_6686.class_6708 {
        /**
         * Ignores the context; every call returns the same already built rule.
         */
        @Override public class_6686.class_6715 apply(class_6686.class_6694 context) {
            return rule;
        }

        public class_7243<? extends class_6686.class_6708> method_39061() {
            // A Built rule must never reach an encoding path, because this throws.
            throw new UnsupportedOperationException("A rule built for one chunk is never saved");
        }
    }
}
