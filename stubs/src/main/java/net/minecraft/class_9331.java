// Stand-in for Minecraft's class_9331 (ComponentType): a component's id and how its value reads and writes as NBT
// (the stand-in's only serialized form).
package net.minecraft;

import java.util.function.BiFunction;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

public final class class_9331<T> {
    private final String id;
    private final Function<T, class_2520> encoder;
    // Null for a tag that does not hold a valid value.
    private final BiFunction<class_2520, class_7225.class_7874, T> decoder;

    class_9331(String id, Function<T, class_2520> encoder, BiFunction<class_2520, class_7225.class_7874, T> decoder) {
        this.id = id;
        this.encoder = encoder;
        this.decoder = decoder;
    }

    String id() {
        return id;
    }

    @SuppressWarnings("unchecked")
    class_2520 encode(Object value) {
        return encoder.apply((T) value);
    }

    @Nullable
    T decode(class_2520 tag, @Nullable class_7225.class_7874 registries) {
        return decoder.apply(tag, registries);
    }
}
