/*
 * Wraps a text-edit widget as a glass-styled option control: the owner pushes its row rectangle,
 * alpha and hover state into the inner field on every extract call, then forwards clicks, drags,
 * keys and characters to it. The inner field draws its glass background, then either the visible
 * text or a placeholder, then the caret and selection. Each text change is reported through the
 * change callback, and outside text is adopted through syncText only while the field is unfocused.
 */
package main.walksy.lib.core.gui.widget.options.control;

import java.util.function.Consumer;
import java.util.function.Supplier;

import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.widget.AbstractTextEditWidget;
import main.walksy.lib.core.gui.widget.options.OptionRowWidget;
import main.walksy.lib.core.platform.input.CharacterEvent;
import main.walksy.lib.core.platform.input.KeyEvent;
import main.walksy.lib.core.platform.input.MouseButtonEvent;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.utils.ColorUtils;

import net.minecraft.class_3532;

import org.lwjgl.glfw.GLFW;

public final class TextFieldControl {
    /** Fraction of the row height the field occupies. */
    public static final float ROW_HEIGHT_RATIO = 0.72F;
    private static final float TEXT_INSET = 5F;
    private static final float TEXT_SIZE_RATIO = 0.55F;
    private static final float FIELD_CAP_HEIGHT = 0.70F;
    /** Off-screen hover sentinel used when hover is disabled. */
    public static final int CURSOR_AWAY = -10_000;

    /**
     * Single inner widget that holds the text, caret and focus state; every public method here
     * delegates to it.
     */
    private final Field field = new Field();
    private final Consumer<String> onChange;
    private final Supplier<String> placeholder;
    private final GlassStyle style;
    private final float uiScale;

    public TextFieldControl(String initial, Consumer<String> onChange, String placeholder,
                            GlassStyle style, float uiScale) {
        // A fixed placeholder string is wrapped in a supplier; a null placeholder stays null, so
        // no hint is ever drawn.
        this(initial, onChange, placeholder == null ? null : () -> placeholder, style, uiScale);
    }

    public TextFieldControl(String initial, Consumer<String> onChange, Supplier<String> placeholder,
                            GlassStyle style, float uiScale) {
        this.onChange = onChange;
        this.placeholder = placeholder;
        this.style = style;
        this.uiScale = uiScale;
        this.field.setValue(initial == null ? "" : initial);
    }

    public String getText() {
        return field.getValue();
    }

    /** Adopts external text only when not actively editing, so the field never clobbers keystrokes. */
    public void syncText(String text) {
        String incoming = text == null ? "" : text;
        // Focus is read through the same call isFocused uses, so external text cannot overwrite an
        // edit in progress, and equal text is skipped so the value is not reset needlessly.
        if (!field.method_25370() && !field.getValue().equals(incoming)) {
            field.setValue(incoming);
        }
    }

    /** Inserts text at the caret. */
    public void insertAtCaret(String text) {
        if (text != null && !text.isEmpty()) field.insert(text);
    }

    /** Sets the glass sort layer on the underlying style (style is mutable). */
    public void setLayer(int layer) {
        style.layer(layer);
    }

    public void setMaxLength(int maxLength) {
        field.setMaxLength(maxLength);
    }

    public void extract(WLGraphics2D graphics, float x, float y, float w, float h,
                         int mouseX, int mouseY, float dt, float alpha, boolean available, boolean hoverEnabled) {
        field.method_46421(Math.round(x));
        field.method_46419(Math.round(y));
        // Width and height are floored at 1, so a collapsed row (for example w = 0.3, which rounds
        // to 0) still gets a positive size.
        field.method_25358(Math.max(1, Math.round(w)));
        field.method_53533(Math.max(1, Math.round(h)));
        // This availability flag later selects the inactive glass style and blocks the Enter and
        // Escape handling.
        field.field_22763 = available;
        field.method_25350(alpha);
        // With hover disabled, both coordinates become CURSOR_AWAY, so the pointer is reported far
        // outside any on-screen field.
        int hoverMouseX = hoverEnabled ? mouseX : CURSOR_AWAY;
        int hoverMouseY = hoverEnabled ? mouseY : CURSOR_AWAY;
        graphics.widget(field, hoverMouseX, hoverMouseY, dt);
    }

