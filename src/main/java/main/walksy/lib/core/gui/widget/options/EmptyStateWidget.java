package main.walksy.lib.core.gui.widget.options;

import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.widget.WLWidget;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.utils.ColorUtils;

/**
 * Centered placeholder: a big, clear title and a muted detail line. Every position is authored at
 * UI scale 1 and scaled by the current UI scale.
 */
public class EmptyStateWidget extends WLWidget {
    private static final float TITLE_SIZE = Type.HEADLINE.size();
	private static final float BODY_SIZE = Type.SUBHEADLINE.size();
	private static final float LINE_GAP = 6f;
	private static final float TOP_INSET = 28f;

    private final String title;
    private final String detail;
    private final float uiScale = WLScreen.uiScaleFactor();

    public EmptyStateWidget(String title, String detail, int x, int y, int w, int h) {
        super(x, y, w, h);
        this.title = title;
        this.detail = detail;
    }

    /** Total content height at the current UI scale, so a host can size a row to fit the text. */
    public static int preferredHeight() {
        float scale = WLScreen.uiScaleFactor();
        return Math.round((TOP_INSET + TITLE_SIZE + LINE_GAP + BODY_SIZE + TOP_INSET) * scale);
    }

    @Override
    protected void extract(WLGraphics2D g, int mouseX, int mouseY, float delta) {
        float a = Math.max(0f, Math.min(1f, getAlpha()));

        if (a <= 0.001f)
		    return;

		float titleSize = TITLE_SIZE * this.uiScale;
		float bodySize = BODY_SIZE * this.uiScale;

        float cx = method_46426() + method_25368() / 2f;
        float top = method_46427() + TOP_INSET * uiScale;

        float tw = Fonts.SFPRO_DISPLAY_BOLD.width(title, titleSize);
        Fonts.SFPRO_DISPLAY_BOLD.extract(g, title, cx - tw / 2f, top, titleSize, ColorUtils.withAlpha(Theme.get().label(), a));

        if (detail == null || detail.isEmpty())
		    return;

        float dtop = top + titleSize + LINE_GAP * uiScale;
        String clipped = Fonts.SFPRO_DISPLAY.truncate(detail, bodySize, method_25368());
        float dw = Fonts.SFPRO_DISPLAY.width(clipped, bodySize);
        Fonts.SFPRO_DISPLAY.extract(g, clipped, cx - dw / 2f, dtop, bodySize, ColorUtils.withAlpha(Theme.get().secondaryLabel(), a));
    }
}
