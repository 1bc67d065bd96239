/*
 * Shows an SNBT text editor for one item inside a popover, with a title row, a status line and
 * Revert/Apply buttons, and writes valid edits back to the item. The item is re-read from the spec
 * supplier on every frame and every Apply. The edit never reaches the real item until the same
 * text has parsed cleanly on a copy. Layout is recomputed each frame from the panel rectangle and
 * uiScale: the title sits at the top and the buttons at the bottom, and the editor takes whatever
 * height is left between them. Mouse, key and character input is routed to the buttons first and
 * then to the editor.
 */
package main.walksy.lib.core.gui.widget.options.popover;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import main.walksy.lib.api.config.value.ItemSpec;
import main.walksy.lib.core.gui.animation.Materialize;
import main.walksy.lib.core.gui.modal.PopoverHost;
import main.walksy.lib.core.gui.style.PopoverStyle;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.widget.MultilineTextEditor;
import main.walksy.lib.core.gui.widget.WLButton;
import main.walksy.lib.core.gui.widget.options.OptionRowWidget;
import main.walksy.lib.core.platform.input.CharacterEvent;
import main.walksy.lib.core.platform.input.KeyEvent;
import main.walksy.lib.core.platform.input.MouseButtonEvent;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.utils.ColorUtils;

import org.joml.Matrix3x2fStack;

/**
 * Body for the NBT popover: a multiline SNBT editor plus Apply/Revert buttons. It opens
 * with the item's own SNBT; "Apply" validates the text on a copy and then writes it
 * through the edit consumer via `applySnbt`.
 */
public final class NbtEditorPopover implements PopoverHost.PopoverContent {

    /**
     * Base sizes in unscaled units; each is multiplied by uiScale before use, so at uiScale 2 the
     * preferred width is 600.
     */
    public static final float WIDTH = 300.0f;
    public static final float HEIGHT = 260.0f;
    public static final float MIN_WIDTH = 170.0f;
    private static final float PAD = 14.0f;
    private static final float BUTTON_H = 16.0f;
    private static final float BUTTON_GAP = 6.0f;
    private static final float STATUS_H = 22.0f;
    private static final float TITLE_GAP = 8.0f;
    private static final float TEXT_SIZE = 7.5f;

    /**
     * Number of staggered reveal sections: the title row, the editor, and the status plus buttons.
     */
    private static final int SECTIONS = 3;

    private final Supplier<ItemSpec> spec;
    private final Consumer<Consumer<ItemSpec>> edit;
    private final Runnable requestClose;
    private final Supplier<GlassStyle> originStyle;
    private final float uiScale;
    private final int panelLayer;

    private final MultilineTextEditor editor;
    private final WLButton applyButton;
    private final WLButton resetButton;
    /**
     * Null means no message and the hint text is shown; statusIsError picks the colour when a
     * message is set.
     */
    private String status;
    private boolean statusIsError;
    /**
     * SNBT captured at construction, or "" when there was no item. Revert restores it, and the
     * Revert button is enabled only while the text differs from it.
     */
    private final String original;

    private BiConsumer<WLGraphics2D, Float> triggerHandoff;
    /**
     * Integer.MAX_VALUE means no cap until limitWidth is called.
     */
    private int widthLimit = Integer.MAX_VALUE;

