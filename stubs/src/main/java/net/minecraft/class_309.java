// Stand-in for Minecraft's class_309 (Keyboard): key and character input for the open screen or the key bindings,
// and the clipboard.
package net.minecraft;

import net.minecraft.client.main.Mixins;

import org.lwjgl.glfw.GLFW;

/**
 * F1 is the only game key handled here; Minecraft's onKey also handles F2 screenshots, F3 debug
 * combinations and Escape opening the pause menu, none of which this stub does.
 */
public class class_309 {
    private final class_310 client;

    public class_309(class_310 client) {
        this.client = client;
    }

    // onKey
    public void method_1466(long window, int key, int scancode, int action, int modifiers) {
        if (window != this.client.method_22683().method_4490()) return;
        this.client.inactivityFpsLimiter.method_61939();
        Mixins.keyInput(key, scancode, action, modifiers);
        class_437 screen = this.client.field_1755;
        if (screen != null) {
            if (action == GLFW.GLFW_RELEASE) screen.method_16803(key, scancode, modifiers);
            else screen.method_25404(key, scancode, modifiers);
            return;
        }
        class_3675.class_306 pressed = class_3675.method_15985(key, scancode);
        class_304.method_1416(pressed, action != GLFW.GLFW_RELEASE);
        if (action == GLFW.GLFW_PRESS) class_304.method_1420(pressed);
        if (key == GLFW.GLFW_KEY_F1 && action == GLFW.GLFW_PRESS) this.client.field_1690.field_1842 ^= true;
    }

    // onChar
    public void method_1457(long window, int codePoint, int modifiers) {
        class_437 screen = this.client.field_1755;
        if (window != this.client.method_22683().method_4490() || screen == null || this.client.method_18506() != null) return;
        for (char c : Character.toChars(codePoint)) screen.method_25400(c, modifiers);
    }

    // setClipboard
    public void method_1455(String text) {
        if (!text.isEmpty()) GLFW.glfwSetClipboardString(this.client.method_22683().method_4490(), text);
    }

    // getClipboard
    public String method_1460() {
        String text = GLFW.glfwGetClipboardString(this.client.method_22683().method_4490());
        return text == null ? "" : text;
    }
}
