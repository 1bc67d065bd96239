// Stand-in for Minecraft's class_312 (Mouse): the cursor, buttons, scrolling and dropped files, routed to the open
// screen in GUI coordinates as vanilla does.
package net.minecraft;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.Mixins;

import org.lwjgl.glfw.GLFW;

public class class_312 {
    private final class_310 client;
    private double x;
    private double y;
    private int activeButton = -1;

    public class_312(class_310 client) {
        this.client = client;
    }

    public double method_1603() {
        return this.x;
    }

    public double method_1604() {
        return this.y;
    }

    // onCursorPos, in window pixels: while a button is held over a screen, the move drags, as vanilla does.
    public void method_1600(long window, double x, double y) {
        if (window != this.client.method_22683().method_4490()) return;
        double fromX = scaledX();
        double fromY = scaledY();
        this.x = x;
        this.y = y;
        class_437 screen = this.client.field_1755;
        if (screen != null && this.activeButton != -1) {
            screen.method_25403(scaledX(), scaledY(), this.activeButton, scaledX() - fromX, scaledY() - fromY);
        }
    }

    // onMouseButton
    public void method_1601(long window, int button, int action, int modifiers) {
        if (window != this.client.method_22683().method_4490()) return;
        this.client.inactivityFpsLimiter.method_61939();
        Mixins.mouseButton(button, action, modifiers);
        this.activeButton = action == GLFW.GLFW_PRESS ? button : -1;
        class_437 screen = this.client.field_1755;
        if (screen == null) {
            class_3675.class_306 key = class_3675.class_307.field_1672.method_1447(button);
            class_304.method_1416(key, action == GLFW.GLFW_PRESS);
            if (action == GLFW.GLFW_PRESS) class_304.method_1420(key);
        } else if (action == GLFW.GLFW_PRESS) {
            screen.method_25402(scaledX(), scaledY(), button);
        } else {
            screen.method_25406(scaledX(), scaledY(), button);
        }
    }

    // onMouseScroll
    public void method_1598(long window, double horizontal, double vertical) {
        if (window != this.client.method_22683().method_4490()) return;
        this.client.inactivityFpsLimiter.method_61939();
        Mixins.mouseScroll(horizontal, vertical);
        // Scroll amounts reach the screen unscaled; Minecraft first scales them by the mouse wheel
        // sensitivity option and, with no screen open, uses them to change the hotbar slot.
        if (this.client.field_1755 != null) this.client.field_1755.method_25401(scaledX(), scaledY(), horizontal, vertical);
    }

    // onFilesDropped
    public void method_29616(long window, List<Path> paths, int invalidFilesCount) {
        // Dropped files go only to the hook; Minecraft also passes the paths to the open screen.
        Mixins.filesDropped(paths, invalidFilesCount);
    }

    double scaledX() {
        return this.x * this.client.method_22683().method_4486() / this.client.method_22683().method_4489();
    }

    double scaledY() {
        return this.y * this.client.method_22683().method_4502() / this.client.method_22683().method_4506();
    }
}
