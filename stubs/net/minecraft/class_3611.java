// Stand-in for Minecraft's fluid (unnamed in the project's code), written for this project's callers.
package net.minecraft;

public final class class_3611 {
    public static final class_3611 EMPTY = new class_3611();
    public static final class_3611 WATER = new class_3611();
    public static final class_3611 LAVA = new class_3611();
    private final class_3610 state = new class_3610(this);

    private class_3611() {
    }

    public class_3610 defaultState() {
        return state;
    }
}
