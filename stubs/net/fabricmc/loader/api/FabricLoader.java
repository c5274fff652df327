// Stand-in for Fabric Loader's FabricLoader (config folder and loaded mods), written for this project's callers.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Optional;

public interface FabricLoader {
    static FabricLoader getInstance() {
        // Fabric Loader provides its own instance; in this stub getInstance throws until
        // Host.install has run.
        if (Host.loader == null) throw new IllegalStateException("No loader installed");
        return Host.loader;
    }

    Path getConfigDir();

    Collection<ModContainer> getAllMods();

    default Optional<ModContainer> getModContainer(String id) {
        return getAllMods().stream().filter(mod -> mod.getMetadata().getId().equals(id)).findFirst();
    }

    /** The host installs the loader instance here before it starts the mods. */
    final class Host {
        private static volatile FabricLoader loader;

        private Host() {
        }

        public static void install(FabricLoader loader) {
            Host.loader = loader;
        }
    }
}
