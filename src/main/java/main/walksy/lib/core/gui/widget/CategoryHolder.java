/*
 * Draws one line of text in a fixed colour with its capitals centred vertically in the widget and
 * indented by the same icon gap the rows below use. It fades with the widget's alpha and never
 * consumes a click.
 */
package main.walksy.lib.core.gui.widget;

import main.walksy.lib.core.platform.input.MouseButtonEvent;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.utils.ColorUtils;

import net.minecraft.class_3532;

/**
 * A sidebar section heading (or empty-list note): one line of text, vertically centred and inset like the
 * rows beneath it. Takes no input.
 */
public class CategoryHolder extends WLWidget {

    /**
     * Fraction of the text size taken up by capital letters, so the capitals rather than the whole
     * line box sit at the vertical centre.
     */
    private static final float CAP_HEIGHT_RATIO = 0.59043f;

    private final String text;
    private final float textSize;
    private final int color;

    public CategoryHolder(int x, int y, int width, int height, String text, float textSize, int color) {
        super(x, y, width, height);
        this.text = text;
        this.textSize = textSize;
        this.color = color;
    }

    @Override
    protected void extract(WLGraphics2D graphics, int mouseX, int mouseY, float partialTick) {
        float alpha = class_3532.method_15363(getAlpha(), 0f, 1f);
        if (alpha <= 0.001f) return;
        // For example, y 100, height 20 and size 12 give a baseline of 110 + 12 × 0.59043 × 0.5 ≈
        // 113.5.
        float baseline = method_46427() + method_25364() / 2f + textSize * CAP_HEIGHT_RATIO * 0.5f;
        Fonts.SFPRO_DISPLAY.extract(graphics, text, method_46426() + ModWidget.rowIconGap(method_25364()),
                Fonts.SFPRO_DISPLAY.topForBaseline(baseline, textSize), textSize, ColorUtils.withAlpha(color, alpha));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Returns false so the click stays unconsumed and can reach other handlers.
        return false;
    }
}
