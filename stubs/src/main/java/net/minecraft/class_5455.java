// Stand-in for Minecraft's class_5455 (DynamicRegistryManager): only the members WalksyLib calls.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public interface class_5455 extends class_7225.class_7874 {
    // Looks registries up by the key each was created with.
    static class_5455.class_6890 method_40302(class_2378<? extends class_2378<?>> registries) {
        Map<class_5321<?>, class_7225.class_7226<?>> byKey = new HashMap<>();
        for (class_2378<?> registry : registries) {
            if (registry instanceof class_7922<?> known) {
                byKey.put(known.key(), known);
            }
        }
        return new class_6890() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> Optional<class_7225.class_7226<T>> method_46759(
                    class_5321<? extends class_2378<? extends T>> registry) {
                return Optional.ofNullable((class_7225.class_7226<T>) byKey.get(registry));
            }
        };
    }

    // Stand-in for class_5455.class_6890 (DynamicRegistryManager.Immutable).
    interface class_6890 extends class_5455 {
    }
}
