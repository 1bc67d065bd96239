/*
 * Draws an option row holding a rotatable preview: a header strip, then a rounded canvas whose
 * contents the Preview value renders each frame through a PreviewCanvas that carries time, yaw and
 * pitch. Each frame, extractControl advances time and spins yaw unless a drag is active, then
 * renders and flushes the canvas and lays out toggle buttons from the toggles the canvas reported.
 * Mouse events reach the visible toggle buttons first. A left click on the canvas starts a drag,
 * which mouseDragged turns into yaw and pitch changes; the drag ends on release, or when a frame
 * sees the left button up.
 */
package main.walksy.lib.core.gui.widget.options.types;

import java.util.ArrayList;
import java.util.List;

import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.api.config.value.Preview;
import main.walksy.lib.api.render.PreviewCanvas;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.widget.ResetButton;
import main.walksy.lib.core.gui.widget.ScrollPanel;
import main.walksy.lib.core.gui.widget.options.OptionRowWidget;
import main.walksy.lib.core.gui.widget.options.RowContext;
import main.walksy.lib.core.platform.input.MouseButtonEvent;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.utils.ColorUtils;

import net.minecraft.class_3532;

/**
 * Renders a Preview: the title header plus a drag-to-spin canvas. The canvas spins on
 * its own while idle; dragging it adjusts yaw and pitch.
 */
public class PreviewOptionWidget extends OptionRowWidget<Preview> implements ScrollPanel.ExtendedPaint {

    /**
     * Unscaled canvas height; at uiScale 1 the row height set in the constructor is 22 + 150 + 6 =
     * 178.
     */
    private static final float CANVAS_HEIGHT = 150f;
    private static final float BOTTOM_PADDING = 6f;
    private static final float CORNER_RADIUS = 10f;
    private static final float BACKGROUND_ALPHA = 0.05f;

    private static final float START_YAW = 0.6f;
    private static final float START_PITCH = 0.35f;
    private static final float SPIN_SPEED = 0.5f;
    /**
     * Rotation per pixel of drag, so a 100-pixel horizontal drag adds 1.2 to yaw.
     */
    private static final float DRAG_SENSITIVITY = 0.012f;
    /**
     * Pitch is limited to plus or minus this in mouseDragged; the idle spin changes only yaw, so
     * pitch never leaves this range.
     */
    private static final float MAX_PITCH = 1.4f;

    // One concrete button per slot; the preview supplies the live rects/icons each
    // frame and we just paint those we're asked for.
    private final List<ResetButton> buttons = new ArrayList<>();
    /**
     * Holds the toggles from the last render that did not throw; if a render throws, this keeps
     * the earlier list and the buttons keep their old layout.
     */
    private List<PreviewCanvas.Toggle> toggles = List.of();

    private float yaw = START_YAW;
    private float pitch = START_PITCH;
    private float time;
    private float headerAlpha = 1f;
    private boolean dragging;

    public PreviewOptionWidget(Option<Preview> option, RowContext ctx, int x, int y, int width, int rowHeight) {
        super(option, ctx, x, y, width, rowHeight);
        // Height covers the header, the canvas and the bottom padding, all scaled, rounded to
        // whole pixels.
        method_53533(Math.round(headerHeight() + canvasHeight() + BOTTOM_PADDING * uiScale));
    }

    private float headerHeight() {
        return 22f * uiScale;
    }

    private float canvasHeight() {
        return CANVAS_HEIGHT * uiScale;
    }

    private float canvasX() {
        return method_46426() + 8f * uiScale;
    }

    private float canvasY() {
        return method_46427() + headerHeight();
    }

    private float canvasWidth() {
        // The canvas is inset 8 scaled pixels on each side, so it sits centred in the row.
        return method_25368() - 8f * uiScale * 2f;
    }

    /**
     * Bounds are half-open: a point on the right or bottom edge is not over the canvas.
     */
    private boolean isOverCanvas(double mouseX, double mouseY) {
        return mouseX >= canvasX() && mouseX < canvasX() + canvasWidth()
                && mouseY >= canvasY() && mouseY < canvasY() + canvasHeight();
    }

    // Paint down to the full height of the preview row.
    @Override
    public float paintBottom() {
        return method_46427() + method_25364();
    }

    // Stored and applied to the title label's alpha.
    @Override
    public void setHeaderAlpha(float alpha) {
        headerAlpha = class_3532.method_15363(alpha, 0f, 1f);
    }

    // Intentionally no per-row dissolve band.
    @Override
    public void setDissolveBand(float top, float height) {
    }

