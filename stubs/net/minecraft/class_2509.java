// Stand-in for Minecraft's class_2509 (NBT as a DataFixerUpper data format), written for this project's callers.
package net.minecraft;

import com.mojang.serialization.DynamicOps;

/**
 * Implements no conversions, unlike Minecraft's NBT ops.
 */
public final class class_2509 implements DynamicOps<class_2520> {
    public static final class_2509 field_11560 = new class_2509();

    private class_2509() {
    }
}
