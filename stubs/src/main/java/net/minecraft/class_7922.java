// Stand-in for Minecraft's class_7922 (DefaultedRegistry), and the stand-in game's one registry implementation:
// values by id in registration order, with an optional default id that unknown lookups fall back to.
package net.minecraft;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

public class class_7922<T> implements class_2378<T>, class_7225.class_7226<T> {
    private final class_5321<class_2378<T>> key;
    @Nullable
    private final class_2960 defaultId;
    private final Map<class_2960, class_6880.class_6883<T>> byId = new LinkedHashMap<>();
    private final Map<T, class_2960> ids = new IdentityHashMap<>();

    public class_7922(class_5321<class_2378<T>> key, @Nullable class_2960 defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    class_5321<class_2378<T>> key() {
        return key;
    }

    // Stand-in helper: Minecraft adds values through Registry.register.
    public <V extends T> V register(class_2960 id, V value) {
        byId.put(id, new class_6880.class_6883<>(class_5321.method_29179(key, id), value));
        ids.put(value, id);
        return value;
    }

    @Nullable
    @Override
    public class_2960 method_10221(T value) {
        class_2960 id = ids.get(value);
        return id != null ? id : defaultId;
    }

    @Override
    public Optional<class_6880.class_6883<T>> method_10223(class_2960 id) {
        return Optional.ofNullable(byId.get(id));
    }

    @Nullable
    @Override
    public T method_63535(@Nullable class_2960 id) {
        class_6880.class_6883<T> entry = byId.get(id);
        if (entry == null && defaultId != null) {
            entry = byId.get(defaultId);
        }
        return entry == null ? null : entry.comp_349();
    }

    // No tag data is loaded in the stand-in game.
    @Override
    public Stream<class_6885.class_6888<T>> method_40272() {
        return Stream.empty();
    }

    @Override
    public Optional<class_6880.class_6883<T>> method_46746(class_5321<T> key) {
        return method_10223(key.method_29177());
    }

    @Override
    public Stream<class_6880.class_6883<T>> method_42017() {
        return byId.values().stream();
    }

    @Override
    public Iterator<T> iterator() {
        return byId.values().stream().map(class_6880.class_6883::comp_349).iterator();
    }
}
