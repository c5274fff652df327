// Stand-in for Minecraft's class_2821 (a finished level chunk shown as a proto chunk), written for this project's callers.
package net.minecraft;

public class class_2821 extends class_2839 {
    private final class_2818 wrapped;

    public class_2821(class_2818 wrapped) {
        super(wrapped.method_12004(), class_2843.field_12950, wrapped.heights, null, null);
        this.wrapped = wrapped;
    }

    @Override public class_2806 method_12009() { return class_2806.field_12803; }
    @Override public class_2826[] method_12006() { return wrapped.method_12006(); }
    @Override public class_2680 method_8320(class_2338 pos) { return wrapped.method_8320(pos); }

    /**
     * Always writes through to the wrapped chunk; Minecraft's returns null unless built to allow
     * writes.
     */
    @Override
    public class_2680 method_12010(class_2338 pos, class_2680 state, boolean moved) {
        return wrapped.method_12010(pos, state, moved);
    }

    public class_2818 method_12240() {
        return wrapped;
    }
}
