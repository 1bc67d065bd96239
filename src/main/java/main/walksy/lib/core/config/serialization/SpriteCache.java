/*
 * Keeps image files in a cache folder under the Fabric config directory. loadTexture decodes one
 * file through readImage and registers it under a walksylib:dropped/ id, while sweepUnused deletes
 * files that no option value names. References come from every mod config plus three internal
 * configs, by filename for IdentifierWrapper values and by the part after dropped/ for class_2960
 * ids and CroppedTexture textures.
 */
package main.walksy.lib.core.config.serialization;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import main.walksy.lib.api.config.Config;
import main.walksy.lib.api.config.value.CroppedTexture;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.mods.Mod;
import main.walksy.lib.core.utils.IdentifierWrapper;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * On-disk image cache. Image files live in {@code config/WalksyLib/CachedImages/} and option
 * values reference them by filename.
 *
 * <p>{@link #sweepUnused()} deletes cache files no longer referenced by any option value.
 */
public final class SpriteCache {

    /**
     * Shared by the ids loadTexture builds and the ids addDropped recognises, so changing it
     * affects both.
     */
    private static final String DROPPED_PREFIX = "dropped/";

    private SpriteCache() {
    }

    public static Path getDirectory() {
        // Creates the folder and any missing parents on every call; a failure is only logged and
        // the path is still returned, so callers cannot assume it exists.
        Path destDir = FabricLoader.getInstance().getConfigDir()
                .resolve("WalksyLib")
                .resolve("CachedImages");
        try {
            Files.createDirectories(destDir);
        } catch (IOException e) {
            WalksyLib.getLogger().err("Failed to create cached image directory: " + e.getMessage());
        }
        return destDir;
    }

    /**
     * Deletes any file in {@code CachedImages/} that no configured option still references.
     */
    public static void sweepUnused() {
        Path cacheDir = getDirectory();
        // Covers a creation failure that getDirectory only logged.
        if (!Files.exists(cacheDir)) {
            return;
        }

        Set<String> used = referencedFiles();

        try (Stream<Path> files = Files.list(cacheDir)) {
            // toList reads the full listing first, so the deletes happen after the directory
            // stream has been consumed.
            for (Path path : files.toList()) {
                String fileName = path.getFileName().toString();
                // Subdirectories and other non-regular entries are kept; a failed delete is logged
                // and the loop continues with the next file.
                if (!used.contains(fileName) && Files.isRegularFile(path)) {
                    try {
                        Files.delete(path);
                    } catch (IOException e) {
                        WalksyLib.getLogger().err("Failed to delete unused cached image: " + fileName);
                    }
                }
            }
        } catch (IOException e) {
            WalksyLib.getLogger().err("Failed to list cache directory: " + e.getMessage());
        }
    }

    private static Set<String> referencedFiles() {
        Set<String> used = new HashSet<>();
        WalksyLib lib = WalksyLib.getInstanceOrNull();
        // Without a WalksyLib instance no configs can be scanned, so the set comes back empty.
        if (lib == null) {
            return used;
        }

        // Every mod's config may reference cached files.
        for (Mod mod : lib.getModEntryPointList().getMods()) {
            if (mod.hasConfig()) {
                collectReferences(mod.getConfig(), used);
            }
        }

        // Internal configs that are not a Mod's config are scanned as well.
        collectReferences(lib.getGlobalTeams().config(), used);
        collectReferences(lib.getAppearancePage().config(), used);
        collectReferences(lib.getKeyBinds().config(), used);

        return used;
    }

    private static void collectReferences(Config config, Set<String> used) {
        config.options().forEach(option -> {
            Object value = option.getValue();
            if (value instanceof IdentifierWrapper wrapper) {
                String fileName = wrapper.getFileName();
                // Null or empty filenames are skipped.
                if (fileName != null && !fileName.isEmpty()) {
                    used.add(fileName);
                }
            } else if (value instanceof class_2960 id) {
                addDropped(id, used);
            } else if (value instanceof CroppedTexture crop && crop.texture() != null) {
                addDropped(crop.texture(), used);
            }
        });
    }

    private static void addDropped(class_2960 id, Set<String> used) {
        // For example, an id with method_12836 walksylib and method_12832 dropped/my_pic adds
        // my_pic; any other id adds nothing.
        if (id.method_12836().equals("walksylib") && id.method_12832().startsWith(DROPPED_PREFIX)) {
            used.add(id.method_12832().substring(DROPPED_PREFIX.length()));
        }
    }

    /**
     * Loads the cached image {@code fileName} into the texture manager as a {@code walksylib:dropped/} id.
     */
    public static class_2960 loadTexture(String fileName) {
        Path imagePath = getDirectory().resolve(fileName);
        // A missing or empty file returns null without logging.
        if (!Files.exists(imagePath)) {
            return null;
        }
        try {
            byte[] fileBytes = Files.readAllBytes(imagePath);
            if (fileBytes.length == 0) return null;
            class_1011 image = readImage(fileBytes);
            if (image == null) {
                WalksyLib.getLogger().err("Failed to decode cached image data for: " + fileName);
                return null;
            }
            class_1043 texture = new class_1043(image);

            String name = fileName;
            // The extension is cut only at a dot after the first character, then the name is
            // lowercased and anything outside a-z, 0-9, dot, underscore and hyphen becomes an
            // underscore; e.g. My Pic.PNG gives my_pic and the id walksylib:dropped/my_pic.
            int dotIndex = name.lastIndexOf('.');
            if (dotIndex > 0) {
                name = name.substring(0, dotIndex);
            }
            name = name.toLowerCase().replaceAll("[^a-z0-9._-]", "_");
            class_2960 textureId = class_2960.method_60655("walksylib", DROPPED_PREFIX + name);

            class_310.method_1551().method_1531().method_4616(textureId, texture);
            return textureId;
        } catch (Exception e) {
            WalksyLib.getLogger().err(e.getMessage());
        }
        return null;
    }

    /**
     * Tries class_1011.method_4309 on the raw bytes; if that throws, ImageIO decodes them,
     * re-encodes them as PNG in memory and method_4309 is retried on the PNG bytes. Returns null
     * when ImageIO has no reader for the data or the retry fails too.
     */
    public static class_1011 readImage(byte[] imageBytes) {
        try {
            return class_1011.method_4309(new ByteArrayInputStream(imageBytes));
        } catch (Exception e) {
            try {
                BufferedImage bufferedImage = ImageIO.read(new ByteArrayInputStream(imageBytes));
                if (bufferedImage == null) {
                    return null;
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ImageIO.write(bufferedImage, "png", baos);
                return class_1011.method_4309(new ByteArrayInputStream(baos.toByteArray()));
            } catch (Exception ex) {
                return null;
            }
        }
    }
}
