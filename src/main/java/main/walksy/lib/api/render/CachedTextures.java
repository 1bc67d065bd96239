/*
 * Manages images kept in the sprite cache directory and addressed by walksylib ids whose path
 * starts with dropped/. importFile copies a file into the directory and returns its id;
 * ensureLoaded or load later reads those bytes and hands them to AnimatedTexture.decodeAsync.
 * isReady and size report when a cache-backed id is registered and can be measured. The LOADING
 * set is shared by all callers to stop duplicate loads of the same id.
 */
package main.walksy.lib.api.render;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.config.serialization.SpriteCache;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.gpu.WLTexture;
import main.walksy.lib.core.render.texture.AnimatedTexture;

import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

public final class CachedTextures {
    public static final String PATH_PREFIX = "dropped/";
    public static final String[] IMAGE_FILTER_PATTERNS = {"*.png", "*.jpg", "*.jpeg", "*.bmp", "*.gif"};

    /**
     * Ids with a load in progress; a concurrent key set makes the add-if-absent check in load
     * atomic.
     */
    private static final Set<class_2960> LOADING = ConcurrentHashMap.newKeySet();

    private CachedTextures() {
    }

    /**
     * Matches the ids importFile builds, such as walksylib:dropped/cat.png.
     */
    public static boolean isCacheBacked(@Nullable class_2960 id) {
        return id != null && id.method_12836().equals("walksylib")
                && id.method_12832().startsWith(PATH_PREFIX);
    }

    public static boolean isReady(@Nullable class_2960 id) {
        // Ids outside the cache count as ready at once; cache-backed ids only once registered.
        return id != null && (!isCacheBacked(id) || AnimatedTextures.isRegistered(id));
    }

    public static void ensureLoaded(@Nullable class_2960 id) {
        if (isCacheBacked(id) && !AnimatedTextures.isRegistered(id)) {
            load(id, false, null);
        }
    }

    public static void load(class_2960 id, boolean forceReload, @Nullable Runnable onComplete) {
        if (!forceReload && AnimatedTextures.isRegistered(id)) {
            runIfPresent(onComplete);
            return;
        }
        // Only calls without forceReload and without a callback are deduplicated; other calls
        // always proceed so their callback still runs, and they also clear the mark when done.
        if (!forceReload && onComplete == null && !LOADING.add(id)) {
            return;
        }

        // Strips the prefix, so dropped/cat.png resolves to cat.png inside the cache directory.
        Path file = SpriteCache.getDirectory().resolve(id.method_12832().substring(PATH_PREFIX.length()));
        if (!Files.isRegularFile(file)) {
            WalksyLib.getLogger().err("Cached texture file missing: " + file.getFileName());
            // Each exit clears the in-progress mark and runs the callback, so a later call can
            // retry and no caller waits forever.
            LOADING.remove(id);
            runIfPresent(onComplete);
            return;
        }

        try {
            AnimatedTexture.decodeAsync(Files.readAllBytes(file), id, () -> {
                LOADING.remove(id);
                runIfPresent(onComplete);
            });
        } catch (IOException e) {
            WalksyLib.getLogger().err("Failed to read cached image " + file.getFileName() + ": " + e.getMessage());
            LOADING.remove(id);
            runIfPresent(onComplete);
        }
    }

    public static class_2960 importFile(Path file) throws IOException {
        if (!Files.isRegularFile(file) || Files.size(file) == 0L) {
            throw new IOException("Image file is missing or empty: " + file);
        }
        // Lowercases and replaces anything but a-z, 0-9, dot, underscore or hyphen, so "My
        // Cat!.PNG" becomes my_cat_.png.
        String fileName = file.getFileName().toString()
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9._-]", "_");
        Path dest = SpriteCache.getDirectory().resolve(fileName);
        // Skips the copy when the source already is the cache file.
        if (!file.toAbsolutePath().normalize().equals(dest.toAbsolutePath().normalize())) {
            Files.copy(file, dest, StandardCopyOption.REPLACE_EXISTING);
        }
        return class_2960.method_60655("walksylib", PATH_PREFIX + fileName);
    }

    public static int @Nullable [] size(@Nullable class_2960 id) {
        if (!isReady(id)) {
            return null;
        }
        // Measures the current animation frame, or the id itself when not animated.
        WLTexture texture = WLRenderSystem.texture(AnimatedTextures.currentFrame(id));
        if (texture == null) {
            return null;
        }
        // Clamped to at least 1 so callers dividing by width or height never divide by zero.
        return new int[]{Math.max(1, texture.width()), Math.max(1, texture.height())};
    }

    private static void runIfPresent(@Nullable Runnable task) {
        if (task != null) {
            task.run();
        }
    }
}
