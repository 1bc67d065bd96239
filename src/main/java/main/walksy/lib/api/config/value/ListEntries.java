package main.walksy.lib.api.config.value;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import main.walksy.lib.core.platform.WLClient;
import main.walksy.lib.core.platform.WLModels;

import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_1299;
import net.minecraft.class_1792;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

// A selectable catalogue of string values, with an optional display label and icon
// for each value. Entries without a label display their bare value; entries without
// an icon have none.
public interface ListEntries {

    /** The selectable values. */
    List<String> values();

    /** The displayed name for a value. Defaults to the value. */
    default String label(String value) { return value; }

    /** The icon for a value, or null when it has none. */
    @Nullable
    default ListIcon icon(String value) { return null; }

    /** Whether values outside [#values] may be entered. */
    default boolean allowsCustom() { return false; }

    /** The item registry, labelled by translated item name, with item or block sprites. */
    static ListEntries items() {
        return new RegistryEntries<class_1792>(class_7923.field_41178,
                item -> class_2561.method_43471(item.method_7876()).getString(),
                ListEntries::itemIcon);
    }

    /** The block registry, labelled by block name, with block sprites. */
    static ListEntries blocks() {
        return new RegistryEntries<class_2248>(class_7923.field_41175,
                block -> block.method_9518().getString(),
                ListEntries::blockIcon);
    }

    /** Every sound id in the sound event registry — humanised names, no icons. */
    static ListEntries sounds() {
        return new RegistryEntries<>(class_7923.field_41172, null, null);
    }

    /** The particle types — humanised names, iconed by their sprite on the particle atlas. */
    static ListEntries particles() {
        return new RegistryEntries<>(
                class_7923.field_41180, null,
                id -> ListIcon.sprite(class_1059.field_17898, id.method_45138("particle/")));
    }

    /** Whoever is in the live player list right now; other names may be entered too. */
    static ListEntries onlinePlayers() {
        return new ListEntries() {
            @Override
            public List<String> values() {
                return WLClient.onlinePlayerNames();
            }

            @Override
            public boolean allowsCustom() {
                return true;
            }
        };
    }

    /** Every entity type in the registry — display names, no icons. */
    static ListEntries entities() {
        return new RegistryEntries<class_1299<?>>(
                class_7923.field_41177, type -> type.method_5897().getString(), null);
    }

    /** A fixed catalogue — values only, no labels or icons. */
    static ListEntries of(Collection<String> values) {
        List<String> snapshot = List.copyOf(values);
        return () -> snapshot;
    }

    /** A fixed catalogue with labels and icons. [icon] may be null for label-only entries. */
    static ListEntries of(Collection<String> values, Function<String, String> label,
                          @Nullable Function<String, ListIcon> icon) {
        List<String> snapshot = List.copyOf(values);
        return new ListEntries() {
            @Override
            public List<String> values() {
                return snapshot;
            }

            @Override
            public String label(String value) {
                return label.apply(value);
            }

            @Override
            @Nullable
            public ListIcon icon(String value) {
                return icon == null ? null : icon.apply(value);
            }
        };
    }

    private static ListIcon itemIcon(class_2960 id) {
        return ListIcon.sprite(class_1059.field_5275, id.method_45138("item/"))
                .or(blockIcon(id));
    }

    private static ListIcon blockIcon(class_2960 id) {
        return ListIcon.sprite(class_1059.field_5275, id.method_45138("block/"))
                .or(ListIcon.resolved(() -> particleSprite(id)));
    }

    /** A block's particle sprite via [WLModels.particleSprite], or null for air or an unknown id. */
    private static @Nullable class_1058 particleSprite(class_2960 id) {
        class_2248 block = class_7923.field_41175.method_63535(id);
        return block == null || block == class_2246.field_10124 ? null
                : WLModels.particleSprite(block);
    }

    /** The id's path with underscores and slashes as spaces and words capitalised:
     *  {@code tnt_minecart} -> {@code Tnt Minecart}. */
    static String humanize(class_2960 id) {
        StringBuilder out = new StringBuilder(id.method_12832().length());
        for (String word : id.method_12832().replace('/', ' ').split("_")) {
            if (word.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.isEmpty() ? id.toString() : out.toString();
    }

    /**
     * A registry feed: values and labels resolved once on first access and sorted by
     * label; icons built lazily and cached per value.
     */
    final class RegistryEntries<T> implements ListEntries {

        private final class_2378<T> registry;
        @Nullable
        private final Function<T, String> labeller;
        @Nullable
        private final Function<class_2960, ListIcon> iconFactory;
        private List<String> values;
        private Map<String, String> labels;
        private final Map<String, ListIcon> iconCache = new HashMap<>();

        RegistryEntries(class_2378<T> registry, @Nullable Function<T, String> labeller,
                        @Nullable Function<class_2960, ListIcon> iconFactory) {
            this.registry = registry;
            this.labeller = labeller;
            this.iconFactory = iconFactory;
        }

        @Override
        public List<String> values() {
            if (values == null) resolve();
            return values;
        }

        @Override
        public String label(String value) {
            if (labels == null) resolve();
            return labels.getOrDefault(value, value);
        }

        @Override
        @Nullable
        public ListIcon icon(String value) {
            if (iconFactory == null) return null;
            if (iconCache.containsKey(value)) return iconCache.get(value);
            class_2960 id = class_2960.method_12829(value);
            ListIcon icon = id == null ? null : iconFactory.apply(id);
            iconCache.put(value, icon);
            return icon;
        }

        private void resolve() {
            List<String> ids = new ArrayList<>();
            Map<String, String> names = new HashMap<>();
            for (T entry : registry) {
                class_2960 id = registry.method_10221(entry);
                if (id == null) continue;
                String value = id.toString();
                ids.add(value);
                names.put(value, labeller == null ? ListEntries.humanize(id) : labeller.apply(entry));
            }
            ids.sort(Comparator.comparing(value -> names.get(value).toLowerCase(Locale.ROOT)));
            labels = names;
            values = List.copyOf(ids);
        }
    }
}
