// Stand-in for Minecraft's class_3977 (chunk storage: the IO worker the chunk map saves through), written for this project's callers.
package net.minecraft;

public class class_3977 {
    private final class_4698 field_21494;

    public class_3977(class_4698 worker) {
        this.field_21494 = worker;
    }
}
