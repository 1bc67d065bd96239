/*
 * Converts a Config into a versioned JSON tree and applies such a tree back onto a Config's
 * options. The saved shape is {"format": 2, "categories": {name: {"options": {...}, "groups":
 * {name: {"expanded": bool, "options": {...}}}}}}. Each option sits under its save key, either as
 * its plain Gson value or, for options with pages, as an envelope holding "value" and the pages'
 * own options. Loading first looks each option up where it is now, then falls back to a key found
 * exactly once anywhere in the file, so options moved between categories or groups keep their
 * values. isPersistent decides which options take part, and save and load both use it.
 */
package main.walksy.lib.core.config.serialization;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import main.walksy.lib.api.config.Config;
import main.walksy.lib.api.config.option.Category;
import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.api.config.option.OptionGroup;
import main.walksy.lib.api.config.value.CroppedTexture;
import main.walksy.lib.api.config.value.ItemInventory;
import main.walksy.lib.api.config.value.ModLinks;
import main.walksy.lib.api.config.value.PixelGrid;
import main.walksy.lib.api.config.value.PixelGridAnimation;
import main.walksy.lib.api.config.value.Preview;
import main.walksy.lib.api.config.value.WLColor;
import main.walksy.lib.api.config.value.WLKeyMapping;
import main.walksy.lib.api.render.CachedTextures;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.config.serialization.adapters.CroppedTextureAdapter;
import main.walksy.lib.core.config.serialization.adapters.IdentifierAdapter;
import main.walksy.lib.core.config.serialization.adapters.IdentifierWrapperAdapter;
import main.walksy.lib.core.config.serialization.adapters.ItemInventoryAdapter;
import main.walksy.lib.core.config.serialization.adapters.PixelGridAdapter;
import main.walksy.lib.core.config.serialization.adapters.PixelGridAnimationAdapter;
import main.walksy.lib.core.config.serialization.adapters.WLColorAdapter;
import main.walksy.lib.core.config.serialization.adapters.WLKeyMappingAdapter;
import main.walksy.lib.core.utils.IdentifierWrapper;

import net.minecraft.class_2960;

public final class ConfigSerializer {

    /**
     * Written as the root "format" property by serialize.
     */
    public static final int FORMAT_VERSION = 2;

    private static final String KEY_VALUE = "value";
    private static final String KEY_PAGES = "pages";

    // Joins a group name and a save key for in-memory lookups only; it is never written
    // to a file.
    private static final String GROUPED_KEY_SEPARATOR = "\0";

    /**
     * Every value read and written here goes through this instance. registerTypeAdapter matches
     * the exact type given, which is why values are converted with option.getType() rather than
     * their runtime class.
     */
    public static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(WLColor.class, new WLColorAdapter())
            .registerTypeAdapter(PixelGrid.class, new PixelGridAdapter())
            .registerTypeAdapter(PixelGridAnimation.class, new PixelGridAnimationAdapter())
            .registerTypeAdapter(ItemInventory.class, new ItemInventoryAdapter())
            .registerTypeAdapter(IdentifierWrapper.class, new IdentifierWrapperAdapter())
            .registerTypeAdapter(class_2960.class, new IdentifierAdapter())
            .registerTypeAdapter(CroppedTexture.class, new CroppedTextureAdapter())
            .registerTypeAdapter(WLKeyMapping.class, new WLKeyMappingAdapter())
            .setPrettyPrinting()
            .create();

    private ConfigSerializer() {
    }

    public static JsonObject serialize(Config config) {
        JsonObject root = new JsonObject();
        root.addProperty("format", FORMAT_VERSION);
        JsonObject categories = new JsonObject();
        for (Category category : config.categories()) {
            categories.add(category.name(), serializeCategory(category));
        }
        root.add("categories", categories);
        return root;
    }

