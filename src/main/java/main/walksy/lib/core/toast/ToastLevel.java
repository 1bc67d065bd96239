package main.walksy.lib.core.toast;

import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.render.texture.Icons;

import org.jetbrains.annotations.Nullable;

/**
 * A toast's severity: its default icon and accent colour.
 */
public enum ToastLevel {
    PLAIN,
    INFO,
    SUCCESS,
    WARNING,
    ERROR;

    // Indexes into Theme.systemPalette().
    private static final int GREEN = 3, ORANGE = 1;

    /** The level's default icon; none for {@link #PLAIN}. */
    public @Nullable ToastIcon icon() {
        return switch (this) {
            case PLAIN -> null;
            case INFO -> ToastIcon.glyph(Icons.INFO);
            case SUCCESS -> ToastIcon.glyph(Icons.CHECK);
            case WARNING -> ToastIcon.glyph(Icons.WARNING);
            case ERROR -> ToastIcon.glyph(Icons.ERROR);
        };
    }

    /** The accent (ARGB) that tints the icon, from the active theme. */
    public int accent() {
        Theme theme = Theme.get();
        return switch (this) {
            case PLAIN, INFO -> theme.accent();
            case SUCCESS -> theme.systemPalette()[GREEN];
            case WARNING -> theme.systemPalette()[ORANGE];
            case ERROR -> theme.destructive();
        };
    }
}
