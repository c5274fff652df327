// Stand-in for Fabric Loader's ModInitializer (a mod's main entry point), written for this project's callers.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
