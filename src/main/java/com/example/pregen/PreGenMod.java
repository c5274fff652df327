/*
 * Sets the mod up once the loader starts it. It records the config folder, the loader's version
 * and a sorted id-to-version table of every loaded mod in static fields. It then hooks the command
 * registration event and installs the API implementation with this mod's own version text.
 */
package com.example.pregen;

import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's start: registers the commands and publishes the API.
 */
public class PreGenMod implements ModInitializer {
    public static final String MOD_ID = "ultrafastpregen";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /** The loader's config folder; set when the mod starts. */
    public static volatile Path configDirectory = Path.of("config");
    /** The loader's version text. */
    public static volatile String loader = "unknown";
    /** The loaded mods, id to version. */
    public static volatile Map<String, String> mods = Map.of();

    @Override
    public void onInitialize() {
        FabricLoader fabric = FabricLoader.getInstance();
        configDirectory = fabric.getConfigDir();
        loader = version(fabric, "fabricloader");
        // A TreeMap keeps the ids sorted, and a repeated id keeps the last version put.
        Map<String, String> loaded = new TreeMap<>();
        for (ModContainer mod : fabric.getAllMods()) {
            loaded.put(mod.getMetadata().getId(), mod.getMetadata().getVersion().getFriendlyString());
        }
        // The table is assigned in one write after it is filled, so a reader of the volatile field
        // sees either the empty default or the whole table.
        mods = loaded;
        CommandRegistrationCallback.EVENT.register(PreGenCommand::register);
        PregenApiImpl.install(version(fabric, MOD_ID));
    }

    /**
     * Falls back to "unknown" when no mod has the id, the same text as the field's default.
     */
    private static String version(FabricLoader fabric, String id) {
        return fabric.getModContainer(id).map(mod -> mod.getMetadata().getVersion().getFriendlyString())
                .orElse("unknown");
    }
}
