// Stand-in for Minecraft's class_3675 (InputUtil): keys by type and code, one instance per key.
package net.minecraft;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.lwjgl.glfw.GLFW;

public final class class_3675 {
    public static final class_306 field_16237 = class_307.field_1668.method_1447(-1);

    private class_3675() {
    }

    // fromKeyCode: keys without a key code are identified by their scancode.
    public static class_306 method_15985(int keyCode, int scanCode) {
        return keyCode == -1 ? class_307.field_1671.method_1447(scanCode) : class_307.field_1668.method_1447(keyCode);
    }

    // isKeyPressed
    public static boolean method_15987(long window, int code) {
        return GLFW.glfwGetKey(window, code) == GLFW.GLFW_PRESS;
    }

    // Stand-in for InputUtil.Key.
    public static final class class_306 {
        private final class_307 type;
        private final int code;

        private class_306(class_307 type, int code) {
            this.type = type;
            this.code = code;
        }

        public class_307 method_1442() {
            return this.type;
        }

        public int method_1444() {
            return this.code;
        }

        // getLocalizedText: GLFW's name of the key as the keyboard layout prints it.
        public class_2561 method_27445() {
            String name = switch (this.type) {
                case field_1672 -> "Button " + (this.code + 1);
                case field_1671 -> GLFW.glfwGetKeyName(GLFW.GLFW_KEY_UNKNOWN, this.code);
                case field_1668 -> this.code == -1 ? "Not bound" : GLFW.glfwGetKeyName(this.code, 0);
            };
            // These are literal names, where vanilla returns translatable ones.
            return class_2561.method_43470(name == null ? "Key " + this.code : name.length() == 1 ? name.toUpperCase(Locale.ROOT) : name);
        }
    }

    // Stand-in for InputUtil.Type.
    public enum class_307 {
        field_1668,
        field_1671,
        field_1672;

        private final Map<Integer, class_306> keys = new ConcurrentHashMap<>();

        public class_306 method_1447(int code) {
            return this.keys.computeIfAbsent(code, key -> new class_306(this, key));
        }
    }
}
