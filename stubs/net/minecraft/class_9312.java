// Stand-in for Minecraft's class_9312 (world-generation context a step runs in), written for this project's callers.
package net.minecraft;

import java.util.concurrent.Executor;

public record class_9312(class_3218 level, class_2794 generator, class_3485 structureManager, class_3227 lightEngine,
        Executor mainThreadExecutor) {
}