    public NbtEditorPopover(Supplier<ItemSpec> spec, Consumer<Consumer<ItemSpec>> edit,
                            Runnable requestClose, Supplier<GlassStyle> originStyle,
                            float uiScale, int panelLayer, long fadeKeyBase) {
        this.spec = spec;
        this.edit = edit;
        this.requestClose = requestClose;
        this.originStyle = originStyle;
        this.uiScale = uiScale;
        this.panelLayer = panelLayer;

        // With no item the editor opens empty and an error status is shown at once. Apply will
        // still report the empty slot if the item is still missing.
        String snbt = spec.get() == null ? null : spec.get().toSnbt();
        this.original = snbt == null ? "" : snbt;
        this.editor = new MultilineTextEditor(original);
        this.editor.setFocused(true);
        if (snbt == null) {
            this.status = "NBT editing is unavailable right now";
            this.statusIsError = true;
        }

        // The buttons start at a 1x1 placeholder size because layout() sets their real bounds
        // every frame before drawing.
        this.applyButton = new WLButton(0, 0, 1, 1, "Apply", b -> apply());
        this.resetButton = new WLButton(0, 0, 1, 1, "Revert", b -> {
            editor.setText(original);
            status = null;
            statusIsError = false;
        });
        // The buttons draw two layers above the panel, and each gets its own fade key: Apply uses
        // fadeKeyBase and Revert uses fadeKeyBase + 1.
        int i = 0;
        for (WLButton b : new WLButton[]{applyButton, resetButton}) {
            b.style().layer(panelLayer + 2).fadeKey(fadeKeyBase + i++).refractionThickness(4.0f);
        }
    }

    public NbtEditorPopover withTriggerHandoff(BiConsumer<WLGraphics2D, Float> drawer) {
        this.triggerHandoff = drawer;
        return this;
    }

    /**
     * Caps the popover's width (screen px). Never below MIN_WIDTH.
     */
    public NbtEditorPopover limitWidth(int maxWidth) {
        // The cap cannot go below the scaled minimum. At uiScale 2, limitWidth(200) stores 340,
        // and preferredWidth then returns min(600, 340) = 340.
        this.widthLimit = Math.max(Math.round(MIN_WIDTH * s()), maxWidth);
        return this;
    }

    @Override public boolean hasTriggerHandoff() { return triggerHandoff != null; }

    @Override public void extractTriggerHandoff(WLGraphics2D graphics, float handoff) {
        // With no drawer set this does nothing.
        if (triggerHandoff != null) triggerHandoff.accept(graphics, handoff);
    }

    /** Validates the edited SNBT; on success applies it through the consumer and closes. */
    private void apply() {
        // The item is fetched again instead of being cached, because the slot may have changed
        // since the popover opened.
        ItemSpec live = spec.get();
        if (live == null) {
            status = "The slot is empty";
            statusIsError = true;
            return;
        }
        // Validate against a scratch copy first so a bad edit never touches the real item.
        ItemSpec probe = live.copy();
        String error = probe.applySnbt(editor.getText());
        if (error != null) {
            status = error;
            statusIsError = true;
            return;
        }
        // The lambda's spec parameter is the item handed over by the edit consumer, not the
        // supplier field. The editor text is read again here, so the text that was validated is
        // the text that gets applied.
        edit.accept(spec -> spec.applySnbt(editor.getText()));
        status = null;
        // requestClose is optional, so with no close hook the popover stays open and only the
        // status is cleared.
        if (requestClose != null) requestClose.run();
    }

    private float s() { return uiScale; }

    @Override public int preferredWidth() {
        // Scaled width, clipped to the cap set by limitWidth.
        return Math.min(Math.round(WIDTH * s()), widthLimit);
    }
    @Override public int preferredHeight() { return Math.round(HEIGHT * s()); }

    private PopoverStyle style;

    public NbtEditorPopover style(PopoverStyle style) { this.style = style; return this; }

    @Override public PopoverStyle style() {
        // Falls back to the shared default style when no style has been set.
        return style == null ? PopoverStyle.getDefault() : style;
    }
    @Override public GlassStyle originStyle() {
        return originStyle == null ? null : originStyle.get();
    }
    @Override public boolean bridged() { return false; }
    @Override public float lensScale() { return 0.6f; }

    /**
     * Places the title baseline one padding plus the scaled cap height below the panel top, then
     * converts that baseline to the top-left y that the font draws from.
     */
    private float titleTop(int panelY) {
        float size = OptionRowWidget.LABEL_SIZE * s();
        float cap = size * 0.59043f;
        return Fonts.SFPRO_DISPLAY.topForBaseline(panelY + PAD * s() + cap, size);
    }

    private float editorTop(int panelY) {
        // The editor starts one title height plus the title gap below the title top.
        return titleTop(panelY) + OptionRowWidget.LABEL_SIZE * s() + TITLE_GAP * s();
    }

