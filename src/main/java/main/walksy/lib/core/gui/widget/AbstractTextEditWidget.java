package main.walksy.lib.core.gui.widget;

import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.platform.WLInput;
import main.walksy.lib.core.platform.input.CharacterEvent;
import main.walksy.lib.core.platform.input.KeyEvent;
import main.walksy.lib.core.platform.input.MouseButtonEvent;
import main.walksy.lib.core.render.DevicePixels;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.MathUtils;

import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;

/**
 * A single-line editable text field: the text, caret, selection and clipboard model shared by the search bar
 * and the option text fields. Subclasses draw it with {@link #extractFieldGlass}, {@link #layoutText} and
 * {@link #extractCaretAndSelection}, and hear user edits through {@link #onTextChanged}.
 */
public abstract class AbstractTextEditWidget extends WLWidget {

    private static final float BLINK_PERIOD = 1.0f;
    private static final float HOVER_SPEED = 14f, FOCUS_SPEED = 12f;
    private static final float CARET_WIDTH = 1f;
    private static final float CAP_HEIGHT_RATIO = 0.70f;
    private static final float SELECTION_ALPHA = 0.35f;

    protected final StringBuilder text = new StringBuilder();
    protected int caret;
    /** First visible character. */
    protected int displayPos;
    /** End (exclusive) of the visible window, as of the last {@link #layoutText}. */
    protected int lastVisibleEnd;
    protected float caretTimer;

    private int selectionAnchor;
    private int maxLength = Integer.MAX_VALUE;
    private float hoverAnim, focusAnim;
    // Where the text was last laid out, for hit-testing clicks and drags.
    private float layoutX;
    private float layoutSize = 8f;

