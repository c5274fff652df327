// Stand-in for Minecraft's class_3949 (chunk progress listener), written for this project's callers.
package net.minecraft;

public interface class_3949 {
    void method_17669(class_1923 center);

    void method_17670(class_1923 pos, class_2806 status);

    void method_17675();

    void method_17671();
}
