package main.walksy.lib.core.platform.input;

/**
 * An immutable, platform-agnostic keyboard event.
 *
 * <p>The numeric values are the underlying windowing system's key and scancode constants. The
 * vocabulary lets views and controllers react to key input without referencing the windowing
 * system directly.
 *
 * @param key       the platform key code
 * @param scancode  the physical, layout-independent scancode
 * @param modifiers the platform modifier bitmask (shift, control, alt, meta)
 */
public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {
    @Override
    public int input() {
        return this.key;
    }
}
