// Stand-in for Minecraft's class_5571 (persistent entity storage), written for this project's callers.
package net.minecraft;

public interface class_5571<T> extends AutoCloseable {
    @Override
    void close() throws java.io.IOException;
}
