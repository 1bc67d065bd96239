package main.walksy.lib.core.gui.widget;

import java.util.ArrayList;
import java.util.List;

import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.platform.WLInput;
import main.walksy.lib.core.platform.input.CharacterEvent;
import main.walksy.lib.core.platform.input.KeyEvent;
import main.walksy.lib.core.platform.input.MouseButtonEvent;
import main.walksy.lib.core.render.Cursors;
import main.walksy.lib.core.render.DevicePixels;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.utils.ColorUtils;

import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;

/**
 * A multiline text editor field: a bordered, recessed well with multiline
 * editing, unwrapped lines with vertical and horizontal scrolling, a caret, and
 * text selection by mouse drag, double-click (whole line), shift-movement and
 * select-all, plus copy/cut/paste via the clipboard.
 *
 * <p>This is a stateful control. Its host forwards mouse/key/char events to it
 * and feeds it the box placement to draw. Focus changes are reported to
 * {@link WLInput}.
 */
public final class MultilineTextEditor {

    // Layout values; the inset and scrollbar sizes are scaled by the UI scale,
    // line spacing and caret width by the text size.
    private static final float TEXT_INSET = 6.0f;
    private static final float LINE_SPACING = 1.35f;
    private static final float CARET_WIDTH_RATIO = 0.09f;
    private static final float BLINK_PERIOD = 1.0f;
    private static final float SCROLLBAR_W = 2.5f;
    private static final float SCROLLBAR_INSET = 3.0f;
    // Speed at which the live scroll position glides toward its target.
    private static final float SCROLL_GLIDE_SPEED = 18.0f;

    /** Spaces inserted for the Tab key. */
    private static final String TAB = "  ";

    private final StringBuilder text = new StringBuilder();
    private int caret;
    private int selectionAnchor;
    private float scrollX;
    private float scrollY;
    /** Scroll offset that {@link #scrollY} glides toward. */
    private float scrollTarget;
    private final ScrollGlide glide = new ScrollGlide();
    /** Caret/length snapshot the caret-follow last acted on, so it only reacts
     *  when the caret or the text actually changes. */
    private int followedCaret = -1;
    private int followedLength = -1;
    private float caretTimer;
    private boolean focused;

    private float x;
    private float y;
    private float w;
    private float h;
    private float textSize = 8.0f;
    private float uiScale = 1.0f;

    /** Cached split of the text into lines; rebuilt when {@link #linesStale} is set. */
    private List<String> lines = List.of("");
    private boolean linesStale = true;

    /** Thumb drag state, so a press on the scrollbar drags instead of clicking text. */
    private boolean draggingThumb;
    private float thumbGrabOffset;

    public MultilineTextEditor(String initial) {
        setText(initial);
    }

    public String getText() {
        return this.text.toString();
    }

    public void setText(String value) {
        this.text.setLength(0);
        if (value != null) {
            this.text.append(value.replace("\r\n", "\n").replace('\r', '\n'));
        }
        this.caret = 0;
        this.selectionAnchor = 0;
        this.scrollX = 0f;
        this.scrollY = 0f;
        this.scrollTarget = 0f;
        this.followedCaret = -1;
        this.linesStale = true;
    }

    // ---- line geometry ----

    private List<String> lines() {
        if (this.linesStale) {
            List<String> split = new ArrayList<>();
            int start = 0;
            String all = this.text.toString();
            for (int i = 0; i < all.length(); i++) {
                if (all.charAt(i) == '\n') {
                    split.add(all.substring(start, i));
                    start = i + 1;
                }
            }
            split.add(all.substring(start));
            this.lines = split;
            this.linesStale = false;
        }
        return this.lines;
    }

    /** Character index of the first char of {@code line}. */
    private int lineStart(int line) {
        int index = 0;
        List<String> all = lines();
        for (int i = 0; i < line && i < all.size(); i++) {
            index += all.get(i).length() + 1;
        }
        return index;
    }

    /** The line index containing character index {@code caretIndex}. */
    private int lineOf(int caretIndex) {
        List<String> all = lines();
        int counted = 0;
        for (int i = 0; i < all.size(); i++) {
            int end = counted + all.get(i).length();
            if (caretIndex <= end) {
                return i;
            }
            counted = end + 1; // skip the newline
        }
        return all.size() - 1;
    }

