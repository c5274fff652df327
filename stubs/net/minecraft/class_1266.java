// Stand-in for Minecraft's class_1266 (local difficulty), written for this project's callers.
package net.minecraft;

public class class_1266 {
    private final class_1267 difficulty;
    private final long dayTime;
    private final long inhabitedTime;
    private final float moonBrightness;

    /**
     * Unlike Minecraft, stores inputs without computing local difficulty.
     */
    public class_1266(class_1267 difficulty, long dayTime, long inhabitedTime, float moonBrightness) {
        this.difficulty = difficulty;
        this.dayTime = dayTime;
        this.inhabitedTime = inhabitedTime;
        this.moonBrightness = moonBrightness;
    }
}
