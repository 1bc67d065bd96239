package main.walksy.lib.api.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import main.walksy.lib.api.config.option.Category;
import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.config.serialization.ConfigSerializer;

/**
 * A mod's settings: its categories, and the file they are saved to. Several configs built with
 * {@link Builder#sharedFile()} may share one file; each then replaces only its own categories in it.
 */
public final class Config {

    private final Path path;
    private final boolean sharedFile;
    private final List<Category> categories;
    private final List<Runnable> saveListeners;
    private final String updateUrl;

    private Config(Builder builder) {
        this.path = builder.path;
        this.sharedFile = builder.sharedFile;
        this.categories = List.copyOf(builder.categories);
        this.saveListeners = List.copyOf(builder.saveListeners);
        this.updateUrl = builder.updateUrl;
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<Category> categories() {
        return categories;
    }

    // Every option of every category, including the options on pages.
    public Stream<Option<?>> options() {
        return categories.stream().flatMap(Category::allOptions);
    }

    // Where the mod's releases are checked for updates; null for none.
    public String updateUrl() {
        return updateUrl;
    }

    // Reads the file; values that are missing or unreadable keep their defaults.
    public void load() {
        if (path == null || !Files.exists(path)) {
            return;
        }
        JsonObject root = read();
        if (root == null) {
            WalksyLib.getLogger().err("Config file " + path + " is not valid, keeping the defaults");
            return;
        }
        ConfigSerializer.apply(this, root);
    }

    public void save() {
        if (path == null) {
            return;
        }
        JsonObject root = ConfigSerializer.serialize(this);
        JsonObject existing = sharedFile && Files.exists(path) ? read() : null;
        if (existing != null && existing.get("categories") instanceof JsonObject others) {
            // Keep the other configs' categories; ours replace their old copies.
            root.getAsJsonObject("categories").entrySet().forEach(entry -> others.add(entry.getKey(), entry.getValue()));
            root.add("categories", others);
        }
        try {
            Files.createDirectories(path.getParent());
            Files.writeString(path, ConfigSerializer.GSON.toJson(root));
        } catch (IOException e) {
            WalksyLib.getLogger().err("Failed to save config " + path + ": " + e.getMessage());
        }
    }

    // Saves, then tells the mod through the listeners given to Builder#onSave.
    public void saveAndNotify() {
        save();
        saveListeners.forEach(Runnable::run);
    }

    private JsonObject read() {
        try {
            JsonElement root = JsonParser.parseString(Files.readString(path));
            return root.isJsonObject() ? root.getAsJsonObject() : null;
        } catch (IOException | JsonParseException e) {
            return null;
        }
    }

    public static final class Builder {

        private Path path;
        private boolean sharedFile;
        private final List<Category> categories = new ArrayList<>();
        private final List<Runnable> saveListeners = new ArrayList<>();
        private String updateUrl;

        private Builder() {
        }

        public Builder path(Path file) {
            this.path = file;
            return this;
        }

        // Other configs save to the same file.
        public Builder sharedFile() {
            this.sharedFile = true;
            return this;
        }

        public Builder category(Category category) {
            categories.add(category);
            return this;
        }

        // Runs after the panel saves the config.
        public Builder onSave(Runnable listener) {
            saveListeners.add(listener);
            return this;
        }

        public Builder updateUrl(String url) {
            this.updateUrl = url;
            return this;
        }

        public Config build() {
            return new Config(this);
        }
    }
}