    /** Column (character offset within the line) of character index {@code caretIndex}. */
    private int columnOf(int caretIndex) {
        return caretIndex - lineStart(lineOf(caretIndex));
    }

    // ---- selection / editing ----

    private boolean hasSelection() {
        return this.caret != this.selectionAnchor;
    }

    private int selStart() {
        return Math.min(this.caret, this.selectionAnchor);
    }

    private int selEnd() {
        return Math.max(this.caret, this.selectionAnchor);
    }

    private void deleteSelection() {
        if (!hasSelection()) {
            return;
        }
        int start = selStart();
        this.text.delete(start, selEnd());
        this.caret = start;
        this.selectionAnchor = start;
        this.linesStale = true;
    }

    /** Inserts {@code raw} at the caret, replacing any selection. Newlines are allowed. */
    public void insert(String raw) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        String value = sanitize(raw);
        if (value.isEmpty()) {
            return;
        }
        deleteSelection();
        this.text.insert(this.caret, value);
        this.caret += value.length();
        this.selectionAnchor = this.caret;
        this.caretTimer = 0f;
        this.linesStale = true;
    }

    /** Normalizes newlines and drops control characters (other than '\n'). */
    private static String sanitize(String raw) {
        StringBuilder out = new StringBuilder(raw.length());
        raw.replace("\r\n", "\n").replace('\r', '\n').codePoints().forEach(cp -> {
            if (cp == '\n' || (cp >= 32 && cp != 127)) {
                out.appendCodePoint(cp);
            }
        });
        return out.toString();
    }

    private void backspace() {
        if (hasSelection()) {
            deleteSelection();
        } else if (this.caret > 0) {
            this.text.deleteCharAt(this.caret - 1);
            this.caret--;
            this.selectionAnchor = this.caret;
            this.linesStale = true;
        }
    }

    private void deleteForward() {
        if (hasSelection()) {
            deleteSelection();
        } else if (this.caret < this.text.length()) {
            this.text.deleteCharAt(this.caret);
            this.linesStale = true;
        }
    }

    private void moveCaret(int to, boolean select) {
        this.caret = Math.max(0, Math.min(this.text.length(), to));
        if (!select) {
            this.selectionAnchor = this.caret;
        }
        this.caretTimer = 0f;
    }

    private void moveLine(int delta, boolean select) {
        int line = lineOf(this.caret);
        int target = Math.max(0, Math.min(lines().size() - 1, line + delta));
        if (target == line) {
            moveCaret(delta < 0 ? 0 : this.text.length(), select);
            return;
        }
        int column = Math.min(columnOf(this.caret), lines().get(target).length());
        moveCaret(lineStart(target) + column, select);
    }

    // ---- focus + input ----

    public boolean isFocused() {
        return this.focused;
    }

    public void setFocused(boolean focused) {
        if (this.focused != focused) {
            WLInput.textFocusChanged(this, focused);
        }
        this.focused = focused;
        this.caretTimer = 0f;
    }

    public boolean isOver(double mouseX, double mouseY) {
        return mouseX >= this.x && mouseX < this.x + this.w && mouseY >= this.y && mouseY < this.y + this.h;
    }

    private float lineHeight() {
        return this.textSize * LINE_SPACING;
    }

    private float inset() {
        return TEXT_INSET * this.uiScale;
    }

    private float scrollbarWidth() {
        return SCROLLBAR_W * this.uiScale;
    }

    /** Maps mouse coordinates to the nearest character index in the text. */
    private int indexAt(double mouseX, double mouseY) {
        List<String> all = lines();
        float lineH = lineHeight();
        int line = Math.max(0, Math.min(all.size() - 1,
                (int) Math.floor((mouseY - (this.y + inset()) + this.scrollY) / lineH)));
        String content = all.get(line);
        float textX = this.x + inset() - this.scrollX;
        int best = 0;
        float bestDistance = Float.MAX_VALUE;
        for (int i = 0; i <= content.length(); i++) {
            float cx = textX + Fonts.SFPRO_DISPLAY.width(content.substring(0, i), this.textSize);
            float distance = Math.abs(cx - (float) mouseX);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return lineStart(line) + best;
    }

    /** Places the caret at the click; a double click selects the line. */
    public void mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        setFocused(true);
        if (isOverThumb(event.x(), event.y())) {
            this.draggingThumb = true;
            this.thumbGrabOffset = (float) event.y() - thumbTop();
            return;
        }
        if (doubleClick) {
            selectLine(lineOf(indexAt(event.x(), event.y())));
            return;
        }
        moveCaret(indexAt(event.x(), event.y()), false);
    }

    private void selectLine(int line) {
        int start = lineStart(line);
        this.selectionAnchor = start;
        this.caret = start + lines().get(line).length();
    }

    /** Drags the scrollbar thumb, or extends the selection while the button is held. */
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (this.draggingThumb) {
            // Map the thumb top to a scroll offset across the track's free travel.
            float travel = this.h - inset() * 2f - thumbHeight();
            float t = travel <= 0 ? 0f : (((float) event.y() - this.thumbGrabOffset) - (this.y + inset())) / travel;
            this.scrollY = Math.max(0f, Math.min(maxScrollY(), t * maxScrollY()));
            this.scrollTarget = this.scrollY; // a direct drag lands instantly
            return true;
        }
        if (!this.focused) {
            return false;
        }
        moveCaret(indexAt(event.x(), event.y()), true);
        return true;
    }

    public void mouseReleased() {
        this.draggingThumb = false;
    }

    /** Scrolls the content vertically; returns whether the field handled the wheel. */
    public boolean mouseScrolled(double scrollAmount) {
        // A wheel tick sets a new target offset that the frame tick glides to.
        this.scrollTarget = Math.max(0f, Math.min(maxScrollY(),
                this.scrollTarget - (float) scrollAmount * lineHeight() * 3.0f));
        return true;
    }

    /** Handles a non-character key. Returns true if the key was consumed. */
    public boolean keyPressed(KeyEvent event) {
        if (!this.focused) {
            return false;
        }
        int key = event.key();
        boolean ctrl = event.hasControlDown();
        boolean shift = event.hasShiftDown();

        if (ctrl) {
            switch (key) {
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
                    String clip = class_310.method_1551().field_1774.method_1460();
                    insert(clip);
                    return true;
                }
                case GLFW.GLFW_KEY_X -> {
                    copy();
                    deleteSelection();
                    return true;
                }
                default -> {
                    // fall through to navigation / editing keys
                }
            }
        }

        switch (key) {
            case GLFW.GLFW_KEY_BACKSPACE -> backspace();
            case GLFW.GLFW_KEY_DELETE -> deleteForward();
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> insert("\n");
            case GLFW.GLFW_KEY_TAB -> insert(TAB);
            case GLFW.GLFW_KEY_LEFT -> moveCaret(this.caret - 1, shift);
            case GLFW.GLFW_KEY_RIGHT -> moveCaret(this.caret + 1, shift);
            case GLFW.GLFW_KEY_UP -> moveLine(-1, shift);
            case GLFW.GLFW_KEY_DOWN -> moveLine(1, shift);
            case GLFW.GLFW_KEY_PAGE_UP -> moveLine(-visibleLines(), shift);
            case GLFW.GLFW_KEY_PAGE_DOWN -> moveLine(visibleLines(), shift);
            case GLFW.GLFW_KEY_HOME -> moveCaret(ctrl ? 0 : lineStart(lineOf(this.caret)), shift);
            case GLFW.GLFW_KEY_END -> {
                int line = lineOf(this.caret);
                moveCaret(ctrl ? this.text.length() : lineStart(line) + lines().get(line).length(), shift);
            }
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

    /** Inserts a typed printable character. Returns true if it was consumed. */
    public boolean charTyped(CharacterEvent event) {
        if (!this.focused) {
            return false;
        }
        int cp = event.codepoint();
        if (cp < 32 || cp == 127) {
            return false;
        }
        insert(new String(Character.toChars(cp)));
        return true;
    }

    private int visibleLines() {
        return Math.max(1, (int) Math.floor((this.h - inset() * 2f) / lineHeight()));
    }

    /** Furthest the viewport can scroll down (total content height minus viewport). */
    private float maxScrollY() {
        return Math.max(0f, lines().size() * lineHeight() - (this.h - inset() * 2f));
    }

    /** Keeps the caret visible, snapping both the live and target scroll so the
     *  view jumps to the caret instead of waiting on the wheel glide. */
    private void followCaret() {
        float max = maxScrollY();
        this.scrollY = Math.max(0f, Math.min(max, this.scrollY));
        this.scrollTarget = Math.max(0f, Math.min(max, this.scrollTarget));

        // Only react to an actual caret / text change, not the caret being still,
        // so wheel scrolling away from the caret is not undone every frame.
        if (this.draggingThumb || (this.caret == this.followedCaret && this.text.length() == this.followedLength)) {
            return;
        }
        this.followedCaret = this.caret;
        this.followedLength = this.text.length();

        int line = lineOf(this.caret);
        float lineH = lineHeight();
        float viewH = this.h - inset() * 2f;
        float top = line * lineH;
        if (top < this.scrollTarget) {
            this.scrollTarget = top;
            this.scrollY = this.scrollTarget;
        } else if (top + lineH > this.scrollTarget + viewH) {
            this.scrollTarget = Math.max(0f, Math.min(max, top + lineH - viewH));
            this.scrollY = this.scrollTarget;
        }

        String content = lines().get(line);
        float caretX = Fonts.SFPRO_DISPLAY.width(content.substring(0, Math.min(columnOf(this.caret), content.length())), this.textSize);
        float viewW = this.w - inset() * 2f - scrollbarWidth();
        if (caretX < this.scrollX) {
            this.scrollX = caretX;
        } else if (caretX > this.scrollX + viewW) {
            this.scrollX = caretX - viewW;
        }
        this.scrollX = Math.max(0f, this.scrollX);
    }

    /**
     * Draws the field: outer rim stroke, recessed inner well, a clipped run of
     * visible lines with selection highlight, the caret while focused, and the
     * content scrollbar.
     */
    public void extract(WLGraphics2D graphics, float x, float y, float w, float h, int mouseX, int mouseY,
                        float dt, float alpha, float textSize, float uiScale) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.textSize = textSize;
        this.uiScale = Math.max(0.01f, uiScale);
        this.caretTimer += Math.max(0f, dt);

        followCaret();
        // Glide the live position toward the target. The thumb drag owns the
        // position so it tracks the cursor 1:1.
        if (!this.draggingThumb) {
            this.scrollY = this.glide.step(this.scrollY, this.scrollTarget, SCROLL_GLIDE_SPEED, dt);
        }
        // Offset the content is drawn at for the live scroll position.
        float shown = ScrollGlide.shown(this.scrollY);

        float radius = Math.min(8f, Math.min(w, h) * 0.1f);
        int well = ColorUtils.withAlpha(ColorUtils.withAlpha(Theme.get().shadowColor(), 0.3f), alpha);
        int edge = ColorUtils.withAlpha(ColorUtils.withAlpha(Theme.get().label(), this.focused ? 0.35f : 0.16f), alpha);
        float border = Math.max(this.uiScale, textSize * 0.12f);
        graphics.fillRoundedGradient(x, y, x + w, y + h, edge, edge, edge, edge, radius);
        graphics.fillRoundedGradient(
                x + border, y + border,
                x + w - border, y + h - border,
                well, well, well, well,
                Math.max(0f, radius - border));

        WLRenderSystem.cursors().requestIf(isOver(mouseX, mouseY), Cursors.Cursor.TEXT);

        float lineH = lineHeight();
        float textLeft = x + inset() - this.scrollX;
        float viewTop = y + inset();
        float viewBottom = y + h - inset();
        List<String> all = lines();
        int first = Math.max(0, (int) Math.floor(shown / lineH));
        int last = Math.min(all.size() - 1,
                (int) Math.ceil((shown + (viewBottom - viewTop)) / lineH));

        // Clip line + selection drawing to the inner, scrollbar-free viewport.
        graphics.enableScissor(Math.round(x + 1), Math.round(viewTop),
                Math.round(x + w - scrollbarWidth()), Math.round(viewBottom));
        try {
            int selFrom = selStart();
            int selTo = selEnd();
            for (int line = first; line <= last; line++) {
                String content = all.get(line);
                float ly = viewTop + line * lineH - shown;
                extractSelection(graphics, content, line, selFrom, selTo, textLeft, ly, lineH, alpha);
                Fonts.SFPRO_DISPLAY.extract(graphics, content, textLeft,
                        Fonts.SFPRO_DISPLAY.topForBaseline(ly + this.textSize * 0.8f, this.textSize),
                        textSize, ColorUtils.withAlpha(Theme.get().label(), alpha));
            }
            extractCaret(graphics, textLeft, viewTop, lineH, alpha);
        } finally {
            graphics.disableScissor();
        }

        extractScrollbar(graphics, alpha);
    }

    private void extractSelection(WLGraphics2D graphics, String content, int line, int selFrom, int selTo,
                                  float textLeft, float ly, float lineH, float alpha) {
        if (selFrom == selTo) {
            return;
        }
        int start = lineStart(line);
        int end = start + content.length();
        if (selTo < start || selFrom > end) {
            return;
        }
        int from = Math.max(0, selFrom - start);
        int to = Math.min(content.length(), selTo - start);
        if (to < from) {
            return;
        }
        float x0 = textLeft + Fonts.SFPRO_DISPLAY.width(content.substring(0, from), this.textSize);
        float x1 = textLeft + Fonts.SFPRO_DISPLAY.width(content.substring(0, to), this.textSize);
        // A selection spanning past this line's end includes the newline — tint a
        // sliver past the line end so multi-line selections read correctly.
        if (selTo > end) {
            x1 += this.textSize * 0.4f;
        }
        int fill = ColorUtils.withAlpha(ColorUtils.withAlpha(Theme.get().accent(), 0.35f), alpha);
        graphics.fill(x0, ly, Math.max(x0 + 1, x1), ly + lineH, fill, null);
    }

    private void extractCaret(WLGraphics2D graphics, float textLeft, float viewTop, float lineH, float alpha) {
        if (!this.focused || (this.caretTimer % BLINK_PERIOD) >= BLINK_PERIOD * 0.5f) {
            return;
        }
        int line = lineOf(this.caret);
        String content = lines().get(line);
        int column = Math.min(columnOf(this.caret), content.length());
        float cy = viewTop + line * lineH - ScrollGlide.shown(this.scrollY);
        int color = ColorUtils.withAlpha(Theme.get().label(), alpha);
        // Snap the caret position and width to device pixels.
        float width = DevicePixels.snapSizeX(Math.max(0.5f * this.uiScale, this.textSize * CARET_WIDTH_RATIO));
        float cx = DevicePixels.snapX(textLeft + Fonts.SFPRO_DISPLAY.width(content.substring(0, column), this.textSize),
                graphics.pose());
        float inset = lineH * 0.1f;
        graphics.fill(cx, cy + inset, cx + width, cy + lineH - inset, color, null);
    }

    private float thumbHeight() {
        float viewH = this.h - inset() * 2f;
        return Math.max(12f * this.uiScale, viewH * (viewH / (viewH + maxScrollY())));
    }

    private float thumbTop() {
        float max = maxScrollY();
        float viewH = this.h - inset() * 2f;
        float t = max <= 0 ? 0f : this.scrollY / max;
        return this.y + inset() + (viewH - thumbHeight()) * t;
    }

    private float thumbLeft() {
        return this.x + this.w - scrollbarWidth() - SCROLLBAR_INSET * this.uiScale;
    }

    private boolean isOverThumb(double mouseX, double mouseY) {
        if (maxScrollY() <= 0) {
            return false;
        }
        float left = thumbLeft() - 2 * this.uiScale;
        float top = thumbTop();
        return mouseX >= left && mouseX < this.x + this.w
                && mouseY >= top && mouseY < top + thumbHeight();
    }

    private void extractScrollbar(WLGraphics2D graphics, float alpha) {
        if (maxScrollY() <= 0) {
            return;
        }
        float width = scrollbarWidth();
        float thumbH = thumbHeight();
        float thumbY = thumbTop();
        float barX = thumbLeft();
        int color = ColorUtils.withAlpha(ColorUtils.withAlpha(Theme.get().label(), this.draggingThumb ? 0.5f : 0.3f), alpha);
        graphics.fillRoundedGradient(barX, thumbY, barX + width, thumbY + thumbH,
                color, color, color, color, width / 2f);
    }
}
