// Stand-in for Minecraft's class_3503 (TagGroupLoader): reads tag files and resolves their entries. The stand-in
// game ships no data packs and its resource manager cannot list folders, so no tag files are found.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class class_3503<T> {
    private final class_3503.class_10272<T> entrySupplier;

    // dataType names the tag folder (tags/<registry>) that loadTags would read.
    public class_3503(class_3503.class_10272<T> entrySupplier, String dataType) {
        this.entrySupplier = entrySupplier;
    }

    public static List<class_2378.class_10106<?>> method_61307(class_3300 resources, class_5455 registries) {
        return List.of();
    }

    public Map<class_2960, List<class_3503.class_5145>> method_33174(class_3300 resources) {
        return new LinkedHashMap<>();
    }

    // Resolves each tag's entries; an entry the supplier does not know is left out.
    public Map<class_2960, List<T>> method_18242(Map<class_2960, List<class_3503.class_5145>> tags) {
        Map<class_2960, List<T>> built = new LinkedHashMap<>();
        tags.forEach((id, entries) -> {
            List<T> values = new ArrayList<>();
            for (class_3503.class_5145 entry : entries) {
                entrySupplier.get(entry.id, entry.required).ifPresent(values::add);
            }
            built.put(id, values);
        });
        return built;
    }

    // Stand-in for class_3503.class_10272 (TagGroupLoader.EntrySupplier).
    @FunctionalInterface
    public interface class_10272<T> {
        Optional<? extends T> get(class_2960 id, boolean required);
    }

    // Stand-in for class_3503.class_5145 (TagGroupLoader.TrackedEntry): one entry of a tag file.
    public static final class class_5145 {
        private final class_2960 id;
        private final boolean required;

        public class_5145(class_2960 id, boolean required) {
            this.id = id;
            this.required = required;
        }
    }
}
