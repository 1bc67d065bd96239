package main.walksy.lib.core.platform.input;

/**
 * An immutable, platform-agnostic mouse-button event.
 *
 * @param button    the platform button code
 * @param modifiers the platform modifier bitmask (shift, control, alt, meta)
 */
public record MouseButtonInfo(int button, int modifiers) implements InputWithModifiers {
    @Override
    public int input() {
        return this.button;
    }
}
