// Stand-in for Fabric API's KeyBindingHelper: key bindings registered by mods join the game options' key list.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_304;
import net.minecraft.class_3675;

public final class KeyBindingHelper {
    // Read by the game options when they are created (Fabric appends them to allKeys the same way).
    public static final List<class_304> MOD_KEYS = new ArrayList<>();

    private KeyBindingHelper() {
    }

    public static class_304 registerKeyBinding(class_304 keyBinding) {
        MOD_KEYS.add(keyBinding);
        return keyBinding;
    }

    // Fabric reads the private boundKey field through an accessor mixin; the stand-in reads it reflectively.
    public static class_3675.class_306 getBoundKeyOf(class_304 keyBinding) {
        try {
            Field boundKey = class_304.class.getDeclaredField("boundKey");
            boundKey.setAccessible(true);
            return (class_3675.class_306) boundKey.get(keyBinding);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("class_304 has no boundKey field", e);
        }
    }
}