    private float editorBottom(int panelY, int panelH) {
        // Reserves, from the bottom up, the padding, the button row, the button gap and the status
        // band. With panelY 0, panelH 260 and s 1, this gives 260-14-16-6-22 = 202.
        return panelY + panelH - PAD * s() - BUTTON_H * s() - BUTTON_GAP * s() - STATUS_H * s();
    }

    private float statusTop(int panelY, int panelH) {
        // The status text starts 4 units below the editor; with the numbers above that is y 206,
        // with the buttons at 230.
        return editorBottom(panelY, panelH) + 4 * s();
    }

    private float buttonsTop(int panelY, int panelH) {
        return panelY + panelH - PAD * s() - BUTTON_H * s();
    }

    @Override
    public void extract(WLGraphics2D graphics, int panelX, int panelY, int panelW, int panelH,
                        int mouseX, int mouseY, float delta, float reveal) {
        float s = s();
        Matrix3x2fStack pose = graphics.pose();
        // cx is the horizontal centre used by each Materialize section. x0 and x1 are the padded
        // content edges that all three sections share.
        float cx = panelX + panelW / 2.0f;
        float x0 = panelX + PAD * s;
        float x1 = panelX + panelW - PAD * s;

        float titleSize = OptionRowWidget.LABEL_SIZE * s;
        float titleTop = titleTop(panelY);
        // Each section gets its slice of the reveal progress from stagger. Each enter returns that
        // section's alpha and is paired with a Materialize.exit before the next section starts.
        float a = Materialize.enter(pose, Materialize.stagger(reveal, 0, SECTIONS), cx,
                titleTop + titleSize / 2.0f, s);
        Fonts.SFPRO_DISPLAY_BOLD.extract(graphics, "NBT", x0, titleTop, titleSize,
                ColorUtils.withAlpha(OptionRowWidget.LABEL_COLOR(), a));
        ItemSpec live = spec.get();
        if (live != null) {
            float subSize = Type.FOOTNOTE.size() * s;
            float titleW = Fonts.SFPRO_DISPLAY_BOLD.width("NBT", titleSize);
            // The item name is right-aligned beside the title and truncated to the width left
            // after the title and an 8-unit gap. The value is clamped at 0 so a very narrow panel
            // never asks for a negative width.
            String subtitle = Fonts.SFPRO_DISPLAY.truncate(live.itemDisplayName(), subSize,
                    Math.max(0, x1 - x0 - titleW - 8 * s));
            float subW = Fonts.SFPRO_DISPLAY.width(subtitle, subSize);
            Fonts.SFPRO_DISPLAY.extract(graphics, subtitle, x1 - subW,
                    Fonts.SFPRO_DISPLAY.topForBaseline(titleTop + titleSize * 0.8f, subSize),
                    subSize, ColorUtils.withAlpha(style().tertiaryLabel(), a));
        }
        Materialize.exit(pose);

        float eTop = editorTop(panelY);
        float eBot = editorBottom(panelY, panelH);
        a = Materialize.enter(pose, Materialize.stagger(reveal, 1, SECTIONS), cx,
                (eTop + eBot) / 2f, s);
        // The height is held at 10 or more so a short panel never gives the editor a zero or
        // negative box. The editor receives delta divided by 20, while the buttons get the raw
        // delta.
        editor.extract(graphics, x0, eTop, x1 - x0, Math.max(10, eBot - eTop),
                mouseX, mouseY, delta / 20f, a, TEXT_SIZE * s, s);
        Materialize.exit(pose);

        // Status and buttons share one section, centred on the button row.
        a = Materialize.enter(pose, Materialize.stagger(reveal, 2, SECTIONS), cx,
                buttonsTop(panelY, panelH) + BUTTON_H * s / 2f, s);
        extractStatus(graphics, x0, x1, statusTop(panelY, panelH), a);
        extractButtons(graphics, x0, x1, buttonsTop(panelY, panelH), mouseX, mouseY, delta, a);
        Materialize.exit(pose);
    }

