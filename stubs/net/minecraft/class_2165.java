// Stand-in for Minecraft's command output (where a command source's messages go), written for this project's callers.
package net.minecraft;

@FunctionalInterface
public interface class_2165 {
    void method_43496(class_2561 message);
}
