// Stand-in for Minecraft's pack repository (unnamed in the project's code), written for this project's callers.
package net.minecraft;

import java.util.Collection;
import java.util.List;

public record class_3283(List<String> selected) {
    public Collection<String> method_29210() {
        return selected;
    }
}
