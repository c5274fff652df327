// Stand-in for Minecraft's class_6755 (level-chunk tick container: saved ticks until unpacked at a game time), written for this project's callers.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public final class class_6755 implements class_6762 {
    private final List<class_6759<?>> saved;
    private final List<ScheduledTick> scheduled = new ArrayList<>();

    class_6755(List<class_6759<?>> saved) {
        this.saved = new ArrayList<>(saved);
    }

    synchronized void unpack(long gameTime) {
        for (class_6759<?> tick : saved) {
            scheduled.add(tick.method_39400(gameTime, scheduled.size()));
        }
        saved.clear();
    }

    @Override
    public synchronized void method_39363(ScheduledTick tick) {
        scheduled.add(tick);
    }

    public synchronized Stream<ScheduledTick> method_39372() {
        return List.copyOf(scheduled).stream();
    }
}
