/*
 * Records whether each of the first 16 mouse buttons is held, from button events, for reading
 * through isButtonDown and isLeftDown; codes outside 0 to 15 are ignored on write and read as not
 * held.
 */
package main.walksy.lib.core.input;

import org.lwjgl.glfw.GLFW;

/** Mouse button state, tracked from button events. */
public final class WLMouseHandler {

    private static final int TRACKED_BUTTONS = 16;

    /**
     * Indexed by button code; every entry starts false until that button's first event.
     */
    private final boolean[] buttonsDown = new boolean[TRACKED_BUTTONS];

    public void onButton(int button, int action) {
        if (isTracked(button)) {
            // Any action other than release (0) counts as held.
            buttonsDown[button] = action != GLFW.GLFW_RELEASE;
        }
    }

    public boolean isButtonDown(int button) {
        return isTracked(button) && buttonsDown[button];
    }

    public boolean isLeftDown() {
        return isButtonDown(GLFW.GLFW_MOUSE_BUTTON_LEFT);
    }

    private static boolean isTracked(int button) {
        return button >= 0 && button < TRACKED_BUTTONS;
    }
}
