// Stand-in for Minecraft's player network connection (unnamed in the project's code), written for this project's callers.
package net.minecraft;

import java.util.function.Consumer;

public class class_3244 {
    private final Consumer<class_2672> sink;

    public class_3244(Consumer<class_2672> sink) {
        this.sink = sink;
    }

    public void method_14364(class_2672 packet) {
        sink.accept(packet);
    }
}
