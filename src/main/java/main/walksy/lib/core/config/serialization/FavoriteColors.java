package main.walksy.lib.core.config.serialization;

import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import main.walksy.lib.api.config.PathUtils;
import main.walksy.lib.core.WalksyLib;

/**
 * The colour picker's saved swatches, newest first, kept in their own file in the library folder.
 */
public final class FavoriteColors {

    // The picker's swatch row has 12 cells and the first is the "+" button.
    private static final int MAX = 11;

    private List<Integer> colors;

    public List<Integer> get() {
        return List.copyOf(colors());
    }

    /** Puts {@code argb} first; a colour already saved moves up, the oldest beyond the cap drops. */
    public void add(int argb) {
        List<Integer> list = colors();
        list.remove(Integer.valueOf(argb));
        list.add(0, argb);
        if (list.size() > MAX) {
            list.subList(MAX, list.size()).clear();
        }
        save();
    }

    public void remove(int argb) {
        if (colors().remove(Integer.valueOf(argb))) {
            save();
        }
    }

    private List<Integer> colors() {
        if (colors == null) {
            colors = load();
        }
        return colors;
    }

    private static Path file() {
        return PathUtils.ofLibraryDir("favorite_colors");
    }

    private static List<Integer> load() {
        List<Integer> loaded = new ArrayList<>();
        Path file = file();
        if (!Files.exists(file)) {
            return loaded;
        }
        try {
            List<Integer> saved = ConfigSerializer.GSON.fromJson(Files.readString(file), new TypeToken<List<Integer>>() {
            }.getType());
            if (saved != null) {
                loaded.addAll(saved);
            }
        } catch (IOException | RuntimeException e) {
            WalksyLib.getLogger().err("Failed to read favourite colours: " + e.getMessage());
        }
        return loaded;
    }

    private void save() {
        try {
            Files.writeString(file(), ConfigSerializer.GSON.toJson(colors));
        } catch (IOException e) {
            WalksyLib.getLogger().err("Failed to save favourite colours: " + e.getMessage());
        }
    }
}