    private void extractStatus(WLGraphics2D graphics, float x0, float x1, float y, float alpha) {
        float s = s();
        float size = Type.FOOTNOTE.size() * s;
        // Hint colour when there is no message, destructive for errors and accent for any
        // non-error message.
        String text = status != null ? status : "Edit and press Apply.";
        int color = status == null ? style().tertiaryLabel()
                : statusIsError ? style().destructive() : style().accent();
        float lineH = size * 1.25f;
        int lines = 0;
        // Wraps to the content width and draws at most two lines, each lineH (1.25 × text size)
        // apart; any further lines are dropped.
        for (String line : Fonts.SFPRO_DISPLAY.wrap(text, size, x1 - x0)) {
            if (lines >= 2) break;
            Fonts.SFPRO_DISPLAY.extract(graphics, line, x0,
                    Fonts.SFPRO_DISPLAY.topForBaseline(y + size + lines * lineH, size),
                    size, ColorUtils.withAlpha(color, alpha));
            lines++;
        }
    }

    private void extractButtons(WLGraphics2D graphics, float x0, float x1, float y,
                                int mouseX, int mouseY, float delta, float alpha) {
        float s = s();
        float h = BUTTON_H * s;
        float gap = BUTTON_GAP * s;
        // Two equal buttons with one gap between them. With x1 - x0 = 272 and gap 6, each is 133
        // wide and Apply starts at x0 + 139.
        float half = (x1 - x0 - gap) / 2f;

        layout(resetButton, x0, y, half, h, alpha);
        layout(applyButton, x0 + half + gap, y, half, h, alpha);
        // Revert's field_22763 is true only while the text differs from the original. mouseClicked
        // checks the same flag before letting Revert take a click.
        resetButton.field_22763 = !editor.getText().equals(original);

        graphics.widget(resetButton, mouseX, mouseY, delta);
        graphics.widget(applyButton, mouseX, mouseY, delta);
    }

    private void layout(WLButton button, float x, float y, float w, float h, float alpha) {
        button.method_46421(Math.round(x));
        button.method_46419(Math.round(y));
        // Width and height are rounded and kept at 1 or more, so tiny scaled sizes never produce
        // empty bounds.
        button.method_25358(Math.max(1, Math.round(w)));
        button.method_53533(Math.max(1, Math.round(h)));
        button.method_25350(alpha);
        // The corner radius is 35% of the shorter side. The text size is 46% of the button height,
        // but never smaller than the scaled CAPTION2 size.
        button.setCornerRadius(Math.min(w, h) * 0.35f);
        button.setTextSize(Math.max(Type.CAPTION2.size() * s(), h * 0.46f));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick, int panelX, int panelY,
                                int panelW, int panelH) {
        // Only button 0 is handled; any other button is left for other handlers.
        if (event.button() != 0) return false;

        // The buttons are tested before the editor, and clicking one takes focus from the editor
        // before its action runs.
        if (applyButton.method_25405(event.x(), event.y())) {
            editor.setFocused(false);
            applyButton.onClick(event, doubleClick);
            return true;
        }
        if (resetButton.field_22763 && resetButton.method_25405(event.x(), event.y())) {
            editor.setFocused(false);
            resetButton.onClick(event, doubleClick);
            return true;
        }
        if (editor.isOver(event.x(), event.y())) {
            editor.mouseClicked(event, doubleClick);
            return true;
        }
        // A left click anywhere else in the panel only removes editor focus, and it is still
        // consumed.
        editor.setFocused(false);
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY,
                                int panelX, int panelY, int panelW, int panelH) {
        return editor.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Release is forwarded to both buttons and the editor. Returning false leaves the event
        // free for other handlers.
        applyButton.onRelease(event);
        resetButton.onRelease(event);
        editor.mouseReleased();
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY,
                                 int panelX, int panelY, int panelW, int panelH) {
        // Only vertical scroll is forwarded; horizontal scroll and the panel bounds are ignored.
        return editor.mouseScrolled(scrollY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) { return editor.keyPressed(event); }

    @Override
    public boolean charTyped(CharacterEvent event) { return editor.charTyped(event); }
}
