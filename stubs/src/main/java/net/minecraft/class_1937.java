// Stand-in for Minecraft's class_1937 (World): only the members WalksyLib calls.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public abstract class class_1937 implements class_4538, class_1924, AutoCloseable {
    // getEntityById
    @Nullable
    public abstract class_1297 method_8469(int id);

    @Override
    public void close() {
    }
}
