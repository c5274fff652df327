// Stand-in for Minecraft's class_2168 (command source), written for this project's callers.
package net.minecraft;

import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

public class class_2168 {
    private final class_2165 output;
    private final MinecraftServer server;
    private final class_3218 level;
    private final String name;
    private final int permission;
    private final class_3222 player;

    public class_2168(class_2165 output, MinecraftServer server, class_3218 level, String name, int permission, class_3222 player) {
        this.output = output;
        this.server = server;
        this.level = level;
        this.name = name;
        this.permission = permission;
        this.player = player;
    }

    public boolean method_9259(int level) {
        return permission >= level;
    }

    public void method_9226(Supplier<class_2561> message, boolean broadcast) {
        // Ignores broadcast and always delivers, while Minecraft may suppress feedback and copy
        // broadcasts to operators.
        output.method_43496(message.get());
    }

    public void method_9213(class_2561 message) {
        // Sent unstyled here, while Minecraft shows errors in red.
        output.method_43496(message);
    }

    public class_3222 method_44023() {
        return player;
    }

    public MinecraftServer method_9211() {
        return server;
    }

    public class_3218 method_9225() {
        return level;
    }

    public String method_9214() {
        return name;
    }
}
