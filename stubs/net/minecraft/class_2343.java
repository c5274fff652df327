// Stand-in for Minecraft's class_2343 (block that makes a block entity), written for this project's callers.
package net.minecraft;

public interface class_2343 {
    class_2586 method_10123(class_2338 pos, class_2680 state);
}
