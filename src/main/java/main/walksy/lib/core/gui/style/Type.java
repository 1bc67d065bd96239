package main.walksy.lib.core.gui.style;

import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.font.msdf.MsdfFont;

/**
 * Apple-style text styles: point size and line height at uiScale 1, and the weight of each.
 */
public enum Type {
    TITLE2(22f, 28f, true),
    TITLE3(20f, 25f, true),
    HEADLINE(17f, 22f, true),
    SUBHEADLINE(15f, 20f, false),
    FOOTNOTE(13f, 18f, false),
    CAPTION1(12f, 16f, false),
    CAPTION2(11f, 13f, false);

    private final float size;
    private final float lineHeight;
    private final boolean bold;

    Type(float size, float lineHeight, boolean bold) {
        this.size = size;
        this.lineHeight = lineHeight;
        this.bold = bold;
    }

    public float size() {
        return size;
    }

    public float lineHeight() {
        return lineHeight;
    }

    /** The body face; read at call time since the fonts load after the client is ready. */
    public MsdfFont regular() {
        return Fonts.SFPRO_DISPLAY;
    }

    /** The emphasized face: bold for titles and headlines, medium for the smaller styles. */
    public MsdfFont emphasized() {
        return bold ? Fonts.SFPRO_DISPLAY_BOLD : Fonts.SFPRO_DISPLAY_MEDIUM;
    }
}
