// Stand-in for Minecraft's class_7923 (built-in registries: blocks, fluids), written for this project's callers.
package net.minecraft;

public final class class_7923 {
    public static final class_2378<class_2248> field_41175 = new class_2378<>();
    public static final class_2378<class_3611> field_41173 = new class_2378<>();

    static {
        // Holds only these blocks and fluids; Minecraft's built-in registries hold every one.
        field_41175.register("air", class_2246.field_10124);
        field_41175.register("stone", class_2246.field_10340);
        field_41175.register("water", class_2246.field_10382);
        field_41175.register("lava", class_2246.field_10164);
        field_41175.register("bedrock", class_2246.field_9987);
        field_41175.register("dirt", class_2246.field_10566);
        field_41175.register("grass_block", class_2246.field_10219);
        field_41175.register("cobblestone", class_2246.field_10445);
        field_41173.register("empty", class_3611.EMPTY);
        field_41173.register("water", class_3611.WATER);
        field_41173.register("lava", class_3611.LAVA);
    }

    private class_7923() {
    }
}
