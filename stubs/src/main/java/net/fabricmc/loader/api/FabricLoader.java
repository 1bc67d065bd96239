// Stand-in for Fabric Loader's FabricLoader: reads every fabric.mod.json on the class path, serves the mods, their
// entrypoints and the game folders. The game folder is the system property walksylib.gameDir (default run/).
package net.fabricmc.loader.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.fabricmc.loader.api.metadata.ContactInformation;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.Person;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Map<String, Loaded> mods = new LinkedHashMap<>();

    private FabricLoader() {
        try {
            for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    Loaded mod = read(JsonParser.parseReader(reader).getAsJsonObject());
                    this.mods.putIfAbsent(mod.container.getMetadata().getId(), mod);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.out.println("[fabric] Loading " + this.mods.size() + " mods: " + String.join(", ", this.mods.keySet()));
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return Path.of(System.getProperty("walksylib.gameDir", "run")).toAbsolutePath().normalize();
    }

    public Path getConfigDir() {
        Path dir = getGameDir().resolve("config");
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException("Creating config directory", e);
        }
    }

    public boolean isDevelopmentEnvironment() {
        return Boolean.getBoolean("fabric.development");
    }

    /**
     * Only ids from fabric.mod.json files count, so built-in ids that Fabric Loader always
     * reports, such as minecraft or java, are absent unless a file declares them.
     */
    public boolean isModLoaded(String id) {
        return this.mods.containsKey(id);
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(this.mods.get(id)).map(Loaded::container);
    }

    public Collection<ModContainer> getAllMods() {
        return this.mods.values().stream().map(Loaded::container).toList();
    }

    // Entries are created on first getEntrypoint(), as Fabric does, so one broken entry does not stop the others.
    public <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type) {
        List<EntrypointContainer<T>> out = new ArrayList<>();
        for (Loaded mod : this.mods.values()) {
            JsonElement entries = mod.entrypoints.get(key);
            if (entries == null) continue;
            for (JsonElement entry : entries.isJsonArray() ? entries.getAsJsonArray() : List.of(entries)) {
                // The adapter field of an object entry is ignored. Unlike Fabric's default
                // adapter, a Class::member value is not split, so only a plain class name with a
                // no-argument constructor works.
                String name = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                out.add(new EntrypointContainer<>() {
                    private T instance;

                    @Override
                    public synchronized T getEntrypoint() {
                        if (this.instance == null) this.instance = create(mod, key, name, type);
                        return this.instance;
                    }

                    @Override
                    public ModContainer getProvider() {
                        return mod.container;
                    }
                });
            }
        }
        return out;
    }

    /**
     * Failures surface as IllegalStateException, where Fabric Loader throws its
     * EntrypointException.
     */
    private static <T> T create(Loaded mod, String key, String name, Class<T> type) {
        String where = "'" + key + "' entrypoint " + name + " of " + mod.container.getMetadata().getId();
        try {
            return Class.forName(name).asSubclass(type).getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(where + " is not there (class not found)", e);
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("Could not create " + where + ": " + e, e);
        }
    }

    private static Loaded read(JsonObject json) {
        String id = json.get("id").getAsString();
        // A missing version becomes "0" here, where Fabric Loader rejects a fabric.mod.json
        // without one.
        String version = json.has("version") ? json.get("version").getAsString() : "0";
        List<Person> authors = new ArrayList<>();
        for (JsonElement author : json.has("authors") ? json.getAsJsonArray("authors") : new JsonArray()) {
            String name = author.isJsonObject() ? author.getAsJsonObject().get("name").getAsString() : author.getAsString();
            authors.add(() -> name);
        }
        JsonObject contact = json.has("contact") ? json.getAsJsonObject("contact") : new JsonObject();
        ModMetadata metadata = new Metadata(id, json.has("name") ? json.get("name").getAsString() : id,
                json.has("description") ? json.get("description").getAsString() : "", () -> version, List.copyOf(authors),
                key -> Optional.ofNullable(contact.get(key)).map(JsonElement::getAsString));
        return new Loaded(() -> metadata, json.has("entrypoints") ? json.getAsJsonObject("entrypoints") : new JsonObject());
    }

    private record Loaded(ModContainer container, JsonObject entrypoints) {
    }

    private record Metadata(String getId, String getName, String getDescription, Version getVersion,
                            Collection<Person> getAuthors, ContactInformation getContact) implements ModMetadata {
    }
}
