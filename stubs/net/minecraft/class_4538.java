// Stand-in for Minecraft's class_4538 (level reader: chunks by status), written for this project's callers.
package net.minecraft;

public interface class_4538 extends class_1922 {
    class_2791 method_8402(int x, int z, class_2806 status, boolean required);
}
