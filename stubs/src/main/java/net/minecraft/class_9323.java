// Stand-in for Minecraft's class_9323 (ComponentMap): component values by type.
package net.minecraft;

import java.util.IdentityHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public interface class_9323 {
    @Nullable
    <T> T method_57829(class_9331<? extends T> type);

    default boolean method_57832(class_9331<?> type) {
        return method_57829(type) != null;
    }

    // builder
    static class_9323.class_9324 method_57827() {
        return new class_9324();
    }

    // Stand-in for class_9323.class_9324 (ComponentMap.Builder).
    final class class_9324 {
        private final Map<class_9331<?>, Object> values = new IdentityHashMap<>();

        // add
        public <T> class_9323.class_9324 method_57840(class_9331<T> type, @Nullable T value) {
            if (value == null) {
                values.remove(type);
            } else {
                values.put(type, value);
            }
            return this;
        }

        // build
        public class_9323 method_57838() {
            Map<class_9331<?>, Object> copy = new IdentityHashMap<>(values);
            return new class_9323() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T method_57829(class_9331<? extends T> type) {
                    return (T) copy.get(type);
                }
            };
        }
    }
}
