// Stand-in for Minecraft's class_5565 (entity storage in region files), written for this project's callers.
package net.minecraft;

public class class_5565 implements class_5571<class_1297> {
    private final class_9172 field_48747;

    public class_5565(class_9172 storage) {
        this.field_48747 = storage;
    }

    @Override
    public void close() throws java.io.IOException {
        field_48747.close();
    }
}
