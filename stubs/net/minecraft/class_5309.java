// Stand-in for Minecraft's class_5309 (noise settings: min Y, height, cell sizes), written for this project's callers.
package net.minecraft;

public record class_5309(int comp_173, int comp_174, int noiseSizeHorizontal, int noiseSizeVertical) {
    public int method_39545() {
        return noiseSizeVertical << 2;
    }

    public int cellWidth() {
        return noiseSizeHorizontal << 2;
    }

    /** These settings clamped to the heights of the accessor. */
    public class_5309 method_42368(class_5539 heights) {
        int minY = Math.max(comp_173, heights.method_31607());
        int maxY = Math.min(comp_173 + comp_174, heights.method_31607() + heights.method_31605());
        return new class_5309(minY, Math.max(0, maxY - minY), noiseSizeHorizontal, noiseSizeVertical);
    }
}
