/*
 * Tracks registered WLKeyMapping instances in insertion order and bumps a revision counter on each
 * change. config() compares that counter with the one it last built from, saves the old config,
 * then builds and loads a fresh one, so values set before a rebuild carry over. The built config
 * has one option group per mapping category, in first-seen order. conflictsFor checks the registry
 * and then the client's class_304 list, skipping entries wrapped by a registered mapping.
 */
package main.walksy.lib.core.keybinds;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import main.walksy.lib.api.config.Config;
import main.walksy.lib.api.config.PathUtils;
import main.walksy.lib.api.config.option.Category;
import main.walksy.lib.api.config.option.OptionGroup;
import main.walksy.lib.api.config.option.Options;
import main.walksy.lib.api.config.value.WLKeyMapping;
import main.walksy.lib.core.platform.WLKeys;

import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

/**
 * Keeps a registry of every registered {@link WLKeyMapping} and builds a lazy config from them,
 * rebuilt whenever the registry changes.
 */
public final class KeyBinds {

    public static final String CATEGORY = "Key Binds";

    private final List<WLKeyMapping> registry = new ArrayList<>();
    private Config config;
    private int revision;
    /**
     * Starts at -1 so it differs from revision, which starts at 0 and only grows.
     */
    private int builtRevision = -1;

    public void register(WLKeyMapping keyMapping) {
        registry.add(keyMapping);
        // Duplicates are not rejected: registering the same mapping twice lists it twice, and each
        // unregister call removes one occurrence.
        revision++;
    }

    public void unregister(WLKeyMapping keyMapping) {
        if (registry.remove(keyMapping)) {
            revision++;
        }
    }

    public boolean hasAny() {
        return !registry.isEmpty();
    }

    /**
     * Names of everything else already bound to the mapping's key: other registered key mappings
     * and the game's key mappings that aren't wrapped by ours. Empty when the binding is unique
     * or unbound.
     */
    public List<String> conflictsFor(WLKeyMapping keyMapping) {
        if (keyMapping == null || keyMapping.isUnbound()) {
            return List.of();
        }
        class_3675.class_306 key = keyMapping.currentKey();
        if (key == null || key.equals(class_3675.field_16237)) {
            return List.of();
        }
        // Keeps first-seen order, with registry hits before client hits, and drops repeated names.
        Set<String> names = new LinkedHashSet<>();
        for (WLKeyMapping other : registry) {
            if (other != keyMapping && !other.isUnbound() && key.equals(other.currentKey())) {
                names.add(other.name());
            }
        }
        // Client mappings are only checked when both the client and field_1690 exist; otherwise
        // only registry conflicts are returned.
        class_310 client = class_310.method_1551();
        if (client != null && client.field_1690 != null) {
            for (class_304 mapping : client.field_1690.field_1839) {
                if (mapping == null || mapping.method_1415() || !key.equals(WLKeys.boundKey(mapping))) {
                    continue;
                }
                if (isOurs(mapping)) {
                    continue;
                }
                names.add(class_2561.method_43471(mapping.method_1431()).getString());
            }
        }
        return List.copyOf(names);
    }

    private boolean isOurs(class_304 mapping) {
        for (WLKeyMapping keyMapping : registry) {
            if (keyMapping.wraps(mapping)) {
                return true;
            }
        }
        return false;
    }

    /** The config holding this lib's key mappings; rebuilt whenever the {@link #registry} changes. */
    public Config config() {
        if (config == null || builtRevision != revision) {
            if (config != null) {
                // The old config is saved first so the new config's load() reads those values back
                // from the shared file.
                config.save();
            }
            Config built = build();
            built.load();
            config = built;
            builtRevision = revision;
        }
        return config;
    }

    /** Saves the key-bind config, if it has been built. */
    public void save() {
        if (config != null) {
            // Goes through config() so pending registry changes cause a rebuild, which saves the
            // old config, before this save.
            config().save();
        }
    }

    private Config build() {
        Category.Builder category = Category.builder(CATEGORY).library();
        Set<String> categories = new LinkedHashSet<>();
        for (WLKeyMapping keyMapping : registry) {
            categories.add(keyMapping.category());
        }
        // With mappings registered in categories A, B, A, this builds group A holding the first
        // and third mappings, then group B.
        for (String groupName : categories) {
            OptionGroup.Builder group = OptionGroup.builder(groupName);
            for (WLKeyMapping keyMapping : registry) {
                if (keyMapping.category().equals(groupName)) {
                    group.option(Options.ofKeybind(keyMapping).build());
                }
            }
            category.group(group.build());
        }
        return Config.builder()
                .path(PathUtils.ofLibraryDir("walksylib"))
                .sharedFile()
                .category(category.build())
                .build();
    }
}
