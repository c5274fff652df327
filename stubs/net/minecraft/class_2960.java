// Stand-in for Minecraft's class_2960 (resource location namespace:path), written for this project's callers.
package net.minecraft;

public final class class_2960 {
    private final String namespace;
    private final String path;

    private class_2960(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    private static boolean valid(String part, String allowed) {
        for (int i = 0; i < part.length(); i++) {
            char c = part.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || allowed.indexOf(c) >= 0)) return false;
        }
        return true;
    }

    /** The location, or null when the text is not a valid one. */
    public static class_2960 method_12829(String text) {
        int colon = text.indexOf(':');
        String namespace = colon >= 0 ? text.substring(0, colon) : "minecraft";
        String path = text.substring(colon + 1);
        if (namespace.isEmpty()) namespace = "minecraft";
        return valid(namespace, "_-.") && valid(path, "_-./") && !path.isEmpty() ? new class_2960(namespace, path) : null;
    }

    /**
     * Throws IllegalArgumentException here; Minecraft's parse throws its own
     * InvalidIdentifierException, so a handler that catches only that type misses this one.
     */
    public static class_2960 method_60654(String text) {
        class_2960 id = method_12829(text);
        if (id == null) throw new IllegalArgumentException("Invalid resource location: " + text);
        return id;
    }

    public String namespace() {
        return namespace;
    }

    public String path() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2960 id && id.namespace.equals(namespace) && id.path.equals(path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
