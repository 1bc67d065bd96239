package main.walksy.lib.core.platform.input;

/**
 * An immutable, platform-agnostic mouse-button event at a position.
 *
 * @param x          the pointer x in GUI coordinates
 * @param y          the pointer y in GUI coordinates
 * @param buttonInfo the button and the modifiers held
 */
public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
    public int button() {
        return this.buttonInfo.button();
    }
}
