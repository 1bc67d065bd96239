/*
 * Draws a keybind option as a row with a rounded pill that shows the current key, "Unbound" or
 * "Press a key...", and rebinds the option to the next key pressed after a left click on the pill.
 * The static field capturing names the widget that is listening, if any. mouseClicked sets it, and
 * keyPressed, losing focus or cancelCapture clear it. Pill geometry is worked out on each frame in
 * extractControl and kept in fields that isOverPill reads, so hit testing uses the last drawn
 * frame. When the key is shared with other bindings, the label turns a muted destructive color and
 * up to two lines naming them are drawn in an extra band under the row.
 */
package main.walksy.lib.core.gui.widget.options.types;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.api.config.value.WLKeyMapping;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.widget.ResetButton;
import main.walksy.lib.core.gui.widget.options.OptionRowWidget;
import main.walksy.lib.core.gui.widget.options.RowContext;
import main.walksy.lib.core.platform.input.KeyEvent;
import main.walksy.lib.core.platform.input.MouseButtonEvent;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.render.texture.Icons;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.MathUtils;

import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

public class KeybindOptionWidget extends OptionRowWidget<WLKeyMapping> {
    private static final float HOVER_SPEED = 14f;
    private static final float PILL_HEIGHT_RATIO = 0.7f;
    private static final float PILL_H_PADDING = 8f;
    /**
     * Shared by all instances: each new widget takes the next value, so every pill style gets its
     * own fade key.
     */
    private static final AtomicLong FADE_KEYS = new AtomicLong(4929425L);
    private static final float GLYPH_RATIO = 0.62f;
    private static final float GLYPH_GAP = 4f;
    private static final int MAX_CONFLICT_LINES = 2;
    private static final float CONFLICT_DESATURATE = 0.35f;
    /**
     * Static, so at most one widget across all rows is referenced as capturing at a time; null
     * when none is.
     */
    private static KeybindOptionWidget capturing;
    private final GlassStyle pillStyle = ResetButton.knobStyle(12).fadeKey(FADE_KEYS.incrementAndGet());
    private float hoverAnim;
    private boolean listening;
    /**
     * Written by extractControl and read by isOverPill; all four are zero until the first render,
     * so no click can hit the pill before then.
     */
    private float pillX0;
    private float pillY0;
    private float pillW;
    private float pillH;

    public KeybindOptionWidget(Option<WLKeyMapping> option, RowContext ctx, int x, int y, int width, int height) {
        super(option, ctx, x, y, width, height);
    }

    public static KeybindOptionWidget capturing() {
        return capturing;
    }

    /**
     * Clears capture from outside without changing focus; it does nothing when no widget is
     * capturing.
     */
    public static void cancelCapture() {
        if (capturing != null) {
            capturing.listening = false;
            capturing = null;
        }
    }

    /**
     * Pulls each channel 35% of the way toward its luma and keeps alpha. Pure red (255,0,0) gives
     * luma 54.2, so r = 255 + (54.2 - 255) * 0.35 ≈ 185, and g and b both ≈ 19.
     */
    private static int conflictColor() {
        int argb = Theme.get().destructive();
        int a = argb >>> 24 & 0xFF;
        int r = argb >> 16 & 0xFF;
        int g = argb >> 8 & 0xFF;
        int b = argb & 0xFF;

        float luma = 0.2126f * r + 0.7152f * g + 0.0722f * b;
        return a << 24
                | Math.round(r + (luma - r) * CONFLICT_DESATURATE) << 16
                | Math.round(g + (luma - g) * CONFLICT_DESATURATE) << 8
                | Math.round(b + (luma - b) * CONFLICT_DESATURATE);
    }

    private List<String> conflicts() {
        return WalksyLib.getInstance().getKeyBinds().conflictsFor(option.getValue());
    }

    /**
     * Empty when there are no conflicts or the font is not loaded. Past two lines the wrapped text
     * is cut off with no marker.
     */
    private List<String> conflictLines() {
        List<String> names = conflicts();
        if (names.isEmpty() || Fonts.SFPRO_DISPLAY == null) {
            return List.of();
        }

        List<String> lines = wrapAt("Also bound to " + String.join(", ", names), conflictWidth(), DESCRIPTION_SIZE * uiScale);
        return lines.size() <= MAX_CONFLICT_LINES ? lines : lines.subList(0, MAX_CONFLICT_LINES);
    }

    /**
     * Floored at 1 so the wrap width stays positive when the row is narrower than the two
     * paddings.
     */
    private float conflictWidth() {
        return Math.max(1f, this.method_25368() - (PILL_H_PADDING * uiScale * 2f));
    }

    @Override
    protected float extraBandHeight() {
        // Band is 1 scaled unit of top gap, plus 1.28 times the text size per line, plus 4 units
        // of bottom gap; with no lines it collapses to 0. With two lines at scale 1 it is 5 + 2.56
        // * DESCRIPTION_SIZE.
        int lines = conflictLines().size();
        return lines == 0 ? 0f
                : 1f * uiScale + lines * DESCRIPTION_SIZE * uiScale * 1.28f
                        + 4f * uiScale;
    }

    private void extractConflicts(WLGraphics2D graphics) {
        List<String> lines = conflictLines();
        if (lines.isEmpty()) {
            return;
        }

        float size = DESCRIPTION_SIZE * uiScale;
        // Uses the same 1.28 spacing as extraBandHeight so the drawn lines fill the reserved band
        // exactly.
        float lineHeight = size * 1.28f;
        int color = ColorUtils.withAlpha(conflictColor(), bandAlpha());
        float x = this.method_46426() + (PILL_H_PADDING * uiScale);
        float y = extraBandTop() + (1f * uiScale);
        for (String line : lines) {
            Fonts.SFPRO_DISPLAY.extract(graphics, line, x, Fonts.SFPRO_DISPLAY.topForBaseline(y + size * 0.8f, size), size, color);
            y += lineHeight;
        }
    }

