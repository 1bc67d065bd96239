// Stand-in for Minecraft's class_9322 (ComponentHolder): only the members WalksyLib calls.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public interface class_9322 {
    // getComponents
    class_9323 method_57353();

    @Nullable
    default <T> T method_57824(class_9331<? extends T> type) {
        return method_57353().method_57829(type);
    }

    default boolean method_57826(class_9331<?> type) {
        return method_57353().method_57832(type);
    }
}
