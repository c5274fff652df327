// Stand-in for Minecraft's MinecraftServer (server thread with a task queue, levels, world folder), written for this project's callers.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import net.minecraft.class_1937;
import net.minecraft.class_3218;
import net.minecraft.class_32;
import net.minecraft.class_3283;
import net.minecraft.class_3485;
import net.minecraft.class_5218;
import net.minecraft.class_5219;
import net.minecraft.class_5321;
import net.minecraft.class_5455;

public class MinecraftServer implements Executor {
    /**
     * No method here adds a level, so lookups give null and the level list stays empty.
     */
    private final Map<class_5321<class_1937>, class_3218> field_4589 = new LinkedHashMap<>();
    private final Executor field_17200;
    private final class_32.class_5143 field_23784;
    private final Thread serverThread;
    private final class_5219 worldData;
    private final class_5455 registries;
    private final class_3283 packs;
    private final class_3485 structureTemplates;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private GameProfile singleplayerOwner;
    private volatile boolean running = true;
    private volatile boolean stopped;

    public MinecraftServer(Thread serverThread, class_32.class_5143 storage, class_5219 worldData, class_5455 registries,
            class_3283 packs, class_3485 structureTemplates, Executor worker) {
        this.serverThread = serverThread;
        this.field_23784 = storage;
        this.worldData = worldData;
        this.registries = registries;
        this.packs = packs;
        this.structureTemplates = structureTemplates;
        this.field_17200 = worker;
    }

    public boolean method_18854() {
        return Thread.currentThread() == serverThread;
    }

    /** Runs inline on the server thread, otherwise queues for it. */
    @Override
    public void execute(Runnable task) {
        if (method_18854()) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public <T> CompletableFuture<T> method_5385(Supplier<T> task) {
        return method_18854() ? CompletableFuture.completedFuture(task.get()) : CompletableFuture.supplyAsync(task, this);
    }

    /** Runs one queued task on the server thread; whether one ran. A task that throws is logged. */
    public boolean pollTask() {
        Runnable task = method_18854() ? tasks.poll() : null;
        if (task == null) return false;
        try {
            task.run();
        } catch (RuntimeException e) {
            org.slf4j.LoggerFactory.getLogger("Server").error("Error executing task on the server thread", e);
        }
        return true;
    }

    /** One server tick: the queued tasks run. */
    public void method_3748(BooleanSupplier hasTime) {
        // Levels are not ticked and hasTime is ignored; Minecraft's tick advances every level.
        while (pollTask()) {
        }
    }

    public boolean method_3806() {
        return running;
    }

    public boolean method_3750() {
        return stopped;
    }

    public void halt() {
        running = false;
    }

    /** Stops the server: levels are saved and closed. */
    public void method_3782() {
        running = false;
        stopped = true;
        for (class_3218 level : field_4589.values()) {
            try {
                level.method_14176(null, true, false);
                level.close();
            } catch (Exception e) {
                // Minecraft logs a level that fails to close and goes on; here the first failure
                // stops the loop.
                throw new IllegalStateException("Failed to close " + level.method_27983(), e);
            }
        }
    }

    public Iterable<class_3218> method_3738() {
        return field_4589.values();
    }

    public class_3218 method_3847(class_5321<class_1937> key) {
        return field_4589.get(key);
    }

    public class_3218 method_30002() {
        return field_4589.get(class_1937.OVERWORLD);
    }

    public boolean method_19466(GameProfile profile) {
        // singleplayerOwner is never assigned, so this is always false; Minecraft compares names,
        // ignoring case.
        return profile != null && profile.equals(singleplayerOwner);
    }

    public Path method_27050(class_5218 resource) {
        return field_23784.method_27010(resource);
    }

    /** The server's folder: the one that holds the world folder. */
    public Path method_3831() {
        return method_27050(class_5218.field_24188).toAbsolutePath().getParent();
    }

    public class_5455 method_30611() {
        return registries;
    }

    public class_5219 method_27728() {
        return worldData;
    }

    public class_3283 method_3836() {
        return packs;
    }

    public class_3485 method_27727() {
        return structureTemplates;
    }
}
