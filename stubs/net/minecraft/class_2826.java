// Stand-in for Minecraft's class_2826 (chunk section: 16x16x16 block states, 4x4x4 biomes, block counters), written for this project's callers.
package net.minecraft;

public class class_2826 {
    private final class_2841<class_2680> states;
    private final class_2841<class_6880<class_1959>> biomes;
    private short field_12877;
    private short field_12882;

    public class_2826(class_2841<class_2680> states, class_2841<class_6880<class_1959>> biomes) {
        this.states = states;
        this.biomes = biomes;
        for (int i = 0; i < states.size(); i++) {
            count(states.get(i), 1);
        }
    }

    private void count(class_2680 state, int sign) {
        if (!state.method_26215()) field_12877 += sign;
        if (!state.method_26227().method_15769()) field_12882 += sign;
    }

    public class_2680 method_12254(int x, int y, int z) {
        return states.method_12321(x, y, z);
    }

    /**
     * The locked flag is ignored here; Minecraft's skips the container lock when it is false.
     */
    public class_2680 method_12256(int x, int y, int z, class_2680 state, boolean locked) {
        class_2680 old = states.getAndSet(x, y, z, state);
        if (old != state) {
            count(old, -1);
            count(state, 1);
        }
        return old;
    }

    public boolean method_38292() {
        return field_12877 == 0;
    }

    public class_2841<class_2680> method_12265() {
        return states;
    }

    public class_2841<class_6880<class_1959>> method_38294() {
        return biomes;
    }
}