    @Override
    protected float labelAlpha(float alpha) {
        // The row fade and the header alpha multiply, so 0.5 and 0.5 give a label alpha of 0.25.
        return alpha * headerAlpha;
    }

    @Override
    protected void extractControl(WLGraphics2D graphics, int mouseX, int mouseY, float dt, float alpha, boolean available) {
        // Time keeps advancing during a drag, so time-driven preview content still moves while yaw
        // is held.
        time += dt;

        // Polling the left button ends a drag whose release never reached mouseReleased.
        if (dragging && !WalksyLib.getInstance().getMouseHandler().isLeftDown()) {
            dragging = false;
        }
        if (!dragging) {
            // With dt values summing to 2, idle spin adds 1.0 to yaw.
            yaw += SPIN_SPEED * dt;
        }

        float x = canvasX();
        float y = canvasY();
        float w = canvasWidth();
        float h = canvasHeight();

        // The theme label colour is given BACKGROUND_ALPHA, then passed through withAlpha again
        // with the row alpha.
        int background = ColorUtils.withAlpha(ColorUtils.withAlpha(Theme.get().label(), BACKGROUND_ALPHA), alpha);
        graphics.fillRoundedGradient(x, y, x + w, y + h, background, background, background, background, CORNER_RADIUS * uiScale);

        // Render the preview and flush the canvas; a failing preview is logged instead of breaking the screen.
        PreviewCanvas canvas = new PreviewCanvas(graphics, x, y, w, h, alpha, uiScale, time, yaw, pitch);
        // Toggles are replaced only after render and flush both succeed; a RuntimeException is
        // logged and the frame goes on to paint buttons.
        try {
            option.getValue().render(canvas);
            canvas.flush();
            toggles = canvas.toggles();
        } catch (RuntimeException broken) {
            WalksyLib.getLogger().err("Preview '" + option.getName() + "' failed to draw: " + broken);
        }

        // Buttons are painted after the canvas so they appear on top of it.
        extractButtons(graphics, mouseX, mouseY, alpha);
    }

    /** Grow the button pool to match what the preview described this frame and paint each. */
    private void extractButtons(WLGraphics2D graphics, int mouseX, int mouseY, float alpha) {
        // The pool only grows; each button's size is read once, from its toggle at the moment the
        // button is created.
        while (buttons.size() < toggles.size()) {
            int index = buttons.size();
            int size = Math.round(toggles.get(index).size());
            // The callback reads the current toggles at click time, so it stays correct after layout changes.
            buttons.add(new ResetButton(0, 0, size, size, "", () -> runToggle(index), 12));
        }
        for (int i = 0; i < toggles.size(); i++) {
            PreviewCanvas.Toggle toggle = toggles.get(i);
            ResetButton button = buttons.get(i);
            button.method_46421(Math.round(toggle.x()));
            button.method_46419(Math.round(toggle.y()));
            button.icon(toggle.itemId(), !toggle.on());
            button.method_25350(alpha);
            graphics.widget(button, mouseX, mouseY, 0f);
        }
    }

    private void runToggle(int index) {
        // The index is checked because the pool can hold more buttons than the current toggle
        // list.
        if (index < toggles.size()) toggles.get(index).action().run();
    }

    private List<ResetButton> visibleButtons() {
        // With 4 pooled buttons and 2 toggles, only the first 2 receive input.
        return buttons.subList(0, Math.min(buttons.size(), toggles.size()));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (ResetButton button : visibleButtons()) {
            if (button.mouseClicked(event, doubleClick)) return true;
        }
        // Only button 0 over the canvas starts a drag, and only after no toggle button took the
        // click.
        if (event.button() == 0 && isOverCanvas(event.x(), event.y())) {
            dragging = true;
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // Forward to the toggle buttons first; otherwise a canvas drag rotates the preview.
        for (ResetButton button : visibleButtons()) {
            if (button.mouseDragged(event, dragX, dragY)) return true;
        }
        if (!dragging) {
            return false;
        }
        yaw += (float) dragX * DRAG_SENSITIVITY;
        // Pitch 1.3 with dragY 20 becomes 1.3 + 0.24 = 1.54, clamped to 1.4.
        pitch = class_3532.method_15363(pitch + (float) dragY * DRAG_SENSITIVITY, -MAX_PITCH, MAX_PITCH);
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        for (ResetButton button : visibleButtons()) {
            if (button.mouseReleased(event)) return true;
        }
        // The release is reported as handled only if it ended an active drag.
        boolean was = dragging;
        dragging = false;
        return was;
    }
}
