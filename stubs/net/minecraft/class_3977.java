// Stand-in for Minecraft's class_3977 (chunk storage: the IO worker the chunk map saves through), written for this project's callers.
package net.minecraft;

public class class_3977 implements AutoCloseable {
    final class_4698 field_21494;

    public class_3977(class_4698 worker) {
        this.field_21494 = worker;
    }

    /** Writes what is queued and closes the region files. */
    @Override
    public void close() throws java.io.IOException {
        field_21494.close();
    }
}
