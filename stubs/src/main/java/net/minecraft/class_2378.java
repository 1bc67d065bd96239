// Stand-in for Minecraft's class_2378 (Registry): only the members WalksyLib calls.
package net.minecraft;

import java.util.Optional;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

public interface class_2378<T> extends class_2359<T>, class_7871<T> {
    // getId
    @Nullable
    class_2960 method_10221(T value);

    // getEntry
    Optional<class_6880.class_6883<T>> method_10223(class_2960 id);

    // streamTags
    Stream<class_6885.class_6888<T>> method_40272();

    // get
    @Nullable
    T method_63535(@Nullable class_2960 id);

    // Stand-in for Registry.PendingTagLoad: tags loaded but not yet bound to the registry.
    interface class_10106<T> {
        // apply: binds the loaded tags.
        void method_62696();
    }
}
