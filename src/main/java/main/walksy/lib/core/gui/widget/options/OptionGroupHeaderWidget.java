/*
 * Draws a bold group title and, under it, a single rounded card spanning the rows registered with
 * addRow(), with hairline separators between rows that follow each other in the list. The widget
 * paints behind rows it does not own, and paintBottom() reports the lowest edge among the header
 * and those rows. A caller can fade the card and separators inside a vertical band with
 * setDissolveBand(), and can set the title's opacity on its own with setHeaderAlpha(). Separators
 * fall under each listed row except the last, so they land between neighbours only when rows are
 * added from top to bottom.
 */
package main.walksy.lib.core.gui.widget.options;

import java.util.ArrayList;
import java.util.List;

import main.walksy.lib.api.config.option.OptionGroup;
import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.widget.ScrollPanel;
import main.walksy.lib.core.gui.widget.WLWidget;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.utils.ColorUtils;

import net.minecraft.class_339;

public class OptionGroupHeaderWidget extends WLWidget implements ScrollPanel.ExtendedPaint {

    private static final float TEXT_SIZE = Type.HEADLINE.size();
    private static final float CARD_RADIUS = 6f;
    private static final float TITLE_GAP = 3f;

    private final String title;
    private final float uiScale;
    private final List<class_339> rows = new ArrayList<>();
    /**
     * The title's own opacity, separate from getAlpha(); setHeaderAlpha() keeps it in 0..1.
     */
    private float headerAlpha = 1f;

    /**
     * The dissolve band; a height of 0 turns fading off.
     */
    private float bandTop;
    private float bandHeight;

    /**
     * Goes from 0 at bandTop to 1 at bandTop + bandHeight and keeps rising past it, so callers cap
     * the result. For example, with bandTop 100 and height 20, y = 110 gives 0.5 and y = 90 gives
     * 0.
     */
    private float bandRamp(float y) {
        if (this.bandHeight <= 0f) {
            return 1f;
        }
        return Math.max(0f, (y - this.bandTop) / this.bandHeight);
    }

    /**
     * Multiplies the alpha byte by factor, clamps it to 0..255 and keeps the RGB. For example,
     * 0x80FFFFFF with 0.5 gets alpha 64 (0x40).
     */
    private static int scaleAlpha(int argb, float factor) {
        int alphaValue = Math.round(((argb >>> 24) & 0xFF) * Math.max(0f, factor));
        return (Math.min(255, alphaValue) << 24) | (argb & 0xFFFFFF);
    }

    /**
     * With no band, or a card starting below the band, the card is drawn in one pass. Otherwise
     * the part below the band is drawn at full fill, and the overlapping part is drawn as a
     * vertical gradient with alpha ramped at each end. Both passes are clipped at bandBottomEdge,
     * so they meet without overlapping.
     */
    private void extractCard(WLGraphics2D graphics, float top, float bottom, int fill, float radius) {
        float x0 = this.method_46426(), x1 = this.method_46426() + this.method_25368();
        float bandBottom = this.bandTop + this.bandHeight;
        if (this.bandHeight <= 0f || top >= bandBottom) {
            graphics.fillRoundedGradient(x0, top, x1, bottom, fill, fill, fill, fill, radius);
            return;
        }
        int bandBottomEdge = screenEdge(bandBottom);
        if (bottom > bandBottom) {
            graphics.enableScissor(Math.round(x0), bandBottomEdge, Math.round(x1), (int) Math.ceil(bottom) + 2);
            graphics.fillRoundedGradient(x0, top, x1, bottom, fill, fill, fill, fill, radius);
            graphics.disableScissor();
        }
        float rampTop = Math.max(top, this.bandTop);
        // Extending the ramp by radius pushes its rounded bottom corners past the scissor edge, so
        // the seam with the full-fill part stays straight.
        float rampBottom = Math.min(bottom, bandBottom + radius);
        if (rampBottom <= rampTop) {
            return;
        }
        int topFill = scaleAlpha(fill, this.bandRamp(rampTop));
        int botFill = scaleAlpha(fill, this.bandRamp(rampBottom));
        float rampRadius = top >= this.bandTop ? radius : 0f;
        // If the card top is inside the band, the scissor starts 2px above it so the rounded top
        // stays whole. Otherwise the scissor starts at the band top, where the card is cut flat,
        // and radius 0 is used.
        int rampTopEdge = top >= this.bandTop ? (int) Math.floor(top) - 2 : screenEdge(this.bandTop);
        graphics.enableScissor(Math.round(x0), rampTopEdge, Math.round(x1), bandBottomEdge);
        graphics.fillRoundedGradient(x0, rampTop, x1, rampBottom, topFill, topFill, botFill, botFill, rampRadius);
        graphics.disableScissor();
    }

