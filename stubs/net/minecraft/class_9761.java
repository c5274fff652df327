// Stand-in for Minecraft's class_9761 (generation chunk holder: the chunk at one position while it is generated), written for this project's callers.
package net.minecraft;

public abstract class class_9761 {
    protected final class_1923 pos;
    protected volatile class_2791 chunk;

    public class_9761(class_1923 pos) {
        this.pos = pos;
    }

    public abstract int method_14005();

    public abstract int method_17208();

    /** The chunk once its status is at least the given one, else null. */
    public class_2791 method_60457(class_2806 status) {
        class_2791 held = chunk;
        return held != null && held.method_12009().method_12165(status) ? held : null;
    }

    public class_2791 method_60463(class_2806 status) {
        return method_60457(status);
    }

    public class_2791 method_60471() {
        return chunk;
    }

    public class_2806 method_60472() {
        class_2791 held = chunk;
        return held == null ? null : held.method_12009();
    }
}
