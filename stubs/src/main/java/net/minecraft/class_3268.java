// Stand-in for Minecraft's class_3268 (DefaultResourcePack): the files on the class path, as
// <assets|data>/<namespace>/<path> (the mod's own assets; the stand-in game ships no vanilla files).
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.jetbrains.annotations.Nullable;

public class class_3268 implements class_3262 {
    @Nullable
    @Override
    public class_7367<InputStream> method_14405(class_3264 type, class_2960 id) {
        URL url = class_3268.class.getClassLoader()
                .getResource(type.method_14413() + "/" + id.method_12836() + "/" + id.method_12832());
        if (url == null) {
            return null;
        }
        return () -> {
            InputStream stream = url.openStream();
            if (stream == null) {
                throw new IOException("Cannot open " + url);
            }
            return stream;
        };
    }
}
