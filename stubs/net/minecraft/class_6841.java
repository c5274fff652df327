// Stand-in for Minecraft's class_6841 (collects selected fields while NBT is read), written for this project's callers.
package net.minecraft;

import java.util.List;

public class class_6841 {
    private final List<class_6843> selectors;
    private class_2487 result;

    public class_6841(class_6843... selectors) {
        this.selectors = List.of(selectors);
    }

    /** Keeps the selected fields of the root, under their paths. */
    void accept(class_2487 root) {
        class_2487 out = new class_2487();
        for (class_6843 s : selectors) {
            class_2487 from = root, to = out;
            boolean found = true;
            for (String step : s.path()) {
                if (!from.method_10573(step, 10)) {
                    found = false;
                    break;
                }
                from = from.method_10562(step);
                if (!to.method_10573(step, 10)) to.method_10566(step, new class_2487());
                to = to.method_10562(step);
            }
            if (found && from.method_10573(s.name(), s.type().id())) to.method_10566(s.name(), from.get(s.name()).copy());
        }
        result = out;
    }

    public class_2520 method_39887() {
        return result;
    }
}
