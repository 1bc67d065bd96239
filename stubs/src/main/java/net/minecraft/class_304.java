// Stand-in for Minecraft's class_304 (KeyBinding): only the members WalksyLib calls.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_304 implements Comparable<class_304> {
    // Every binding by translation key, and the binding each bound key drives.
    private static final Map<String, class_304> KEYS_BY_ID = new HashMap<>();
    private static final Map<class_3675.class_306, class_304> KEY_TO_BINDINGS = new HashMap<>();

    private final String translationKey;
    private final String category;
    private final class_3675.class_306 defaultKey;
    private class_3675.class_306 boundKey;
    private boolean pressed;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        this.translationKey = translationKey;
        this.category = category;
        this.boundKey = type.method_1447(code);
        this.defaultKey = this.boundKey;
        KEYS_BY_ID.put(translationKey, this);
        KEY_TO_BINDINGS.put(this.boundKey, this);
    }

    // onKeyPressed: counts a press for the binding on this key.
    public static void method_1420(class_3675.class_306 key) {
        class_304 binding = KEY_TO_BINDINGS.get(key);
        if (binding != null) {
            binding.timesPressed++;
        }
    }

    // setKeyPressed: holds or releases the binding on this key.
    public static void method_1416(class_3675.class_306 key, boolean pressed) {
        class_304 binding = KEY_TO_BINDINGS.get(key);
        if (binding != null) {
            binding.pressed = pressed;
        }
    }

    // updateKeysByCode: re-indexes the bindings after a rebind.
    public static void method_1426() {
        KEY_TO_BINDINGS.clear();
        for (class_304 binding : KEYS_BY_ID.values()) {
            KEY_TO_BINDINGS.put(binding.boundKey, binding);
        }
    }

    // isUnbound
    public boolean method_1415() {
        return this.boundKey.equals(class_3675.field_16237);
    }

    // setBoundKey
    public void method_1422(class_3675.class_306 key) {
        this.boundKey = key;
    }

    // getDefaultKey
    public class_3675.class_306 method_1429() {
        return this.defaultKey;
    }

    // getTranslationKey
    public String method_1431() {
        return this.translationKey;
    }

    // isPressed
    public boolean method_1434() {
        return this.pressed;
    }

    // wasPressed: consumes one counted press.
    public boolean method_1436() {
        if (this.timesPressed == 0) {
            return false;
        }
        this.timesPressed--;
        return true;
    }

    // getBoundKeyLocalizedText
    public class_2561 method_16007() {
        return this.boundKey.method_27445();
    }

    @Override
    public int compareTo(class_304 other) {
        int byCategory = this.category.compareTo(other.category);
        return byCategory != 0 ? byCategory : this.translationKey.compareTo(other.translationKey);
    }
}
