// Stand-in for Minecraft's class_2561 (chat text), written for this project's callers.
package net.minecraft;

public final class class_2561 {
    private final String text;

    private class_2561(String text) {
        this.text = text;
    }

    /**
     * Holds only the string, without the style and siblings of Minecraft's text.
     */
    public static class_2561 method_43470(String text) {
        return new class_2561(text);
    }

    @Override
    public String toString() {
        return text;
    }
}
