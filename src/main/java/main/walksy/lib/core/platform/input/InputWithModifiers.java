package main.walksy.lib.core.platform.input;

import org.lwjgl.glfw.GLFW;

/**
 * An input (key or mouse button) carrying the platform modifier bitmask held when it happened.
 */
public interface InputWithModifiers {

    /** The platform key or button code. */
    int input();

    /** The platform modifier bitmask (shift, control, alt, meta). */
    int modifiers();

    default boolean hasControlDown() {
        return (modifiers() & GLFW.GLFW_MOD_CONTROL) != 0;
    }

    default boolean hasShiftDown() {
        return (modifiers() & GLFW.GLFW_MOD_SHIFT) != 0;
    }
}
