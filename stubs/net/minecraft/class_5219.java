// Stand-in for Minecraft's class_5219 (saved world data), written for this project's callers.
package net.minecraft;

public class class_5219 {
    private final class_5285 options;
    private final class_5268 overworldData;
    private final boolean debug;

    public class_5219(class_5285 options, class_5268 overworldData, boolean debug) {
        this.options = options;
        this.overworldData = overworldData;
        this.debug = debug;
    }

    public class_5285 method_28057() {
        return options;
    }

    public class_5268 method_27859() {
        return overworldData;
    }

    public boolean method_45556() {
        return debug;
    }
}
