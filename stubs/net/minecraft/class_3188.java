// Stand-in for Minecraft's class_3188 (stronghold pieces), written for this project's callers.
package net.minecraft;

public final class class_3188 {
    private class_3188() {
    }

    /** Lays out the stronghold: a corridor of random length below the chunk's corner. */
    static void method_41691(class_6626 builder, class_3195.class_7149 context) {
        int x = context.chunk().method_8326(), z = context.chunk().method_8328();
        // The whole stronghold is one corridor box here, where Minecraft joins many room and
        // corridor pieces.
        builder.add(new class_3443(new class_3341(x, 20, z, x + 16 + context.random().method_43048(32), 25, z + 4)));
    }
}
