// Stand-in for Minecraft's class_2874 (dimension type), written for this project's callers.
package net.minecraft;

import java.nio.file.Path;

public record class_2874(boolean comp_642, int minY, int height) {
    /** Folder of a dimension's data under the world folder. */
    public static Path method_12488(class_5321<class_1937> key, Path world) {
        class_2960 id = key.method_29177();
        if (id.namespace().equals("minecraft")) {
            switch (id.path()) {
                case "overworld": return world;
                case "the_nether": return world.resolve("DIM-1");
                case "the_end": return world.resolve("DIM1");
                default: break;
            }
        }
        return world.resolve("dimensions").resolve(id.namespace()).resolve(id.path());
    }
}
