package main.walksy.lib.core.platform;

import main.walksy.lib.core.gui.widget.WLWidget;
import main.walksy.lib.core.platform.input.CharacterEvent;
import main.walksy.lib.core.platform.input.KeyEvent;
import main.walksy.lib.core.platform.input.MouseButtonEvent;
import main.walksy.lib.core.platform.input.MouseButtonInfo;

import net.minecraft.class_156;
import net.minecraft.class_339;

import org.lwjgl.glfw.GLFW;

/**
 * WLInput is a shared facility used to bridge input between the framework
 * input events and Walksy Lib’s stable input wrappers.
 */
public final class WLInput {
    private static final long DOUBLE_CLICK_MILLIS = 250L;

    private static long lastClickTime;
    private static int lastClickButton = -1;
    private static boolean doubleClick;
    private static int mouseModifiers;

    private WLInput() {
    }

    // Remembers the modifier mask and, on a press, whether it repeats the last button quickly enough to count as a double click.
    public static void mouseButton(int button, int action, int modifiers) {
        mouseModifiers = modifiers;
        if (action != GLFW.GLFW_PRESS) return;
        long now = class_156.method_658();
        doubleClick = now - lastClickTime < DOUBLE_CLICK_MILLIS && lastClickButton == button;
        lastClickTime = now;
        lastClickButton = button;
    }

    public static boolean doubleClick() {
        return doubleClick;
    }

    public static MouseButtonEvent mouse(double x, double y, int button) {
        return new MouseButtonEvent(x, y, new MouseButtonInfo(button, mouseModifiers));
    }

    public static boolean mouseClicked(class_339 widget, MouseButtonEvent event, boolean doubleClick) {
        if (widget instanceof WLWidget walksy) return walksy.mouseClicked(event, doubleClick);
        return widget.method_25402(event.x(), event.y(), event.button());
    }

    public static boolean mouseDragged(class_339 widget, MouseButtonEvent event, double dragX, double dragY) {
        if (widget instanceof WLWidget walksy) return walksy.mouseDragged(event, dragX, dragY);
        return widget.method_25403(event.x(), event.y(), event.button(), dragX, dragY);
    }

    public static boolean mouseReleased(class_339 widget, MouseButtonEvent event) {
        if (widget instanceof WLWidget walksy) return walksy.mouseReleased(event);
        return widget.method_25406(event.x(), event.y(), event.button());
    }

    public static boolean keyPressed(class_339 widget, KeyEvent event) {
        if (widget instanceof WLWidget walksy) return walksy.keyPressed(event);
        return widget.method_25404(event.key(), event.scancode(), event.modifiers());
    }

    public static boolean charTyped(class_339 widget, CharacterEvent event) {
        if (widget instanceof WLWidget walksy) return walksy.charTyped(event);
        // Split supplementary-plane codepoints into their UTF-16 halves — the vanilla hook is
        // char-based, so we replay the event as surrogate-pair chars.
        boolean handled = false;
        for (char c : Character.toChars(event.codepoint())) {
            handled |= widget.method_25400(c, event.modifiers());
        }
        return handled;
    }

    // Focus notifications are ignored.
    public static void textFocusChanged(Object element, boolean focused) {}
}
