package main.walksy.lib.core.platform;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

/**
 * WLKeys is a shared facility used to register and read key bindings and
 * key codes.
 */
public final class WLKeys {
    private WLKeys() {
    }

    public static class_304 register(String name, int defaultKey, String category) {
        return KeyBindingHelper.registerKeyBinding(new class_304(
                name,
                class_3675.class_307.field_1668,
                defaultKey,
                category
        ));
    }

    public static class_3675.class_306 boundKey(class_304 binding) {
        return KeyBindingHelper.getBoundKeyOf(binding);
    }

    public static class_3675.class_306 keyboardKey(int code) {
        return class_3675.class_307.field_1668.method_1447(code);
    }

    // Keys without a key code are identified by their scancode instead.
    public static class_3675.class_306 keyOf(int code, int scancode) {
        return code == class_3675.field_16237.method_1444()
                ? class_3675.class_307.field_1671.method_1447(scancode)
                : class_3675.class_307.field_1668.method_1447(code);
    }

    public static boolean isKeyDown(int key) {
        return class_3675.method_15987(class_310.method_1551().method_22683().method_4490(), key);
    }
}
