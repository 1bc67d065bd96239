/*
 * Resolves JSON file paths inside a WalksyLib folder of the loader's config directory, making the
 * folder on the way.
 */
package main.walksy.lib.api.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import main.walksy.lib.core.WalksyLib;

import net.fabricmc.loader.api.FabricLoader;

public final class PathUtils {

    private PathUtils() {
    }

    // The JSON file `name` in WalksyLib's config folder (config/WalksyLib/<name>.json); the folder is created.
    public static Path ofLibraryDir(String name) {
        Path dir = FabricLoader.getInstance().getConfigDir().resolve("WalksyLib");
        // A failure here is only logged and the path is still returned; Config.save creates the
        // parent folders again before writing.
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            WalksyLib.getLogger().err("Failed to create the WalksyLib config directory: " + e.getMessage());
        }
        return dir.resolve(name + ".json");
    }
}
