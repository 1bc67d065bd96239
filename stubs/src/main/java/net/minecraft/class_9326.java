// Stand-in for Minecraft's class_9326 (ComponentChanges): components set or removed on a stack, and its codec
// (a compound of component id to value, "!id" for a removal).
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class class_9326 {
    public static final Codec<class_9326> field_49589 = new Codec<>() {
        @Override
        public <T> DataResult<class_9326> parse(DynamicOps<T> ops, T input) {
            // Minecraft's codec reads a map from any DynamicOps, JSON included; this stub accepts
            // only an NBT compound and fails on any other input.
            if (!(input instanceof class_2487 tag)) {
                return DataResult.error(() -> "Not a map: " + input);
            }
            class_7225.class_7874 registries = ops instanceof class_6903<?> registryOps ? registryOps.registries() : null;
            Map<class_9331<?>, Optional<?>> changes = new LinkedHashMap<>();
            for (String key : tag.method_10541()) {
                boolean removed = key.startsWith("!");
                class_9331<?> type = class_9334.byId(removed ? key.substring(1) : key);
                if (type == null) {
                    return DataResult.error(() -> "No component with type: " + key);
                }
                Object value = removed ? null : type.decode(tag.method_10580(key), registries);
                if (!removed && value == null) {
                    return DataResult.error(() -> "Invalid value for component " + key + ": " + tag.method_10580(key));
                }
                changes.put(type, Optional.ofNullable(value));
            }
            return DataResult.success(new class_9326(changes));
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, class_9326 input) {
            class_2487 tag = new class_2487();
            input.changes.forEach((type, value) -> {
                if (value.isPresent()) {
                    tag.method_10566(type.id(), type.encode(value.get()));
                } else {
                    tag.method_10566("!" + type.id(), new class_2487());
                }
            });
            // The game's only ops are NBT ops (class_2509, or class_6903 over it).
            return DataResult.success((T) tag);
        }
    };

    // Empty value: the component is removed.
    private final Map<class_9331<?>, Optional<?>> changes;

    public class_9326(Map<class_9331<?>, Optional<?>> changes) {
        this.changes = Collections.unmodifiableMap(new LinkedHashMap<>(changes));
    }

    public Set<Map.Entry<class_9331<?>, Optional<?>>> entrySet() {
        return changes.entrySet();
    }
}
