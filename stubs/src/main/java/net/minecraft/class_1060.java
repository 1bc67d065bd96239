// Stand-in for Minecraft's class_1060 (TextureManager): textures by id; an unknown id loads its PNG from the class
// path (assets/<namespace>/<path>) or becomes a one-pixel magenta "missing" texture.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class class_1060 {
    private final Map<class_2960, class_1044> textures = new HashMap<>();

    public void method_4616(class_2960 id, class_1044 texture) {
        class_1044 old = this.textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public class_1044 method_4619(class_2960 id) {
        return this.textures.computeIfAbsent(id, class_1060::load);
    }

    private static class_1044 load(class_2960 id) {
        String path = "assets/" + id.method_12836() + "/" + id.method_12832();
        try (InputStream stream = class_1060.class.getClassLoader().getResourceAsStream(path)) {
            if (stream != null) return new class_1043(class_1011.method_4309(stream));
        } catch (IOException e) {
            System.err.println("[game] Failed to load texture " + id + ": " + e.getMessage());
        }
        class_1011 missing = new class_1011(1, 1, false);
        missing.method_61941(0, 0, 0xFFF800F8);
        return new class_1043(missing);
    }
}
