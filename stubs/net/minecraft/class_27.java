// Stand-in for Minecraft's class_27 (level data derived from another level's), written for this project's callers.
package net.minecraft;

public class class_27 implements class_5268 {
    private final class_5219 worldData;
    private final class_5268 wrapped;

    public class_27(class_5219 worldData, class_5268 wrapped) {
        this.worldData = worldData;
        this.wrapped = wrapped;
    }
}
