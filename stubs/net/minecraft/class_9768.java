// Stand-in for Minecraft's class_9768 (chunk pyramid: the generation step for each status), written for this project's callers.
package net.minecraft;

public final class class_9768 {
    public static final class_9768 field_51900 = new class_9768();
    private final class_9770[] steps;

    private class_9768() {
        steps = new class_9770[class_2806.ALL.size()];
        // Steps hold only a status, without Minecraft's dependencies.
        for (class_2806 status : class_2806.ALL) steps[status.index] = new class_9770(status);
    }

    public class_9770 method_60518(class_2806 status) {
        return steps[status.index];
    }
}
