// Stand-in for Minecraft's class_3108 (Nether fortress structure), written for this project's callers.
package net.minecraft;

public class class_3108 extends class_3195 {
    /** Lays out the fortress: a bridge of random length from the chunk's corner at Y 64. */
    static void method_38679(class_6626 builder, class_3195.class_7149 context) {
        int x = context.chunk().method_8326(), z = context.chunk().method_8328();
        // One box piece makes up the whole fortress here, where Minecraft lays out a branching set
        // of bridge and corridor pieces.
        builder.add(new class_3443(new class_3341(x, 64, z, x + 4, 70, z + 16 + context.random().method_43048(32))));
    }
}
