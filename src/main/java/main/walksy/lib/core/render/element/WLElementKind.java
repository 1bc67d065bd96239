package main.walksy.lib.core.render.element;

import main.walksy.lib.core.render.gpu.WLVertexFormat;

/** How an element's vertices are shaded; each kind has its own pipeline. */
public enum WLElementKind {
    /** Position and colour. */
    FLAT,
    /** Texture times colour. */
    TEXTURED,
    /** White-tinted texture with the rounded mask rebuilt from the colour's RG (local corner coords). */
    ROUNDED_TEXTURED,
    /** Colour with an anti-aliased circle edge where uv (offset / radius) reaches 1. */
    CORNER,
    /** Single-channel glyph texture (red = coverage) times colour. */
    GRAYSCALE;

    public WLVertexFormat format() {
        return this == FLAT ? WLVertexFormat.POSITION_COLOR : WLVertexFormat.POSITION_TEX_COLOR;
    }
}
