/*
 * Draws an "Edit HUD" glass pill at the right end of the row, and a left click on it switches to
 * HudEditScreen for the option's HUD space. The current screen is passed to HudEditScreen as well.
 * Pill geometry is recomputed on every extract and cached so that mouseClicked can hit-test
 * against the last drawn frame. Hover state fades through hoverAnim.
 */
package main.walksy.lib.core.gui.widget.options.types;

import java.util.concurrent.atomic.AtomicLong;

import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.widget.ResetButton;
import main.walksy.lib.core.gui.widget.options.OptionRowWidget;
import main.walksy.lib.core.gui.widget.options.RowContext;
import main.walksy.lib.core.hud.HudEditScreen;
import main.walksy.lib.core.platform.WLClient;
import main.walksy.lib.core.platform.input.MouseButtonEvent;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.MathUtils;

import net.minecraft.class_310;

/**
 * Row with an "Edit HUD" pill that opens {@link HudEditScreen} for the option's HUD space
 * over whichever screen is currently shown.
 */
public final class HudSpaceOptionWidget extends OptionRowWidget<Runnable> {

    /**
     * A shared counter, so each instance's pill style gets its own fade key.
     */
    private static final AtomicLong FADE_KEYS = new AtomicLong(0x008D_5ACEL);
    private static final String LABEL = "Edit HUD";
    private static final float PILL_H_PADDING = 8f;
    private static final float PILL_HEIGHT_RATIO = 0.80f;
    private static final float HOVER_SPEED = 14f;

    /**
     * Built once for each widget, carrying the fade key taken at construction.
     */
    private final GlassStyle pillStyle = ResetButton.knobStyle(10)
            .fadeKey(FADE_KEYS.incrementAndGet());

    // Pill geometry cached from the last extract for click hit-testing; pillW stays 0
    // until the first extract so a click can never hit before the pill is laid out.
    private float pillX0, pillY0, pillW, pillH;
    private float hoverAnim;

    public HudSpaceOptionWidget(Option<Runnable> option, RowContext ctx,
                                int x, int y, int width, int height) {
        super(option, ctx, x, y, width, height);
    }

    @Override
    protected void extractControl(WLGraphics2D graphics, int mouseX, int mouseY,
                                  float dt, float alpha, boolean available) {
        float textSize = Type.FOOTNOTE.size() * uiScale;
        // The pill height is 80% of the label height, and the width is the label text plus padding
        // on both sides. Both depend on uiScale and rowLabelHeight, so they are recomputed each
        // frame.
        pillH = rowLabelHeight() * PILL_HEIGHT_RATIO;
        pillW = Fonts.SFPRO_DISPLAY.width(LABEL, textSize) + PILL_H_PADDING * 2 * uiScale;
        // Right-aligned 8 scaled units in from the row edge, and centred vertically in the label
        // band. A label height of 20 gives pillH 16 and pillY0 = y + 2.
        pillX0 = method_46426() + method_25368() - 8.0f * uiScale - pillW;
        pillY0 = method_46427() + (rowLabelHeight() - pillH) / 2f;

        // The hover fade needs the row to be available. The cursor request tests only position and
        // overlay, and passes availability separately.
        boolean hovered = available && isOverPill(mouseX, mouseY) && !coveredByOverlay(mouseX, mouseY);
        WLRenderSystem.cursors().requestControl(isOverPill(mouseX, mouseY)
                && !coveredByOverlay(mouseX, mouseY), available);
        hoverAnim = MathUtils.approach(hoverAnim, hovered ? 1f : 0f, HOVER_SPEED, dt);
        graphics.glass()
                .dimensions(pillX0, pillY0, pillW, pillH)
                .cornerRadius(pillH / 2f)
                .style(pillStyle.scaled(uiScale).opacity(alpha))
                .hover(hoverAnim)
                .extract();

        float capHeight = textSize * 0.59043f;
        // The baseline sits half the cap height below the pill's centre, so capital letters look
        // vertically centred; the label is also centred horizontally.
        float baseline = pillY0 + pillH / 2f + capHeight * 0.5f;
        Fonts.SFPRO_DISPLAY.extract(graphics, LABEL,
                pillX0 + (pillW - Fonts.SFPRO_DISPLAY.width(LABEL, textSize)) / 2f,
                Fonts.SFPRO_DISPLAY.topForBaseline(baseline, textSize),
                textSize, ColorUtils.withAlpha(Theme.get().label(), alpha));
    }

    private boolean isOverPill(double mouseX, double mouseY) {
        // The ranges are half-open: a point on the right or bottom edge misses the pill.
        return pillW > 0 && mouseX >= pillX0 && mouseX < pillX0 + pillW
                && mouseY >= pillY0 && mouseY < pillY0 + pillH;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only a left click on the pill of an interactive row opens the editor; any other click
        // returns false.
        if (event.button() == 0 && isInteractive() && isOverPill(event.x(), event.y())) {
            class_310.method_1551();
            WLClient.setScreen(new HudEditScreen(WLClient.screen(), option.getHudSpace()));
            return true;
        }
        return false;
    }
}
