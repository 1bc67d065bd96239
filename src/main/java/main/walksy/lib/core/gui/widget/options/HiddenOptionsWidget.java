/*
 * Draws one row holding an info icon, a title and an optional detail string, all faded by the
 * widget alpha, and reports the height such a row needs. The constructor reads the UI scale once.
 * Later changes to WLScreen.uiScaleFactor() therefore affect preferredHeight() but not an instance
 * that already exists. extract() lays the items out from left to right, moving x forward after
 * each one, and cuts the detail short to fit whatever width is left.
 */
package main.walksy.lib.core.gui.widget.options;

import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.widget.WLWidget;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.texture.Icons;
import main.walksy.lib.core.utils.ColorUtils;

public class HiddenOptionsWidget extends WLWidget {

    private static final float TEXT_SIZE = Type.FOOTNOTE.size();
    private static final float ICON_RATIO = 1.05f;
    private static final float ICON_GAP = 5f;
    private static final float TOP_INSET = 4f;
    /**
     * The baseline is placed half of this fraction of the text size below cy, so the text is
     * balanced vertically around cy.
     */
    private static final float CAP_HEIGHT_RATIO = 0.59043f;

    private final String title;
    private final String detail;
    private final float uiScale;

    public HiddenOptionsWidget(String title, String detail, int x, int y, int width, int height) {
        super(x, y, width, height);
        this.title = title;
        this.detail = detail;
        this.uiScale = WLScreen.uiScaleFactor();
    }

    /**
     * Two insets plus the icon height, times the current scale. For example, at scale 1 with a
     * TEXT_SIZE of 10 this gives 4*2 + 10*1.05 = 18.5, which rounds to 19.
     */
    public static int preferredHeight() {
        float scale = WLScreen.uiScaleFactor();
        return Math.round((TOP_INSET * 2 + TEXT_SIZE * ICON_RATIO) * scale);
    }

    @Override
    protected void extract(WLGraphics2D graphics, int mouseX, int mouseY, float delta) {
        // Alpha is clamped to 0..1, and a value that is effectively zero skips all drawing.
        float alpha = Math.max(0f, Math.min(1f, this.getAlpha()));
        if (alpha <= 0.001f) {
            return;
        }

        float size = TEXT_SIZE * this.uiScale;
        float iconSize = size * ICON_RATIO;
        float cy = this.method_46427() + this.method_25364() / 2f;

        float x = this.method_46426();
        Icons.INFO.extractCentered(graphics, x + iconSize / 2f, cy, iconSize, ColorUtils.withAlpha(Theme.get().tertiaryLabel(), alpha), 0f);
        // x moves past the icon plus a scaled gap. The title is drawn there, and the detail starts
        // after the title's measured width plus another gap.
        x += iconSize + ICON_GAP * this.uiScale;

        float top = Fonts.SFPRO_DISPLAY.topForBaseline(cy + size * CAP_HEIGHT_RATIO * 0.5f, size);
        Fonts.SFPRO_DISPLAY_MEDIUM.extract(graphics, this.title, x, top, size, ColorUtils.withAlpha(Theme.get().secondaryLabel(), alpha));
        x += Fonts.SFPRO_DISPLAY_MEDIUM.width(this.title, size) + ICON_GAP * this.uiScale;

        if (this.detail != null && !this.detail.isEmpty()) {
            // room is the space left up to method_46426() + method_25368(). If there is none, the
            // detail is skipped instead of being cut down to nothing.
            float room = this.method_46426() + this.method_25368() - x;
            if (room <= 0f) {
                return;
            }
            String line = Fonts.SFPRO_DISPLAY.truncate(this.detail, size, room);
            Fonts.SFPRO_DISPLAY.extract(graphics, line, x, top, size, ColorUtils.withAlpha(Theme.get().tertiaryLabel(), alpha));
        }
    }
}
