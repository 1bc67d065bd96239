// Stand-in for Minecraft's class_3262 (ResourcePack): a source of resource files.
package net.minecraft;

import java.io.InputStream;

import org.jetbrains.annotations.Nullable;

public interface class_3262 {
    @Nullable
    class_7367<InputStream> method_14405(class_3264 type, class_2960 id);
}
