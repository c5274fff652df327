// Stand-in for Minecraft's class_6762 (a chunk's tick container: schedule a tick), written for this project's callers.
package net.minecraft;

public interface class_6762 {
    void method_39363(ScheduledTick tick);
}
