/*
 * Collects the HUD spaces declared by config options, restores each one's saved placement from a
 * JSON file as it registers, and writes placements back when marked dirty. The file is parsed
 * lazily on first use through saved(), and that object both feeds apply and serves as the base
 * that save carries forward for ids no registered space claims. Both warnUnregistered and save
 * treat a saved id with no registered space as foreign, so they reflect the current set only after
 * registration.
 */
package main.walksy.lib.core.hud;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import main.walksy.lib.api.config.Config;
import main.walksy.lib.api.config.PathUtils;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.config.serialization.ConfigSerializer;
import main.walksy.lib.core.render.WLGraphics2D;

/**
 * Every {@link HudSpace} the mods' configs declare, and their saved placements in
 * {@code config/WalksyLib/hud.json}: per id {@code {anchorX, anchorY, offsetX, offsetY, scale}}, or
 * {@code {x, y, scale}} screen fractions for a legacy placement that has not been migrated yet.
 */
public final class HudSpaces {

    /**
     * Registration order, without repeats; renderAll draws in this order.
     */
    private final List<HudSpace> spaces = new ArrayList<>();
    /**
     * Null until the first saved() call; replaced by the written object after each successful
     * save.
     */
    private JsonObject saved;
    /**
     * Set by markDirty and cleared only once the file is written, so a failed write is tried again
     * on the next save.
     */
    private boolean dirty;

    /** Binds and places each HUD space found among the options of {@code config}. */
    public void registerFrom(String modId, Config config) {
        config.options().forEach(option -> {
            HudSpace space = option.getHudSpace();
            // Skips options without a space and any space already in the list, so a space is bound
            // and placed at most once.
            if (space == null || spaces.contains(space)) return;
            // Binding comes first because the lookup below needs the id, formed as modId:saveKey.
            space.bind(modId + ":" + option.getSaveKey());
            // Only JSON objects are applied; any other saved value leaves the space at its own
            // placement.
            if (saved().get(space.id()) instanceof JsonObject placement) apply(space, placement);
            spaces.add(space);
        });
    }

    private static void apply(HudSpace space, JsonObject placement) {
        // The presence of "x" marks a legacy fraction placement; a missing "y" then falls back to
        // 0.
        if (placement.has("x")) {
            space.setLegacyFraction(number(placement, "x", 0f), number(placement, "y", 0f));
        } else {
            // Missing anchors fall back to the centre (0.5) and missing offsets to the element's
            // defaults.
            space.setAnchored(number(placement, "anchorX", 0.5f), number(placement, "anchorY", 0.5f),
                    number(placement, "offsetX", space.element().defaultOffsetX()),
                    number(placement, "offsetY", space.element().defaultOffsetY()));
        }
        // Scale is applied only when stored, otherwise the space keeps its current scale.
        if (placement.has("scale")) space.setScale(number(placement, "scale", 1f));
    }

    private static float number(JsonObject object, String key, float fallback) {
        // An absent key yields the fallback; a present one is converted with Gson's getAsFloat.
        return object.has(key) ? object.get(key).getAsFloat() : fallback;
    }

    /** Reports saved placements that no registered element claimed (a mod removed, or an option renamed). */
    public void warnUnregistered() {
        for (String id : saved().keySet()) {
            // Logs one error per saved id that no registered space owns.
            if (find(id) == null) WalksyLib.getLogger().err("Saved HUD placement '" + id + "' belongs to no registered HUD element");
        }
    }

    public List<HudSpace> all() {
        return Collections.unmodifiableList(spaces);
    }

    public boolean isEmpty() {
        return spaces.isEmpty();
    }

    public void renderAll(WLGraphics2D graphics) {
        // The editor draws the elements itself, as editable.
        if (HudEditScreen.isOpen()) return;
        for (HudSpace space : spaces) {
            if (space.visible()) space.render(graphics, false);
        }
    }

    public void markDirty() {
        this.dirty = true;
    }

    public void save() {
        // Nothing is written unless markDirty was called since the last successful save.
        if (!dirty) return;
        JsonObject out = new JsonObject();
        // Placements of elements not loaded this session stay as they were.
        for (Map.Entry<String, JsonElement> entry : saved().entrySet()) {
            // Entries for ids not registered this session are copied over unchanged.
            if (find(entry.getKey()) == null) out.add(entry.getKey(), entry.getValue());
        }
        for (HudSpace space : spaces) {
            JsonObject placement = new JsonObject();
            if (space.isLegacy()) {
                placement.addProperty("x", space.legacyX());
                placement.addProperty("y", space.legacyY());
            } else if (space.isDefault()) {
                // A placement at its defaults is left out entirely, scale included, so on the next
                // load the space keeps its defaults.
                continue;
            } else {
                placement.addProperty("anchorX", space.anchorX());
                placement.addProperty("anchorY", space.anchorY());
                placement.addProperty("offsetX", space.offsetX());
                placement.addProperty("offsetY", space.offsetY());
            }
            // Scale is stored for both legacy and anchored placements.
            placement.addProperty("scale", space.scale());
            out.add(space.id(), placement);
        }
        try {
            // Overwrites the whole file with the merged object.
            Files.writeString(file(), ConfigSerializer.GSON.toJson(out));
            // Adopting the written object keeps the carried-forward entries in step with the file
            // for later saves.
            this.saved = out;
            this.dirty = false;
        } catch (IOException e) {
            WalksyLib.getLogger().err("Failed to save HUD placements: " + e.getMessage());
        }
    }

    private HudSpace find(String id) {
        for (HudSpace space : spaces) {
            if (id.equals(space.id())) return space;
        }
        return null;
    }

    private JsonObject saved() {
        if (saved == null) {
            saved = new JsonObject();
            // A missing file leaves the empty object.
            if (Files.exists(file())) {
                try {
                    // A top level that is not an object, or a read or parse failure, also leaves
                    // the empty object; since saved is then non-null, the file is not read again.
                    if (JsonParser.parseString(Files.readString(file())) instanceof JsonObject object) saved = object;
                } catch (IOException | RuntimeException e) {
                    WalksyLib.getLogger().err("Failed to read HUD placements, using defaults: " + e.getMessage());
                }
            }
        }
        return saved;
    }

    private static Path file() {
        return PathUtils.ofLibraryDir("hud");
    }
}
