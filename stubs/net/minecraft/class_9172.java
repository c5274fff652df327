// Stand-in for Minecraft's class_9172 (simple region storage over an IO worker), written for this project's callers.
package net.minecraft;

public class class_9172 implements AutoCloseable {
    private final class_4698 field_48760;

    public class_9172(class_4698 worker) {
        this.field_48760 = worker;
    }

    @Override
    public void close() throws java.io.IOException {
        field_48760.close();
    }
}