    private String label() {
        if (listening) {
            return "Press a key...";
        }
        WLKeyMapping keymapping = option.getValue();
        return keymapping.isUnbound() ? "Unbound" : keymapping.displayKeyMessage().getString();
    }

    @Override
    protected void extractControl(WLGraphics2D graphics, int mouseX, int mouseY, float dt, float alpha, boolean available) {
        // isOverPill runs before this frame's pill geometry is updated, so hover is tested against
        // the previous frame's pill.
        boolean hovered = available && isOverPill(mouseX, mouseY) && !coveredByOverlay(mouseX, mouseY);
        WLRenderSystem.cursors().requestControl(hovered, available);
        // The pill stays fully highlighted for the whole time it is listening, even after the
        // mouse leaves.
        hoverAnim = MathUtils.approach(hoverAnim, (hovered || listening) ? 1f : 0f, HOVER_SPEED, dt);

        float textSize = LABEL_SIZE * uiScale * 0.9f;
        String text = label();
        float textWidth = Fonts.SFPRO_DISPLAY.width(text, textSize);

        // The pill is 70% of the label height and is centered vertically within it.
        this.pillH = rowLabelHeight() * PILL_HEIGHT_RATIO;
        this.pillY0 = this.method_46427() + (rowLabelHeight() - this.pillH) / 2f;
        float glyphSize = this.pillH * GLYPH_RATIO;
        float glyphGap = GLYPH_GAP * uiScale;
        float contentWidth = glyphSize + glyphGap + textWidth;
        // Width fits the glyph, gap, text and both paddings, but never exceeds controlAreaWidth().
        this.pillW = Math.min(controlAreaWidth(), contentWidth + PILL_H_PADDING * uiScale * 2f);
        // Right-aligns the pill 8 scaled units in from method_46426() + method_25368().
        this.pillX0 = this.method_46426() + this.method_25368() - (8f * uiScale) - this.pillW;

        GlassStyle base = (available ? pillStyle : GlassStyle.inactive(pillStyle)).scaled(uiScale);
        graphics.glass().dimensions(this.pillX0, this.pillY0, this.pillW, this.pillH)
                .cornerRadius(this.pillH / 2f)
                .style(alpha < 1f ? base.copy().opacity(base.getOpacity() * alpha) : base)
                .hover(available ? hoverAnim : 0f)
                .extract();

        // The conflict color is suppressed while listening, so the prompt keeps its normal color.
        boolean conflicted = !listening && !conflicts().isEmpty();
        int textColor = conflicted ? conflictColor() : (available ? LABEL_COLOR() : LABEL_COLOR_DISABLED());
        int glyphColor = available ? Theme.get().secondaryLabel() : LABEL_COLOR_DISABLED();
        float contentX = this.pillX0 + (this.pillW - contentWidth) / 2f;
        // Cap height of the font relative to its size
        float capHeight = textSize * 0.59043f;
        // Places the baseline half a cap height below the pill's middle, which centers the
        // capitals vertically.
        float baseline = this.pillY0 + this.pillH / 2f + capHeight * 0.5f;

        ResetButton.lift(false, () -> {
            Icons.KEYBOARD.extract(graphics, contentX, this.pillY0 + (this.pillH - glyphSize) / 2f, glyphSize, ColorUtils.withAlpha(glyphColor, alpha));
            Fonts.SFPRO_DISPLAY.extract(graphics, text, contentX + glyphSize + glyphGap, Fonts.SFPRO_DISPLAY.topForBaseline(baseline, textSize), textSize, ColorUtils.withAlpha(textColor, alpha));
        });

        // Conflict lines are drawn after the pill in the same pass, in the band reserved by
        // extraBandHeight.
        extractConflicts(graphics);
    }

    private boolean isOverPill(double mouseX, double mouseY) {
        return mouseX >= this.pillX0 && mouseX <= this.pillX0 + this.pillW && mouseY >= this.pillY0 && mouseY <= this.pillY0 + this.pillH;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only a left click (button 0) that lands on the pill of an interactive, uncovered row
        // starts capture.
        if (event.button() == 0 && isInteractive() && !coveredByOverlay(event.x(), event.y()) && isOverPill(event.x(), event.y())) {
            listening = true;
            capturing = this;
            // Takes focus so that a later loss of focus ends the capture through the override
            // below.
            this.method_25365(true);
            return true;
        }
        return false;
    }

    @Override
    public void method_25365(boolean focused) {
        // Losing focus for any reason ends listening, so focus moving elsewhere cancels a pending
        // rebind.
        super.method_25365(focused);
        if (!focused) {
            stopListening();
        }
    }

    private void stopListening() {
        listening = false;
        if (capturing == this) {
            capturing = null;
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Outside capture, keys get the base row handling.
        if (!listening) {
            return super.keyPressed(event);
        }
        // Escape (256) unbinds the key
        option.getValue().rebind(event.key() == GLFW.GLFW_KEY_ESCAPE
                ? class_3675.field_16237
                : class_3675.method_15985(event.key(), event.scancode()));
        // Any key ends capture, including Escape, and the event is consumed.
        stopListening();
        return true;
    }
}
