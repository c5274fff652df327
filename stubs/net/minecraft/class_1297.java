// Stand-in for Minecraft's class_1297 (entity), written for this project's callers.
package net.minecraft;

public class class_1297 {
    private final class_2487 tag;

    public class_1297(class_2487 tag) {
        this.tag = tag;
    }
}