    private static int screenEdge(float localY) {
        // Rounds up; for example, 120.3 gives 121.
        return (int) Math.ceil(localY);
    }

    public OptionGroupHeaderWidget(OptionGroup group, int x, int y, int width, int height) {
        this(group.getName(), x, y, width, height);
    }

    public OptionGroupHeaderWidget(String title, int x, int y, int width, int height) {
        super(x, y, width, height);
        this.title = title;
        this.uiScale = WLScreen.uiScaleFactor();
    }

    public void addRow(class_339 row) {
        this.rows.add(row);
    }

    @Override
    public float paintBottom() {
        float bottom = this.method_46427() + this.method_25364();
        for (class_339 row : this.rows) {
            bottom = Math.max(bottom, row.method_46427() + row.method_25364());
        }
        return bottom;
    }

    @Override
    public void setHeaderAlpha(float value) {
        this.headerAlpha = Math.max(0f, Math.min(1f, value));
    }

    @Override
    public void setDissolveBand(float top, float height) {
        this.bandTop = top;
        this.bandHeight = Math.max(0f, height);
    }

    @Override
    protected void extract(WLGraphics2D graphics, int mouseX, int mouseY, float delta) {
        float alpha = Math.max(0f, Math.min(1f, this.getAlpha()));
        if (alpha <= 0.001f) return;

        if (!this.rows.isEmpty()) {
            // The card spans the smallest row top to the largest row bottom, whatever the row
            // order. If that span has no height, no card or separators are drawn.
            float top = Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
            for (class_339 row : this.rows) {
                top = Math.min(top, row.method_46427());
                bottom = Math.max(bottom, row.method_46427() + row.method_25364());
            }
            if (bottom > top) {
                int fill = ColorUtils.withAlpha(Theme.get().cardFillArgb(), alpha);
                float radius = CARD_RADIUS * this.uiScale;
                this.extractCard(graphics, top, bottom, fill, radius);

                int hairBase = ColorUtils.withAlpha(Theme.get().separator(), alpha);
                float hair = WLScreen.hairlinePx();
                // One hairline under each row except the last. Each is faded by the band ramp at
                // its own y, capped at 1.
                for (int i = 0; i < this.rows.size() - 1; i++) {
                    class_339 above = this.rows.get(i);
                    float sy = above.method_46427() + above.method_25364();
                    int hairColor = scaleAlpha(hairBase, Math.min(1f, this.bandRamp(sy)));
                    graphics.fill(this.method_46426(), sy, this.method_46426() + this.method_25368(), sy + hair, hairColor, null);
                }
            }
        }

        if (this.headerAlpha <= 0.001f) return;
        float size = TEXT_SIZE * this.uiScale;
        float capHeight = size * 0.59043f;
        // The centre is taken over the height minus TITLE_GAP, which lifts the title slightly; the
        // baseline sits half a cap height below that point.
        float baseline = this.method_46427() + (this.method_25364() - TITLE_GAP * this.uiScale) / 2f + capHeight * 0.5f;
        float top = Fonts.SFPRO_DISPLAY_BOLD.topForBaseline(baseline, size);
        // Drawn with headerAlpha only. A near-zero getAlpha() has already returned earlier in this
        // method.
        Fonts.SFPRO_DISPLAY_BOLD.extract(graphics, this.title, this.method_46426(), top, size, ColorUtils.withAlpha(Theme.get().label(), this.headerAlpha));
    }
}
