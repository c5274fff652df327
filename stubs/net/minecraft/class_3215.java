// Stand-in for Minecraft's class_3215 (server chunk source of one level), written for this project's callers.
package net.minecraft;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.io.IOException;

public class class_3215 implements class_2823, AutoCloseable {
    final class_3218 field_13945;
    private final class_2794 generator;
    public class_3898 field_17254;
    private class_3227 lightEngine;
    private class_7138 randomState;
    /** Full chunks loaded in the level, by packed position. */
    private final Long2ObjectMap<class_2818> loaded = new Long2ObjectOpenHashMap<>();

    /** The chunk map over an IO worker on the level's region folder, its light engine and the random state from the seed (over the router of a noise-based generator). */
    public class_3215(class_3218 level, class_2794 generator, java.util.concurrent.Executor worker) {
        this.field_13945 = level;
        this.generator = generator;
        java.nio.file.Path folder = class_2874.method_12488(level.method_27983(),
                level.method_8503().method_27050(class_5218.field_24188)).resolve("region");
        this.field_17254 = new class_3898(new class_4698(new class_9240(folder.toString(), level.method_27983(), "chunk"), folder, false));
        this.lightEngine = new class_3227(this, field_17254, level.method_8597().comp_642(), worker);
        this.randomState = new class_7138(generator instanceof class_3754 noise ? noise.method_41541().comp_349().noiseRouter()
                : new class_6953(class_6916.method_40480(0)), level.method_8412());
    }

    /** Loads a finished chunk into the level: held by the chunk map and the chunk source. */
    public void hold(class_2818 chunk) {
        synchronized (loaded) {
            loaded.put(chunk.method_12004().method_8324(), chunk);
        }
        field_17254.hold(chunk, 33);
    }

    public class_2794 method_12129() {
        return generator;
    }

    public class_3227 method_17293() {
        return lightEngine;
    }

    public class_7138 method_41248() {
        return randomState;
    }

    public class_2818 method_21730(int x, int z) {
        synchronized (loaded) {
            return loaded.get(class_1923.method_8331(x, z));
        }
    }

    /** A chunk at the status; loaded chunks only, until the chunk map can load and generate. */
    public class_2791 method_12121(int x, int z, class_2806 status, boolean required) {
        class_2818 chunk = method_21730(x, z);
        if (chunk == null && required) throw new IllegalStateException("Chunk not there when requested: [" + x + ", " + z + "]");
        return chunk;
    }

    @Override
    public class_8527 method_12246(int x, int z) {
        return method_21730(x, z);
    }

    @Override
    public class_1922 method_16399() {
        return field_13945;
    }

    /** Queues the held chunks that changed, finished and proto, for saving. */
    void save() {
        for (class_2791 chunk : field_17254.held()) {
            if (!chunk.method_12044()) continue;
            chunk.method_12008(false);
            field_17254.field_21494.method_27939(chunk.method_12004(), class_2852.method_12410(field_13945, chunk));
        }
    }

    /** Runs one queued main-thread task of the server; whether one ran. */
    public boolean method_19492() {
        return field_13945.method_8503().pollTask();
    }

    @Override
    public void close() throws IOException {
        // This close writes nothing and leaves the light engine open, where Minecraft's chunk
        // source saves its chunks and closes the light engine before closing the chunk map.
        synchronized (loaded) {
            loaded.clear();
        }
        field_17254.close();
    }
}
