package main.walksy.lib.core.gui.widget.options.control;

import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.render.texture.Icons;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.MathUtils;

/**
 * The delete well beside an item grid: a square slot with a trash glyph that turns destructive red while an
 * armed (held or dragged) item hovers it. Laid out every frame by its owner.
 */
public final class TrashSlot {

    private static final float EASE_SPEED = 14f;
    private static final float ICON_RATIO = 0.55f;
    private static final float IDLE_ALPHA = 0.45f, ARMED_ALPHA = 0.8f;
    private static final float WELL_ALPHA = 0.6f, HOT_WELL_ALPHA = 0.35f;
    private static final float HOT_TINT_ALPHA = 0.45f;

    private float x, y, size;
    /** Eased 0..1: an armed item over the well. */
    private float hot;
    /** Eased 0..1: something is held that could be dropped here. */
    private float arm;

    public void layout(float x, float y, float size) {
        this.x = x;
        this.y = y;
        this.size = size;
    }

    public boolean contains(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + size && mouseY >= y && mouseY < y + size;
    }

    /** The flat variant: an outlined well of {@code strokeWidth}, filled red while hot. */
    public void extract(WLGraphics2D g, float cornerRadius, float strokeWidth, boolean hovered, boolean armed,
                        float alpha, float dt) {
        ease(hovered, armed, dt);
        int edge = ColorUtils.withAlpha(ColorUtils.lerpColor(Theme.get().separator(), Theme.get().destructive(), hot),
                alpha * (WELL_ALPHA + (1f - WELL_ALPHA) * hot));
        int well = ColorUtils.withAlpha(Theme.get().destructive(), alpha * HOT_WELL_ALPHA * hot);
        g.fillRoundedGradient(x, y, x + size, y + size, edge, edge, edge, edge, cornerRadius);
        float r = Math.max(0f, cornerRadius - strokeWidth);
        g.fillRoundedGradient(x + strokeWidth, y + strokeWidth, x + size - strokeWidth, y + size - strokeWidth,
                well, well, well, well, r);
        extractGlyph(g, alpha);
    }

    /** The glass variant, in the owner's slot style. */
    public void extractGlass(WLGraphics2D g, GlassStyle style, float cornerRadius, boolean hovered, boolean armed,
                             float alpha, float dt) {
        ease(hovered, armed, dt);
        GlassStyle sty = style.copy();
        if (hot > 0.004f) sty.tint(Theme.get().destructive(), HOT_TINT_ALPHA * hot);
        g.glass().dimensions(x, y, size, size).cornerRadius(cornerRadius).style(sty).hover(hovered ? 1f : 0f).extract();
        extractGlyph(g, alpha);
    }

    private void ease(boolean hovered, boolean armed, float dt) {
        hot = MathUtils.approach(hot, hovered && armed ? 1f : 0f, EASE_SPEED, dt);
        arm = MathUtils.approach(arm, armed ? 1f : 0f, EASE_SPEED, dt);
    }

    private void extractGlyph(WLGraphics2D g, float alpha) {
        int base = ColorUtils.withAlpha(Theme.get().label(), IDLE_ALPHA + (ARMED_ALPHA - IDLE_ALPHA) * arm);
        int tint = ColorUtils.lerpColor(base, Theme.get().destructive(), hot);
        Icons.TRASH.extractCentered(g, x + size / 2f, y + size / 2f, size * ICON_RATIO, ColorUtils.withAlpha(tint, alpha), 0f);
    }
}
