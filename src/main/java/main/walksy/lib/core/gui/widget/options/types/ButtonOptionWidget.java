/*
 * Turns an option row into a button: hovering the row fades in a rounded fill behind it, and a
 * click on the row runs the Runnable held as the option's value. hoverAnim carries the fade state
 * from frame to frame. The cursor request is made whether or not the row is available.
 */
package main.walksy.lib.core.gui.widget.options.types;

import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.widget.options.OptionRowWidget;
import main.walksy.lib.core.gui.widget.options.RowContext;
import main.walksy.lib.core.platform.input.MouseButtonEvent;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.MathUtils;

public class ButtonOptionWidget extends OptionRowWidget<Runnable> {

    private static final float HOVER_SPEED = 14f;
    private static final float CORNER_RATIO = 0.28f;
    private static final float CARD_RADIUS = 6f;

    private float hoverAnim;

    /**
     * Returning false keeps the description at full strength instead of dimmed.
     */
    @Override protected boolean dimsDescription() { return false; }

    public ButtonOptionWidget(Option<Runnable> option, RowContext ctx,
                              int x, int y, int width, int height) {
        super(option, ctx, x, y, width, height);
    }

    @Override
    protected void extractControl(WLGraphics2D graphics, int mouseX, int mouseY, float dt,
                                  float alpha, boolean available) {
        boolean overRow = isOverRow(mouseX, mouseY) && !coveredByOverlay(mouseX, mouseY);
        boolean hovered = available && overRow;
        WLRenderSystem.cursors().requestControl(overRow, available);
        // The row eases toward full highlight while hovered and available, and back to none
        // otherwise. Below 0.001 the fill would be invisible, so drawing is skipped.
        hoverAnim = MathUtils.approach(hoverAnim, hovered ? 1f : 0f, HOVER_SPEED, dt);
        if (hoverAnim <= 0.001f) return;

        float h = rowLabelHeight();
        int fill = ColorUtils.withAlpha(Theme.get().hoverFillArgb(), alpha * hoverAnim);
        // The corner radius is the smaller of 28% of the label height and the scaled card radius.
        // For h 20 at uiScale 1 that is min(5.6, 6) = 5.6.
        float r = Math.min(h * CORNER_RATIO, CARD_RADIUS * uiScale);
        graphics.fillRoundedGradient(method_46426(), method_46427(), method_46426() + method_25368(),
                method_46427() + h, fill, fill, fill, fill, r);
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // The option's Runnable runs only when the row is interactive and the click falls inside
        // the row.
        if (isInteractive() && isOverRow(event.x(), event.y())) option.getValue().run();
    }
}
