// Stand-in for Minecraft's class_6843 (selects one NBT field by path, type and name), written for this project's callers.
package net.minecraft;

import java.util.List;

public record class_6843(List<String> path, class_4614 type, String name) {
    public class_6843(class_4614 type, String name) {
        this(List.of(), type, name);
    }

    public class_6843(String parent, class_4614 type, String name) {
        this(List.of(parent), type, name);
    }
}
