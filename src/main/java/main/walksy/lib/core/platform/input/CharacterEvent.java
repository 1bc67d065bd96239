package main.walksy.lib.core.platform.input;

/**
 * An immutable, platform-agnostic typed-character event.
 *
 * @param codepoint the full Unicode codepoint typed
 * @param modifiers the platform modifier bitmask (shift, control, alt, meta)
 */
public record CharacterEvent(int codepoint, int modifiers) {
}
