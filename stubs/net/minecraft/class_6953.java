// Stand-in for Minecraft's class_6953 (noise router; here its final density only), written for this project's callers.
package net.minecraft;

public record class_6953(class_6910 comp_487) {
    public class_6953 method_41544(class_6910.class_6915 visitor) {
        return new class_6953(comp_487.method_40469(visitor));
    }
}
