// Stand-in for Minecraft's scheduled tick (a type the project never names: what class_6759.method_39400 unpacks to), written for this project's callers.
package net.minecraft;

public record ScheduledTick(Object type, long pos, long triggerTick, long order) {
}
