// Stand-in for Minecraft's class_5281 (level as world generation sees it), written for this project's callers.
package net.minecraft;

public interface class_5281 extends class_4538 {
    default class_2791 method_8392(int x, int z) {
        return method_8402(x, z, class_2806.field_12803, true);
    }
}
