// Stand-in for Minecraft's fluid state (unnamed in the project's code), written for this project's callers.
package net.minecraft;

public record class_3610(class_3611 fluid) {
    public boolean method_15769() {
        return fluid == class_3611.EMPTY;
    }
}