    private static JsonObject serializeCategory(Category category) {
        JsonObject categoryObj = new JsonObject();
        JsonObject options = serializeOptions(category.options());
        // A category with no persistent top-level options leaves out "options", while "groups" is
        // always written, even as {}.
        if (!options.isEmpty()) {
            categoryObj.add("options", options);
        }
        JsonObject groups = new JsonObject();
        for (OptionGroup group : category.groups()) {
            JsonObject groupObj = new JsonObject();
            // Each group stores its expanded state next to its options, so the collapse state
            // survives a reload; an empty options object is still written.
            groupObj.addProperty("expanded", group.isExpanded());
            groupObj.add("options", serializeOptions(group.getOptions()));
            groups.add(group.getName(), groupObj);
        }
        categoryObj.add("groups", groups);
        return categoryObj;
    }

    private static JsonObject serializeOptions(Iterable<Option<?>> options) {
        JsonObject result = new JsonObject();
        for (Option<?> option : options) {
            if (isPersistent(option)) {
                String key = option.getSaveKey();
                // Keys collide only within one object, so the same key in two different groups is
                // fine. Within one object the first option keeps the slot, and each later one is
                // logged and not written.
                if (result.has(key)) {
                    WalksyLib.getLogger().err("Two options are saved under the key '" + key + "' ('" +
                            option.getName() + "' is the second). One of them will not persist - give it its own OptionBuilder#saveKey.");
                } else {
                    result.add(key, serializeOption(option));
                }
            }
        }
        return result;
    }

    private static JsonElement serializeOption(Option<?> option) {
        // The declared type from getType() is passed so the matching adapter registered in GSON is
        // used.
        JsonElement value = GSON.toJsonTree(option.getValue(), option.getType());
        // Options without pages are stored bare, e.g. "size": 4. Options with pages are wrapped,
        // e.g. {"value": 4, "pages": {...}}.
        if (!option.hasPages()) {
            return value;
        }

        JsonObject envelope = new JsonObject();
        envelope.add(KEY_VALUE, value);

        JsonObject pages = serializePages(option);
        // "pages" is left out when no page holds a persistent option, which leaves just {"value":
        // ...}.
        if (!pages.isEmpty()) {
            envelope.add(KEY_PAGES, pages);
        }
        return envelope;
    }

    private static JsonObject serializePages(Option<?> option) {
        JsonObject pages = new JsonObject();
        for (Map.Entry<String, List<Option<?>>> entry : option.getPages().entrySet()) {
            JsonObject pageOptions = serializeOptions(entry.getValue());
            // Pages with no persistent options are not written.
            if (!pageOptions.isEmpty()) {
                pages.add(entry.getKey(), pageOptions);
            }
        }
        return pages;
    }

    public static void apply(Config config, JsonObject root) {
        // Reading a saved value fires the same setValue a click does, so loading is kept
        // out of the change log.
        WalksyLib.getInstance().getOptionChangeLogger().suppress(() -> applyAll(config, root));
    }

    private static void applyAll(Config config, JsonObject root) {
        // If "categories" is missing or not an object, nothing is applied and every option keeps
        // its current value.
        JsonObject categories = asObject(root.get("categories"));
        if (categories == null) {
            return;
        }
        // The fallback map is built once over the whole file, before any option is set.
        Map<String, JsonElement> moved = uniqueSavedValues(categories);
        for (Category category : config.categories()) {
            JsonObject categoryObj = asObject(categories.get(category.name()));
            // Top-level options pass groupName null, so their only fallback is the plain save key.
            applyOptions(category.options(), categoryObj == null ? null : asObject(categoryObj.get("options")), moved, null);
            JsonObject groups = categoryObj == null ? null : asObject(categoryObj.get("groups"));
            for (OptionGroup group : category.groups()) {
                JsonObject groupObj = groups == null ? null : asObject(groups.get(group.getName()));
                // "expanded" is applied only when it was saved; otherwise the group keeps its
                // current state.
                if (groupObj != null && groupObj.has("expanded")) {
                    group.setExpanded(groupObj.get("expanded").getAsBoolean());
                }
                applyOptions(group.getOptions(), groupObj == null ? null : asObject(groupObj.get("options")), moved, group.getName());
            }
            // Runs after every value of the category has been applied, so sprite wrappers reload
            // their textures from the file names just loaded.
            category.allOptions().forEach(ConfigSerializer::restoreSpriteTexture);
        }
    }

