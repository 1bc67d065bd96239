// Stand-in for Minecraft's class_7225 (RegistryWrapper): only the members WalksyLib calls.
package net.minecraft;

import com.mojang.serialization.DynamicOps;

import java.util.Optional;
import java.util.stream.Stream;

public interface class_7225<T> extends class_7871<T> {
    Stream<class_6880.class_6883<T>> method_42017();

    // Stand-in for class_7225.class_7226 (RegistryWrapper.Impl): one registry's lookup.
    interface class_7226<T> extends class_7225<T> {
    }

    // Stand-in for class_7225.class_7874 (RegistryWrapper.WrapperLookup): registries by key.
    interface class_7874 extends class_7871.class_7872 {
        <T> Optional<class_7225.class_7226<T>> method_46759(class_5321<? extends class_2378<? extends T>> registry);

        default <V> class_6903<V> method_57093(DynamicOps<V> delegate) {
            return new class_6903<>(delegate, this);
        }
    }
}
