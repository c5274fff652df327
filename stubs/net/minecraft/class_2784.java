// Stand-in for Minecraft's class_2784 (world border), written for this project's callers.
package net.minecraft;

public class class_2784 {
    private double centerX;
    private double centerZ;
    private double size = 5.9999968E7;

    public void set(double centerX, double centerZ, double size) {
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.size = size;
    }

    public double method_11965() {
        return size;
    }

    public double method_11964() {
        return centerX;
    }

    public double method_11980() {
        return centerZ;
    }
}