    /**
     * Maps every saved key, and for grouped values also "group\0key", to its value, then drops any
     * key seen more than once. For example, "fov" saved in two categories yields no "fov" entry,
     * because it cannot be known which one is meant.
     */
    private static Map<String, JsonElement> uniqueSavedValues(JsonObject categories) {
        Map<String, JsonElement> found = new HashMap<>();
        Set<String> repeated = new HashSet<>();
        for (String categoryName : categories.keySet()) {
            JsonObject categoryObj = asObject(categories.get(categoryName));
            if (categoryObj == null) {
                continue;
            }
            collectSavedValues(asObject(categoryObj.get("options")), null, found, repeated);
            JsonObject groups = asObject(categoryObj.get("groups"));
            if (groups == null) {
                continue;
            }
            for (String groupName : groups.keySet()) {
                JsonObject groupObj = asObject(groups.get(groupName));
                collectSavedValues(groupObj == null ? null : asObject(groupObj.get("options")), groupName, found, repeated);
            }
        }
        // Removal waits until the full scan is done, because putIfAbsent has already stored the
        // first sighting of a key that turns out to be repeated.
        repeated.forEach(found::remove);
        return found;
    }

    private static void collectSavedValues(JsonObject values, String groupName, Map<String, JsonElement> found, Set<String> repeated) {
        if (values == null) {
            return;
        }
        for (String key : values.keySet()) {
            remember(key, values.get(key), found, repeated);
            if (groupName != null) {
                // Grouped values are also indexed under their group name. An option now in a
                // same-named group elsewhere can therefore still match when its plain key is
                // ambiguous; e.g. "View\0fov" stays unique if only one group called View saved
                // fov.
                remember(groupedKey(groupName, key), values.get(key), found, repeated);
            }
        }
    }

    private static void remember(String key, JsonElement value, Map<String, JsonElement> found, Set<String> repeated) {
        // putIfAbsent keeps the first value it sees; any later sighting only marks the key as
        // repeated.
        if (found.putIfAbsent(key, value) != null) {
            repeated.add(key);
        }
    }

    private static String groupedKey(String groupName, String key) {
        return groupName + GROUPED_KEY_SEPARATOR + key;
    }

    /**
     * Used for page options: with an empty fallback map and no group, page values load only from
     * their own page object.
     */
    private static void applyOptions(Iterable<Option<?>> options, JsonObject values) {
        applyOptions(options, values, Map.of(), null);
    }

    private static void applyOptions(Iterable<Option<?>> options, JsonObject values, Map<String, JsonElement> moved, String groupName) {
        for (Option<?> option : options) {
            if (!isPersistent(option)) {
                continue;
            }
            // The lookup order is the option's own saved slot, then the group-qualified key from
            // anywhere, then the plain key from anywhere. For example, fov now in category B,
            // group View, but saved under category A, group View, misses the direct lookup and is
            // found through "View\0fov".
            JsonElement element = values == null ? null : values.get(option.getSaveKey());
            if (element == null && groupName != null) {
                element = moved.get(groupedKey(groupName, option.getSaveKey()));
            }
            if (element == null) {
                element = moved.get(option.getSaveKey());
            }
            // A value that is absent or JSON null leaves the option's current value in place.
            if (element != null && !element.isJsonNull()) {
                applyOption(option, element);
            }
        }
    }

    private static void applyOption(Option<?> option, JsonElement element) {
        JsonObject envelope = asEnvelope(option, element);
        // When the element is not an envelope, the whole element is the value.
        if (envelope == null) {
            applyValue(option, element);
            return;
        }

        JsonElement value = envelope.get(KEY_VALUE);
        // The envelope's value is applied even when its pages are missing.
        if (value != null && !value.isJsonNull()) {
            applyValue(option, value);
        }

        // If the option has no pages now, any saved pages are ignored.
        if (!option.hasPages()) {
            return;
        }

        JsonObject pages = asObject(envelope.get(KEY_PAGES));
        if (pages == null) {
            return;
        }
        for (Map.Entry<String, List<Option<?>>> entry : option.getPages().entrySet()) {
            // Each current page reads its own object. A page name missing from the file gives
            // null, so that page's options stay as they are.
            applyOptions(entry.getValue(), asObject(pages.get(entry.getKey())));
        }
    }

