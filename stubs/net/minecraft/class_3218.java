// Stand-in for Minecraft's class_3218 (server level: one dimension), written for this project's callers.
package net.minecraft;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.stream.Stream;
import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 implements class_5281, AutoCloseable {
    private final MinecraftServer server;
    private final class_5268 levelData;
    private final class_5321<class_1937> key;
    private final class_6880<class_2874> dimensionType;
    private final class_8565 randomSequences;
    private final class_3215 chunkSource;
    private final class_2784 border = new class_2784();
    private final class_4153 poiManager = new class_4153();
    private final class_6757<class_2248> blockTicks = new class_6757<>();
    private final class_6757<class_3611> fluidTicks = new class_6757<>();
    private class_5579<class_1297> field_26935;
    private final class_5138 structureManager = new class_5138(null);
    private class_2338 spawn = new class_2338(0, 64, 0);
    private class_1267 difficulty = class_1267.NORMAL;
    private long gameTime;
    private long dayTime;

    public class_3218(MinecraftServer server, Executor worker, class_32.class_5143 storage, class_5268 levelData,
            class_5321<class_1937> key, class_5363 stem, class_3949 progress, boolean debug, long seed,
            List<?> spawners, boolean tickTime, class_8565 randomSequences) {
        this.server = server;
        this.levelData = levelData;
        this.key = key;
        this.dimensionType = stem.type();
        this.randomSequences = randomSequences;
        this.chunkSource = new class_3215(this, stem.generator(), worker);
        java.nio.file.Path entities = class_2874.method_12488(key, server.method_27050(class_5218.field_24188)).resolve("entities");
        this.field_26935 = new class_5579<>(new class_5565(new class_9172(new class_4698(new class_9240(entities.toString(), key, "entities"), entities, false))));
    }

    public MinecraftServer method_8503() {
        return server;
    }

    public class_5321<class_1937> method_27983() {
        return key;
    }

    public class_2874 method_8597() {
        return dimensionType.comp_349();
    }

    public class_6880<class_2874> method_40134() {
        return dimensionType;
    }

    @Override
    public int method_31607() {
        return method_8597().minY();
    }

    @Override
    public int method_31605() {
        return method_8597().height();
    }

    public class_3215 method_14178() {
        return chunkSource;
    }

    @Override
    public class_2791 method_8402(int x, int z, class_2806 status, boolean required) {
        return chunkSource.method_12121(x, z, status, required);
    }

    public class_5455 method_30349() {
        return server.method_30611();
    }

    public class_3485 method_14183() {
        return server.method_27727();
    }

    public class_5138 method_27056() {
        return structureManager;
    }

    /** Sets a block in a loaded chunk; false when the chunk is not loaded. */
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        class_2818 chunk = chunkSource.method_21730(pos.method_10263() >> 4, pos.method_10260() >> 4);
        if (chunk == null) return false;
        chunk.method_12010(pos, state, false);
        // Flags are ignored, and true comes back for any loaded chunk even when the block already
        // had that state or lies outside the build height. Minecraft returns false in those cases
        // and uses the flags for neighbour updates and client sync.
        return true;
    }

    public long method_8510() {
        // gameTime is never advanced, so this stays 0, unlike Minecraft's level, whose time counts
        // up each tick.
        return gameTime;
    }

    public class_6757<class_2248> method_14196() {
        return blockTicks;
    }

    public class_6757<class_3611> method_14179() {
        return fluidTicks;
    }

    public class_4153 method_19494() {
        return poiManager;
    }

    /** Adds entities loaded with a chunk; the entity manager comes with the host. */
    public void method_31426(Stream<class_1297> entities) {
    }

    public class_2784 method_8621() {
        return border;
    }

    public class_2338 method_43126() {
        return spawn;
    }

    /** The world seed (the constructor's is the biome zoom seed). */
    public long method_8412() {
        return server.method_27728().method_28057().method_28028();
    }

    /** Sets the world spawn. */
    public void method_8554(class_2338 pos, float angle) {
        // The angle is dropped and only this field changes, where Minecraft stores both in the
        // level data and tells its clients.
        spawn = pos;
    }

    public class_8565 method_52168() {
        return randomSequences;
    }

    public class_1267 method_8407() {
        // Difficulty is fixed at NORMAL here, where Minecraft reads it from the level data.
        return difficulty;
    }

    public long method_8532() {
        // dayTime is never advanced, so this stays 0, unlike Minecraft's time of day.
        return dayTime;
    }

    public float method_30272() {
        // This is fixed at 1.0 here, where Minecraft picks the moon size from the dimension's moon
        // phase for the current time.
        return 1.0f;
    }

    /** Unloads a chunk of this level. */
    public void method_39778(class_2791 chunk) {
    }

    /** Saves the level's changed chunks; with skip set, nothing is written. */
    public void method_14176(class_3536 progress, boolean flush, boolean skip) {
        if (!skip) chunkSource.save();
    }

    @Override
    public void close() throws IOException {
        chunkSource.close();
        field_26935.close();
    }
}
