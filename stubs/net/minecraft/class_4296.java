// Stand-in for Minecraft's class_4296 (proto-chunk tick container: keeps ticks as saved ticks), written for this project's callers.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public final class class_4296 implements class_6762 {
    private final List<class_6759<?>> ticks = new ArrayList<>();

    @Override
    public synchronized void method_39363(ScheduledTick tick) {
        // Duplicates are kept here, whereas Minecraft's container drops a repeated tick of one
        // type at one position.
        ticks.add(new class_6759<>(tick.type(), tick.pos(), (int) tick.triggerTick()));
    }

    public synchronized List<class_6759<?>> method_39399() {
        return List.copyOf(ticks);
    }
}