    public boolean isOver(double mouseX, double mouseY) {
        // The bounds are half-open: a field at x = 10 with width 50 accepts 10 <= mouseX < 60.
        return mouseX >= field.method_46426() && mouseX < field.method_46426() + field.method_25368()
                && mouseY >= field.method_46427() && mouseY < field.method_46427() + field.method_25364();
    }

    public boolean isFocused() { return field.method_25370(); }
    public void setFocused(boolean on) { field.method_25365(on); }

    public void clicked(MouseButtonEvent event, boolean doubleClick) {
        field.onClick(event, doubleClick);
    }

    public boolean dragged(MouseButtonEvent event, double dx, double dy) {
        return field.mouseDragged(event, dx, dy);
    }

    public boolean keyPressed(KeyEvent event) {
        return field.keyPressed(event);
    }

    public boolean charTyped(CharacterEvent event) {
        return field.charTyped(event);
    }

    private final class Field extends AbstractTextEditWidget {
        Field() { super(0, 0, 1, 1); }

        void insert(String text) { insertText(text); }

        @Override
        protected void onTextChanged() {
            if (onChange != null) onChange.accept(getValue());
        }

        @Override
        protected void extract(WLGraphics2D graphics, int mouseX, int mouseY, float delta) {
            float alpha = class_3532.method_15363(getAlpha(), 0F, 1F);
            // Nearly transparent frames skip all drawing, including the glass, text and caret.
            if (alpha <= 0.001F) return;
            float dt = WLRenderSystem.frameDeltaSeconds();
            GlassStyle base = this.field_22763 ? style : GlassStyle.inactive(style);
            extractFieldGlass(graphics, base, alpha, uiScale, dt);

            float inset = TEXT_INSET * uiScale;
            float textStartX = method_46426() + inset;
            // The inset is applied on both sides and the result is floored at 4. At uiScale 2, w =
            // 100 gives inset 10 and innerWidth 80; w = 6 gives 4.
            float innerWidth = Math.max(4F, method_25368() - inset * 2F);
            // Text size: the label size, capped at ~55% of the field height.
            float size = Math.min(OptionRowWidget.LABEL_SIZE * uiScale, method_25364() * TEXT_SIZE_RATIO);
            String visible = layoutText(textStartX, innerWidth, size);
            // This centres the cap height vertically. With h = 20 and size 11, the baseline is y +
            // 10 + 11 * 0.70 * 0.5 = y + 13.85.
            float baseline = method_46427() + method_25364() / 2F + size * FIELD_CAP_HEIGHT * 0.5F;
            float textTop = Fonts.SFPRO_DISPLAY.topForBaseline(baseline, size);

            if (!visible.isEmpty()) {
                Fonts.SFPRO_DISPLAY.extract(graphics, visible, textStartX, textTop, size,
                        ColorUtils.withAlpha(Theme.get().label(), alpha));
            } else if (placeholder != null && !method_25370()) {
                // Placeholder shows only while the field is empty and unfocused.
                String hint = placeholder.get();
                if (hint != null && !hint.isEmpty()) {
                    Fonts.SFPRO_DISPLAY.extract(graphics, hint, textStartX, textTop, size,
                            ColorUtils.withAlpha(Theme.get().tertiaryLabel(), alpha));
                }
            }
            // The caret and selection are drawn after the text or placeholder, so they sit on top
            // of it.
            extractCaretAndSelection(graphics, "", textStartX, size, alpha, uiScale);
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            // Shared editing keys are handled first; only keys they leave unhandled reach the
            // focus-exit check.
            if (handleCommonKeyPress(event)) return true;
            if (method_25370() && this.field_22763) {
                // Enter, keypad Enter and Escape drop focus and consume the key, but only while
                // the field is focused and available; any other key returns false to the caller.
                return switch (event.key()) {
                    case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER, GLFW.GLFW_KEY_ESCAPE -> {
                        method_25365(false);
                        yield true;
                    }
                    default -> false;
                };
            }
            return false;
        }
    }
}
