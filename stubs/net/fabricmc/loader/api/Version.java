// Stand-in for Fabric Loader's Version (a mod's version), written for this project's callers.
package net.fabricmc.loader.api;

public interface Version {
    String getFriendlyString();
}
