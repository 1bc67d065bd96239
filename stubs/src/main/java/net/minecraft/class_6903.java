// Stand-in for Minecraft's class_6903 (RegistryOps): other ops plus the registries codecs resolve ids in.
package net.minecraft;

import com.mojang.serialization.DynamicOps;

public class class_6903<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    private final class_7225.class_7874 registries;

    class_6903(DynamicOps<T> delegate, class_7225.class_7874 registries) {
        this.delegate = delegate;
        this.registries = registries;
    }

    class_7225.class_7874 registries() {
        return registries;
    }
}
