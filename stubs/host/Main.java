// Stand-in for the Fabric loader's start: reads each fabric.mod.json on the class path, applies the mixin
// configs they name with the real Mixin library, calls the `main` entrypoints and starts the stand-in server.
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class Main {
    /** The folder the server runs in: {@code world/} and {@code config/} lie in it. */
    public static Path runDirectory() { return Path.of(System.getProperty("host.dir", "run")).toAbsolutePath(); }

    public static void main(String[] args) throws Exception {
        List<JsonObject> mods = new ArrayList<>();
        for (URL url : Collections.list(Main.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (InputStreamReader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                mods.add(JsonParser.parseReader(in).getAsJsonObject());
            }
        }
        // Further mods beside the class path's: -Dhost.mods=<their fabric.mod.json files, comma separated>
        for (String file : System.getProperty("host.mods", "").split(",")) {
            if (!file.isBlank()) mods.add(JsonParser.parseString(Files.readString(Path.of(file.trim()))).getAsJsonObject());
        }
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) urls.add(new File(entry).toURI().toURL());
        GameClassLoader game = new GameClassLoader(urls.toArray(new URL[0]), Main.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(game);

        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.SERVER);
        for (JsonObject mod : mods) {
            // Each entry is read only as a string. fabric.mod.json also allows an object with
            // config and environment, and such an entry fails here.
            if (mod.has("mixins")) for (JsonElement config : mod.getAsJsonArray("mixins")) Mixins.addConfiguration(config.getAsString());
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = HostMixinService.transformerFactory.createTransformer();
        game.setTransformer(transformer);

        Path config = runDirectory().resolve("config");
        Files.createDirectories(config);
        List<ModContainer> containers = new ArrayList<>();
        // Fabric loader also lists a built-in java mod, which this list leaves out.
        containers.add(container("fabricloader", "0.16.0-host"));
        containers.add(container("minecraft", "1.21.1"));
        for (JsonObject mod : mods) containers.add(container(mod.get("id").getAsString(), mod.get("version").getAsString()));
        FabricLoader.Host.install(new FabricLoader() {
            @Override public Path getConfigDir() { return config; }
            @Override public Collection<ModContainer> getAllMods() { return containers; }
        });
        // Only main entrypoints run here, each named by its class. Fabric loader also runs server
        // entrypoints on a dedicated server, and it accepts adapter objects and method references
        // as entries.
        for (JsonObject mod : mods) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has("main")) continue;
            for (JsonElement entry : entrypoints.getAsJsonArray("main")) {
                ((ModInitializer) game.loadClass(entry.getAsString()).getConstructor().newInstance()).onInitialize();
            }
        }
        // Loads every class a mixin targets that is not loaded yet, so each mixin is applied (or fails) at the start.
        transformer.audit(MixinEnvironment.getCurrentEnvironment());
        game.loadClass("host.server.HostServer").getMethod("main", Path.class).invoke(null, runDirectory());
    }

    private static ModContainer container(String id, String version) {
        ModMetadata metadata = new ModMetadata() {
            @Override public String getId() { return id; }
            @Override public net.fabricmc.loader.api.Version getVersion() { return () -> version; }
        };
        return () -> metadata;
    }
}
