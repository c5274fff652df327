// Stand-in for Minecraft's class_32 (level storage source), written for this project's callers.
package net.minecraft;

import java.nio.file.Path;

public class class_32 {
    /** Access to one world folder. */
    public static class class_5143 {
        private final Path levelDirectory;

        public class_5143(Path levelDirectory) {
            this.levelDirectory = levelDirectory;
        }

        public Path method_27010(class_5218 resource) {
            return levelDirectory.resolve(resource.id()).normalize();
        }
    }
}
