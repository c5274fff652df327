// Stand-in for Minecraft's class_3124 (ore configuration), written for this project's callers.
package net.minecraft;

public final class class_3124 {
    public final int field_13723;
    public final class_2680 state;

    public class_3124(class_2680 state, int size) {
        this.state = state;
        this.field_13723 = size;
    }
}