    protected AbstractTextEditWidget(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    /** Called after every edit the user makes; never by {@link #setValue}. */
    protected abstract void onTextChanged();

    public String getValue() {
        return this.text.toString();
    }

    /** Replaces the text without notifying; the caret moves to the end. */
    public void setValue(String value) {
        this.text.setLength(0);
        this.text.append(value, 0, Math.min(value.length(), this.maxLength));
        this.caret = this.text.length();
        this.selectionAnchor = this.caret;
        this.displayPos = Math.min(this.displayPos, this.caret);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (this.text.length() > this.maxLength) {
            this.text.setLength(this.maxLength);
            this.caret = Math.min(this.caret, this.maxLength);
            this.selectionAnchor = Math.min(this.selectionAnchor, this.maxLength);
        }
    }

    @Override
    public void method_25365(boolean focused) {
        if (focused != method_25370()) {
            WLInput.textFocusChanged(this, focused);
            this.caretTimer = 0f;
        }
        super.method_25365(focused);
    }

    // ---- editing ----

    /** Inserts {@code raw} at the caret, replacing the selection, up to the max length; subclasses filter here. */
    protected void insertText(String raw) {
        StringBuilder clean = new StringBuilder();
        raw.codePoints().filter(cp -> cp >= 32 && cp != 127).forEach(clean::appendCodePoint);
        int room = this.maxLength - (this.text.length() - (selEnd() - selStart()));
        String value = clean.substring(0, Math.min(room, clean.length()));
        if (value.isEmpty() && !hasSelection()) return;
        deleteSelection();
        this.text.insert(this.caret, value);
        moveCaret(this.caret + value.length(), false);
        onTextChanged();
    }

    protected boolean hasSelection() {
        return this.caret != this.selectionAnchor;
    }

    protected int selStart() {
        return Math.min(this.caret, this.selectionAnchor);
    }

    protected int selEnd() {
        return Math.max(this.caret, this.selectionAnchor);
    }

    private void deleteSelection() {
        int start = selStart();
        this.text.delete(start, selEnd());
        this.caret = start;
        this.selectionAnchor = start;
    }

    private void moveCaret(int to, boolean select) {
        this.caret = Math.max(0, Math.min(this.text.length(), to));
        if (!select) this.selectionAnchor = this.caret;
        this.caretTimer = 0f;
    }

    // Backspace or delete: the selection, else one character on that side.
    private void erase(int direction) {
        if (!hasSelection()) {
            int other = this.caret + direction;
            if (other < 0 || other > this.text.length()) return;
            this.selectionAnchor = other;
        }
        deleteSelection();
        this.caretTimer = 0f;
        onTextChanged();
    }

    // ---- input ----

    /** The editing keys of a focused field: clipboard, erase and caret moves. True when consumed. */
    protected boolean handleCommonKeyPress(KeyEvent event) {
        if (!method_25370() || !this.field_22763) return false;
        boolean shift = event.hasShiftDown();
        if (event.hasControlDown()) {
            switch (event.key()) {
                case GLFW.GLFW_KEY_A -> {
                    this.selectionAnchor = 0;
                    this.caret = this.text.length();
                    return true;
                }
                case GLFW.GLFW_KEY_C -> {
                    copy();
                    return true;
                }
                case GLFW.GLFW_KEY_V -> {
                    insertText(class_310.method_1551().field_1774.method_1460());
                    return true;
                }
                case GLFW.GLFW_KEY_X -> {
                    copy();
                    if (hasSelection()) erase(0);
                    return true;
                }
                default -> {
                }
            }
        }
        switch (event.key()) {
            case GLFW.GLFW_KEY_BACKSPACE -> erase(-1);
            case GLFW.GLFW_KEY_DELETE -> erase(1);
            case GLFW.GLFW_KEY_LEFT -> moveCaret(!shift && hasSelection() ? selStart() : this.caret - 1, shift);
            case GLFW.GLFW_KEY_RIGHT -> moveCaret(!shift && hasSelection() ? selEnd() : this.caret + 1, shift);
            case GLFW.GLFW_KEY_HOME -> moveCaret(0, shift);
            case GLFW.GLFW_KEY_END -> moveCaret(this.text.length(), shift);
            default -> {
                return false;
            }
        }
        return true;
    }

    private void copy() {
        if (hasSelection()) {
            class_310.method_1551().field_1774.method_1455(this.text.substring(selStart(), selEnd()));
        }
    }

    /** Types a printable character into a focused field. */
    protected boolean handleCharTyped(CharacterEvent event) {
        if (!method_25370() || !this.field_22763) return false;
        int cp = event.codepoint();
        if (cp < 32 || cp == 127) return false;
        insertText(new String(Character.toChars(cp)));
        return true;
    }

    /** Places the caret at the click; a double click selects everything. */
    protected void handleTextClick(double mouseX, boolean doubleClick) {
        moveCaret(doubleClick ? 0 : indexAt(mouseX), false);
        if (doubleClick) moveCaret(this.text.length(), true);
    }

    /** Extends the selection to the character under the drag. */
    protected void updateCaretFromDrag(double mouseX) {
        moveCaret(indexAt(mouseX), true);
    }

    // Nearest caret position to mouseX within the visible window.
    private int indexAt(double mouseX) {
        int from = Math.min(this.displayPos, this.text.length());
        String value = this.text.toString();
        int best = from;
        float bestDistance = Float.MAX_VALUE;
        for (int i = from; i <= value.length(); i++) {
            float distance = Math.abs(this.layoutX + textWidth(value.substring(from, i)) - (float) mouseX);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        handleTextClick(event.x(), doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (method_25370() && this.field_22763 && event.button() == 0) {
            updateCaretFromDrag(event.x());
            return true;
        }
        return false;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return handleCharTyped(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        return handleCommonKeyPress(event);
    }

    // ---- layout and drawing ----

    private float textWidth(String s) {
        return Fonts.SFPRO_DISPLAY.width(s, this.layoutSize);
    }

    /**
     * Scrolls the visible window so the caret stays in view and returns the visible text. Updates
     * {@link #displayPos} and {@link #lastVisibleEnd}.
     */
    protected String layoutText(float textStartX, float innerWidth, float size) {
        this.layoutX = textStartX;
        this.layoutSize = size;
        String value = this.text.toString();
        int length = value.length();
        this.displayPos = Math.min(this.displayPos, this.caret);
        while (this.displayPos < this.caret && textWidth(value.substring(this.displayPos, this.caret)) > innerWidth) {
            this.displayPos++;
        }
        // Pull the window back when the text shrank, so no empty room is left at the end.
        while (this.displayPos > 0 && textWidth(value.substring(this.displayPos - 1)) <= innerWidth) {
            this.displayPos--;
        }
        int end = this.displayPos;
        while (end < length && textWidth(value.substring(this.displayPos, end + 1)) <= innerWidth) {
            end++;
        }
        this.lastVisibleEnd = end;
        return value.substring(this.displayPos, end);
    }

    /** The field's glass capsule with hover and focus easing; also advances the caret blink. */
    protected void extractFieldGlass(WLGraphics2D graphics, GlassStyle style, float alpha, float uiScale, float dt) {
        this.hoverAnim = MathUtils.approach(this.hoverAnim, method_49606() && this.field_22763 ? 1f : 0f, HOVER_SPEED, dt);
        this.focusAnim = MathUtils.approach(this.focusAnim, method_25370() && this.field_22763 ? 1f : 0f, FOCUS_SPEED, dt);
        this.caretTimer += dt;
        GlassStyle base = style.hoverDarken(this.hoverAnim).scaled(uiScale);
        graphics.glass()
                .dimensions(method_46426(), method_46427(), method_25368(), method_25364())
                .cornerRadius(0.5f * Math.min(method_25368(), method_25364()))
                .style(base.copy().opacity(base.getOpacity() * alpha))
                .focus(this.focusAnim)
                .extract();
    }

    /**
     * The selection wash and the blinking caret of a focused field, for text laid out by {@link #layoutText}
     * at {@code textStartX}; {@code prefix} is drawn before the value and shifts both.
     */
    protected void extractCaretAndSelection(WLGraphics2D graphics, String prefix, float textStartX, float size,
                                            float alpha, float uiScale) {
        if (!method_25370()) return;
        String value = this.text.toString();
        float x0 = textStartX + Fonts.SFPRO_DISPLAY.width(prefix, size);
        float cy = method_46427() + method_25364() / 2f;
        float half = size * CAP_HEIGHT_RATIO * 0.5f + 1.5f * uiScale;
        float top = snapToPhysicalPixelY(cy - half);
        float bottom = snapToPhysicalPixelY(cy + half);
        int from = this.displayPos;
        int end = this.lastVisibleEnd;
        if (hasSelection()) {
            int s = Math.max(selStart(), from);
            int e = Math.min(selEnd(), end);
            if (e > s) {
                float sx = snapToPhysicalPixel(x0 + Fonts.SFPRO_DISPLAY.width(value.substring(from, s), size));
                float ex = snapToPhysicalPixel(x0 + Fonts.SFPRO_DISPLAY.width(value.substring(from, e), size));
                graphics.fill(sx, top, ex, bottom, ColorUtils.withAlpha(Theme.get().accent(), SELECTION_ALPHA * alpha), null);
            }
        }
        if (caretVisible()) {
            float cx = snapToPhysicalPixel(x0 + Fonts.SFPRO_DISPLAY.width(value.substring(from, this.caret), size));
            graphics.fill(cx, top, cx + caretWidth(uiScale), bottom, ColorUtils.withAlpha(Theme.get().label(), alpha), null);
        }
    }

    /** The blink phase: shown for the first half of each period. */
    protected boolean caretVisible() {
        return this.caretTimer % BLINK_PERIOD < BLINK_PERIOD * 0.5f;
    }

    protected float caretWidth(float uiScale) {
        return DevicePixels.snapSizeX(Math.max(CARET_WIDTH, CARET_WIDTH * uiScale));
    }

    protected float snapToPhysicalPixel(float x) {
        return DevicePixels.snapX(x);
    }

    protected float snapToPhysicalPixelY(float y) {
        return DevicePixels.snapY(y);
    }
}