    private static JsonObject asEnvelope(Option<?> option, JsonElement element) {
        JsonObject object = asObject(element);
        // A non-object, or an object with no "value" key, is treated as a plain value.
        if (object == null || !object.has(KEY_VALUE)) {
            return null;
        }
        // An object with "value" counts as an envelope only if the option has pages now or the
        // object carries "pages". A page-less option whose own value serializes as {"value": ...}
        // is therefore read whole, while an envelope saved before the option lost its pages is
        // still unwrapped.
        return option.hasPages() || object.has(KEY_PAGES) ? object : null;
    }

    private static void applyValue(Option<?> option, JsonElement element) {
        try {
            Object value = readValue(option, element);
            // A null result, e.g. a non-array saved for a List option, leaves the current value
            // untouched.
            if (value != null) {
                option.setValue(value);
                // Runs only after setValue has accepted the value.
                preloadTexture(value);
            }
        } catch (RuntimeException e) {
            WalksyLib.getLogger().err("Failed to deserialize value for option '" + option.getName() +
                    "' as " + option.getType().getSimpleName() + ": " + e.getMessage());
        }
    }

    // Makes sure a texture named by a loaded value is available before a screen draws it.
    private static void preloadTexture(Object value) {
        if (value instanceof class_2960 id) {
            CachedTextures.ensureLoaded(id);
        } else if (value instanceof CroppedTexture cropped) {
            CachedTextures.ensureLoaded(cropped.texture());
        }
    }

    private static Object readValue(Option<?> option, JsonElement element) {
        // The comparison is against the raw List class, which carries no element type, so such
        // lists are read by hand as strings instead of by Gson.
        if (option.getType() == List.class) {
            return readStringList(element);
        }
        return GSON.fromJson(element, option.getType());
    }

    // Keeps only the primitive entries of a saved array as strings. Returns null when the
    // element is not an array at all.
    private static List<String> readStringList(JsonElement element) {
        if (element == null || !element.isJsonArray()) {
            return null;
        }
        JsonArray array = element.getAsJsonArray();
        List<String> values = new ArrayList<>(array.size());
        for (JsonElement item : array) {
            // For example, ["a", 3, null, {"x": 1}] gives ["a", "3"]: primitives become strings,
            // while nulls, objects and arrays are dropped.
            if (item != null && !item.isJsonNull() && item.isJsonPrimitive()) {
                values.add(item.getAsString());
            }
        }
        return values;
    }

    private static void restoreSpriteTexture(Option<?> option) {
        if (option.getValue() instanceof IdentifierWrapper wrapper) {
            String fileName = wrapper.getFileName();
            // Only wrappers with a non-empty file name are touched, and the identifier is replaced
            // only when SpriteCache returns one; otherwise the wrapper keeps what it had.
            if (fileName != null && !fileName.isEmpty()) {
                class_2960 identifier = SpriteCache.loadTexture(fileName);
                if (identifier != null) {
                    wrapper.setIdentifier(identifier);
                }
            }
        }
    }

    private static boolean isPersistent(Option<?> option) {
        // Runnable, ModLinks and Preview options are never written or read back.
        if (option.getType() == Runnable.class) {
            return false;
        }
        if (option.getType() == ModLinks.class) {
            return false;
        }
        if (option.getType() == Preview.class) {
            return false;
        }
        if (option.getType() == WLKeyMapping.class) {
            // A vanilla key mapping is neither written nor read back here, so it keeps whatever
            // value it has at load.
            WLKeyMapping mapping = (WLKeyMapping) option.getValue();
            return !mapping.isVanilla();
        }
        return true;
    }

    private static JsonObject asObject(JsonElement element) {
        // Returns null for a missing element, JSON null, primitives and arrays, so callers can
        // chain lookups with a single null check.
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }
}
