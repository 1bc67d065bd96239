package main.walksy.lib.core.gui.style;

import main.walksy.lib.core.render.glass.api.GlassStyle;

/**
 * The vanilla look of a glass surface: an opaque, flat button-grey panel with a black (or, highlighted, white)
 * border, and no blur, refraction or shadow.
 */
public final class MinecraftSurface {

    private static final int SURFACE = 0x6F6F6F;
    private static final int SURFACE_HIGHLIGHTED = 0x8C8C8C;
    private static final int BORDER = 0x000000;
    private static final int BORDER_HIGHLIGHTED = 0xFFFFFF;

    private MinecraftSurface() {
    }

    /** The full vanilla variant of {@code style}, keeping its layer, opacity and fade key. */
    public static GlassStyle of(GlassStyle style, boolean highlighted) {
        GlassStyle out = style.copy().flat()
                .blurRadius(0)
                .tint(highlighted ? SURFACE_HIGHLIGHTED : SURFACE, 1f)
                .outline(1f, highlighted ? BORDER_HIGHLIGHTED : BORDER, 1f);
        return keep(style, out);
    }

    /** {@code style} moved {@code amount} of the way toward its vanilla variant. */
    public static GlassStyle blend(GlassStyle style, float amount) {
        return keep(style, GlassStyle.lerp(style, of(style, false), amount));
    }

    // Glass slots group by layer and fade key; lerp keeps neither opacity nor fade key.
    private static GlassStyle keep(GlassStyle from, GlassStyle to) {
        to.layer(from.getLayer()).opacity(from.getOpacity());
        if (from.hasFadeKey()) to.fadeKey(from.getFadeKey());
        return to;
    }
}
