// Stand-in for Minecraft's class_2586 (block entity), written for this project's callers.
package net.minecraft;

public class class_2586 {
    protected final class_2338 pos;
    protected final class_2680 state;

    /**
     * Takes no block entity type, which Minecraft's constructor takes before the position and
     * state.
     */
    public class_2586(class_2338 pos, class_2680 state) {
        this.pos = pos;
        this.state = state;
    }
}
