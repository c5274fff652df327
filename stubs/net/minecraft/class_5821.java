// Stand-in for Minecraft's class_5821 (feature place context), written for this project's callers.
package net.minecraft;

public final class class_5821<FC> {
    private final class_5281 level;
    private final class_5819 random;
    private final class_2338 origin;
    private final FC config;

    /**
     * Minecraft's context also carries the chunk generator; this stub holds only these four
     * values.
     */
    public class_5821(class_5281 level, class_5819 random, class_2338 origin, FC config) {
        this.level = level;
        this.random = random;
        this.origin = origin;
        this.config = config;
    }

    public class_5281 method_33652() {
        return level;
    }

    public class_5819 method_33654() {
        return random;
    }

    public class_2338 method_33655() {
        return origin;
    }

    public FC method_33656() {
        return config;
    }
}
