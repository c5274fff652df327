// Stand-in for a Minecraft dedicated server: three levels on a world folder (the nether noise-based), a ticking server thread and a console.
package host.server;

import com.example.pregen.mixin.ChunkStorageAccessor;
import com.example.pregen.mixin.MinecraftServerAccessor;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_27;
import net.minecraft.class_2806;
import net.minecraft.class_2818;
import net.minecraft.class_2839;
import net.minecraft.class_2843;
import net.minecraft.class_2874;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_32;
import net.minecraft.class_3754;
import net.minecraft.class_3283;
import net.minecraft.class_3485;
import net.minecraft.class_4543;
import net.minecraft.class_5219;
import net.minecraft.class_5268;
import net.minecraft.class_5285;
import net.minecraft.class_5321;
import net.minecraft.class_5363;
import net.minecraft.class_5455;
import net.minecraft.class_5539;
import net.minecraft.class_6880;
import net.minecraft.class_7157;
import net.minecraft.class_7924;
import net.minecraft.class_8565;
import net.minecraft.class_2561;
import net.minecraft.server.MinecraftServer;

public final class HostServer {
    private static final int LIMIT = 30_000_000;
    private static volatile boolean stopRequested;

    /** Starts the server on {@code <run>/world} and runs it until {@code stop} or the end of input. */
    public static void main(Path runDirectory) throws Exception {
        Path world = runDirectory.resolve("world");
        Files.createDirectories(world);
        // level.properties keeps what a world keeps: the seed it was made with, its spawn and border.
        Path levelFile = world.resolve("level.properties");
        Properties saved = new Properties();
        if (Files.exists(levelFile)) try (Reader in = Files.newBufferedReader(levelFile)) { saved.load(in); }
        // With neither a saved seed nor the host.seed property, a fixed seed is used. A vanilla
        // server picks a random seed when none is given.
        long seed = Long.parseLong(saved.getProperty("seed", System.getProperty("host.seed", "8675309")));
        saved.setProperty("seed", Long.toString(seed));

        class_2378<class_1959> biomes = new class_2378<>();
        class_6880<class_1959> plains = class_6880.method_40223(biomes.register("plains", new class_1959()));
        class_5321<class_1959> wastes = class_5321.method_29179(class_7924.field_41236, class_2960.method_60654("nether_wastes"));
        HostNether.biome = new class_6880.Keyed<>(wastes, biomes.register("nether_wastes", new class_1959()));
        class_5455 registries = new class_5455();
        registries.put(class_7924.field_41236, biomes);
        class_5268 overworldData = new class_5268() { };
        class_5219 data = new class_5219(new class_5285(seed), overworldData, false);
        ExecutorService worker = Executors.newFixedThreadPool(Math.max(1, Runtime.getRuntime().availableProcessors() - 1), task -> {
            Thread thread = new Thread(task, "Worker-Main");
            thread.setDaemon(true);
            return thread;
        });
        MinecraftServer[] made = new MinecraftServer[1];
        Thread thread = new Thread(() -> run(made[0], saved, levelFile, seed, plains, worker), "Server thread");
        made[0] = new MinecraftServer(thread, new class_32.class_5143(world), data, registries,
                new class_3283(List.of("vanilla")), new class_3485(), worker);
        HostGenerator.install();
        thread.start();

        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                // When input ends, this loop ends and the server is stopped below. Vanilla's
                // console handler stops reading at the end of input and leaves the server running.
                for (String line; (line = in.readLine()) != null; ) {
                    String command = line.strip().replaceFirst("^/", "");
                    if (!command.isEmpty()) made[0].execute(() -> console(made[0], command));
                }
            } catch (Exception e) {
                System.out.println("Console closed: " + e);
            }
            // The end of input stops the server as stop does, after the commands before it.
            made[0].execute(() -> stopRequested = true);
        }, "Server console handler");
        console.setDaemon(true);
        console.start();
        // Ctrl-C stops the server as stop does.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            stopRequested = true;
            try {
                thread.join(30_000);
            } catch (InterruptedException ignored) {
            }
        }, "Server shutdown"));
        thread.join();
    }

    private static CommandDispatcher<class_2168> dispatcher;

    private static void run(MinecraftServer server, Properties saved, Path levelFile, long seed,
            class_6880<class_1959> plains, ExecutorService worker) {
        try {
            String[] names = {"overworld", "the_nether", "the_end"};
            class_2874[] types = {new class_2874(true, -64, 384), new class_2874(false, 0, 256), new class_2874(false, 0, 256)};
            for (int i = 0; i < names.length; i++) {
                class_5321<class_1937> key = class_5321.method_29179(class_7924.field_41223, class_2960.method_60654(names[i]));
                class_5268 levelData = i == 0 ? server.method_27728().method_27859()
                        : new class_27(server.method_27728(), server.method_27728().method_27859());
                // The end gets the same rolling terrain as the overworld, seeded with seed + 2.
                // Vanilla's end is islands over the void.
                class_3218 level = new class_3218(server, worker, ((MinecraftServerAccessor) server).pregen$getStorageSource(),
                        levelData, key, new class_5363(class_6880.method_40223(types[i]), i != 1 ? new HostGenerator(seed + i, plains)
                        : new class_3754((x, y, z, sampler) -> HostNether.biome, class_6880.method_40223(HostNether.settings(seed + i, HostNether.biome.key())))),
                        null, false, class_4543.method_27984(seed), List.of(), i == 0, new class_8565());
                ((MinecraftServerAccessor) server).pregen$getLevels().put(key, level);
            }
            class_3218 overworld = server.method_30002();
            HostGenerator generator = (HostGenerator) overworld.method_14178().method_12129();
            int spawnX = Integer.parseInt(saved.getProperty("spawn.x", "0")), spawnZ = Integer.parseInt(saved.getProperty("spawn.z", "0"));
            setSpawn(server, new class_2338(spawnX, Integer.parseInt(saved.getProperty("spawn.y",
                    Integer.toString(generator.height(spawnX, spawnZ) + 1))), spawnZ));
            for (class_3218 level : server.method_3738()) {
                level.method_8621().set(Double.parseDouble(saved.getProperty("border.x", "0")), Double.parseDouble(saved.getProperty("border.z", "0")),
                        Double.parseDouble(saved.getProperty("border.size", "59999968")));
            }
            holdSpawnChunks(overworld);
            dispatcher = new CommandDispatcher<>();
            CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157(), class_2170.class_5364.DEDICATED);
            registerVanilla(server);
            store(saved, levelFile, overworld);
            System.out.println("Done! Type a command (seed " + seed + ", world " + levelFile.getParent() + ").");

            long next = System.nanoTime();
            while (!stopRequested) {
                long end = next + TimeUnit.MILLISECONDS.toNanos(50);
                server.method_3748(() -> System.nanoTime() < end);
                // A tick that runs long is caught up by the next ones back to back, with nothing
                // skipped. A vanilla server warns that it can't keep up and skips ticks once it is
                // more than two seconds behind.
                next = end;
                while (!stopRequested && System.nanoTime() < next) {
                    if (!server.pollTask()) Thread.sleep(1);
                }
            }
            System.out.println("Stopping the server");
            server.method_3782();
            store(saved, levelFile, overworld);
            System.out.println("Server stopped.");
        } catch (Throwable failure) {
            System.out.println("The server failed:");
            failure.printStackTrace(System.out);
        } finally {
            stopRequested = true;
        }
    }

    private static void store(Properties saved, Path levelFile, class_3218 overworld) throws java.io.IOException {
        class_2338 spawn = overworld.method_43126();
        saved.setProperty("spawn.x", Integer.toString(spawn.method_10263()));
        saved.setProperty("spawn.y", Integer.toString(spawn.method_10264()));
        saved.setProperty("spawn.z", Integer.toString(spawn.method_10260()));
        saved.setProperty("border.x", Double.toString(overworld.method_8621().method_11964()));
        saved.setProperty("border.z", Double.toString(overworld.method_8621().method_11980()));
        saved.setProperty("border.size", Double.toString(overworld.method_8621().method_11965()));
        try (Writer out = Files.newBufferedWriter(levelFile)) { saved.store(out, "World settings of the stand-in server"); }
    }

    /** As a server does, keeps the 3x3 chunks around the world spawn loaded, and the ring around them held as proto chunks at the noise status. */
    private static void holdSpawnChunks(class_3218 level) {
        HostGenerator generator = (HostGenerator) level.method_14178().method_12129();
        class_2338 spawn = level.method_43126();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                class_2839 proto = new class_2839(new class_1923((spawn.method_10263() >> 4) + dx, (spawn.method_10260() >> 4) + dz),
                        class_2843.field_12950, class_5539.method_39034(level.method_31607(), level.method_31605()),
                        level.method_30349().method_30530(class_7924.field_41236), null);
                generator.fill(proto);
                // A chunk not yet on disk is saved when the server stops; one on disk is the same as this.
                boolean unsaved = ((ChunkStorageAccessor) level.method_14178().field_17254).pregen$getWorker()
                        .method_31738(proto.method_12004()).join().isEmpty();
                if (Math.max(Math.abs(dx), Math.abs(dz)) == 2) {
                    proto.method_12308(class_2806.field_12804);
                    proto.method_12008(unsaved);
                    level.method_14178().field_17254.hold(proto, 34);
                    continue;
                }
                class_2902.method_16684(proto, class_2806.field_12803.method_12160());
                proto.method_12308(class_2806.field_12803);
                proto.method_12020(true);
                class_2818 chunk = new class_2818(level, proto, null);
                chunk.method_12008(unsaved);
                level.method_14178().hold(chunk);
            }
        }
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                level.method_14178().method_17293().method_51471(new class_1923((spawn.method_10263() >> 4) + dx, (spawn.method_10260() >> 4) + dz));
            }
        }
    }

    private static void console(MinecraftServer server, String command) {
        class_2168 source = new class_2168(message -> System.out.println(message.toString().replaceAll("§.", "")),
                server, server.method_30002(), "Server", 4, null);
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            System.out.println(e.getMessage());
        } catch (RuntimeException e) {
            System.out.println("An error occurred running the command: " + e);
        }
    }

    private static void setSpawn(MinecraftServer server, class_2338 pos) {
        for (class_3218 level : server.method_3738()) level.method_8554(pos, 0f);
    }

    /** The vanilla commands beside the mod's: stop, the world border and the world spawn. */
    private static void registerVanilla(MinecraftServer server) {
        dispatcher.register(class_2170.method_9247("stop").requires(s -> s.method_9259(4)).executes(c -> {
            stopRequested = true;
            return 1;
        }));
        // Here worldborder set takes a whole size and no time. Vanilla's takes a decimal distance
        // and an optional time, and fails with "nothing changed" when the border is already that
        // size.
        dispatcher.register(class_2170.method_9247("worldborder").requires(s -> s.method_9259(2))
                .then(class_2170.method_9247("set").then(class_2170.method_9244("size", IntegerArgumentType.integer(1, 59_999_968)).executes(c -> {
                    int size = IntegerArgumentType.getInteger(c, "size");
                    for (class_3218 level : server.method_3738()) {
                        level.method_8621().set(level.method_8621().method_11964(), level.method_8621().method_11980(), size);
                    }
                    c.getSource().method_9226(() -> class_2561.method_43470("Set the world border to " + size + " block(s) wide"), true);
                    return 1;
                })))
                .then(class_2170.method_9247("center").then(class_2170.method_9244("x", IntegerArgumentType.integer(-LIMIT, LIMIT))
                        .then(class_2170.method_9244("z", IntegerArgumentType.integer(-LIMIT, LIMIT)).executes(c -> {
                            // The center takes whole numbers up to 30,000,000 here. Vanilla's
                            // takes decimal or relative coordinates, refuses centers beyond
                            // 29,999,984 and fails when the center is unchanged.
                            int x = IntegerArgumentType.getInteger(c, "x"), z = IntegerArgumentType.getInteger(c, "z");
                            for (class_3218 level : server.method_3738()) level.method_8621().set(x, z, level.method_8621().method_11965());
                            c.getSource().method_9226(() -> class_2561.method_43470("Set the center of the world border to " + x + ", " + z), true);
                            return 1;
                        })))));
        // Here setworldspawn needs x, y and z, with y from -64 to 319, and always sets angle 0 in
        // every level. Vanilla's defaults to the source's position, takes an optional angle and
        // sets only the overworld's spawn.
        dispatcher.register(class_2170.method_9247("setworldspawn").requires(s -> s.method_9259(2))
                .then(class_2170.method_9244("x", IntegerArgumentType.integer(-LIMIT, LIMIT))
                        .then(class_2170.method_9244("y", IntegerArgumentType.integer(-64, 319))
                                .then(class_2170.method_9244("z", IntegerArgumentType.integer(-LIMIT, LIMIT)).executes(c -> {
                                    class_2338 pos = new class_2338(IntegerArgumentType.getInteger(c, "x"),
                                            IntegerArgumentType.getInteger(c, "y"), IntegerArgumentType.getInteger(c, "z"));
                                    setSpawn(server, pos);
                                    c.getSource().method_9226(() -> class_2561.method_43470("Set the world spawn point to "
                                            + pos.method_10263() + ", " + pos.method_10264() + ", " + pos.method_10260() + " [0.0]"), true);
                                    return 1;
                                })))));
    }
}
