// Stand-in for Minecraft's class_5579 (persistent entity section manager), written for this project's callers.
package net.minecraft;

public class class_5579<T> implements AutoCloseable {
    private final class_5571<T> field_27263;

    public class_5579(class_5571<T> storage) {
        this.field_27263 = storage;
    }

    @Override
    public void close() throws java.io.IOException {
        // This only closes the storage; Minecraft's manager first saves every loaded entity
        // section, then closes it.
        field_27263.close();
    }
}
