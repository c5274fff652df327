// Stand-in for Minecraft's class_5843 (vertical anchor), written for this project's callers.
package net.minecraft;

public record class_5843(int offset, boolean aboveBottom) {
    public int method_33844(class_5868 context) {
        // Minecraft also has anchors counted down from the top.
        return aboveBottom ? context.minY() + offset : offset;
    }
}
