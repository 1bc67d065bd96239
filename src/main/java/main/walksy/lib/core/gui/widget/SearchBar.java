/*
 * Draws and drives a single-line search field: a rounded glass panel holding a search icon, the
 * text or a placeholder, a selection highlight and a blinking caret. Edits and Enter are forwarded
 * to callbacks the caller supplies. Each frame, extract eases the hover and focus values, draws
 * the glass, then calls extractFieldInk, which lays out the visible text window and calls
 * extractLabel. Text, caret and selection state live in AbstractTextEditWidget; this class routes
 * clicks, drags, typed characters and keys into its handlers. Setters return this for chaining,
 * and setLiftedText and deepLens also change the GlassStyle kept in style.
 */
package main.walksy.lib.core.gui.widget;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.WalksyLibPanelScreen;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.widget.options.control.LiquidKnob;
import main.walksy.lib.core.platform.input.CharacterEvent;
import main.walksy.lib.core.platform.input.KeyEvent;
import main.walksy.lib.core.platform.input.MouseButtonEvent;
import main.walksy.lib.core.render.Cursors;
import main.walksy.lib.core.render.TextQueueMark;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.render.texture.Icons;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.MathUtils;

import net.minecraft.class_3532;

import org.lwjgl.glfw.GLFW;

public class SearchBar extends AbstractTextEditWidget {

    /**
     * Shared by all instances; incrementAndGet in the constructor gives each bar its own fade key,
     * and the atomic counter keeps keys distinct even when bars are built on several threads.
     */
    private static final AtomicLong FADE_KEYS = new AtomicLong(6202048L);

    /**
     * The speeds feed MathUtils.approach once per frame; CAP_HEIGHT_RATIO takes capital-letter
     * height as 70% of the text size and is used to centre the caret and text vertically.
     */
    private static final float HOVER_SPEED = 14f, FOCUS_SPEED = 12f, CAP_HEIGHT_RATIO = 0.70f;

    private static final int FIELD_LAYER = 6;
    /**
     * Used only by sizeChromeLens.
     */
    private static final float LENS_THICKNESS_RATIO = 0.85f, LENS_REACH = 0.42f;
    private static final float LENS_DISPERSION = 1.5f, LENS_STRENGTH = 1.6f, LENS_FACTOR = 1.35f;
    /**
     * Replaces this instance's refraction reach once deepLens() is called.
     */
    private static final float DEEP_LENS_REACH = 0.225f;

    private String placeholder = "Search";
    private Consumer<String> onChanged;
    private Runnable onSubmit;

    /**
     * cornerRadius starts at half the shorter side, giving a pill shape: width 200 and height 24
     * give a radius of 12.
     */
    private float cornerRadius, textSize;
    /**
     * Colours are read from the theme once, at construction; a later theme change reaches an
     * existing bar only through the setters.
     */
    private int textColor = Theme.get().label();
    private int placeholderColor = Theme.get().secondaryLabel();
    private int accentColor = Theme.get().accent();

    private final GlassStyle style;
    private final float uiScale;

    /**
     * Both values move toward 0 or 1 in extract each frame rather than jumping on input events.
     */
    private float hoverAnim, focusAnim;
    private boolean liftedText, deepLens;

    /**
     * onChanged may be null, because fireChanged checks it; uiScale is captured once here and
     * never refreshed.
     */
    public SearchBar(int x, int y, int width, int height, Consumer<String> onChanged) {
        super(x, y, width, height);
        this.onChanged = onChanged;
        this.uiScale = WLScreen.uiScaleFactor();
        this.cornerRadius = 0.5f * Math.min(width, height);
        this.textSize = class_3532.method_15363(height * 0.50f, Type.CAPTION1.size() * uiScale, Type.TITLE3.size() * uiScale);
        // Each bar owns this style; style() hands out the same object, so outside changes to it
        // show up on the next draw.
        this.style = LiquidKnob.bevelKnobStyle(FIELD_LAYER).fadeKey(FADE_KEYS.incrementAndGet());
    }

    public static GlassStyle chromeStyle() {
        return WalksyLibPanelScreen.floatingChromeStyle().layer(FIELD_LAYER)
                .tint(WalksyLibPanelScreen.fieldTintColor(), WalksyLibPanelScreen.fieldTintAlpha());
    }

    /**
     * Changes the given style in place; Math.max(0.01f, uiScale) stops a zero scale from dividing
     * by zero. Height 30 at uiScale 1.5 gives 30 / 1.5 * 0.85 = 17.
     */
    public static void sizeChromeLens(GlassStyle style, float height, float uiScale) {
        style.refractionThickness(height / Math.max(0.01f, uiScale) * LENS_THICKNESS_RATIO)
                .refractionReach(LENS_REACH)
                .refractionDispersion(LENS_DISPERSION)
                .refractionStrength(LENS_STRENGTH)
                .refractionFactor(LENS_FACTOR);
    }

    /**
     * copy() keeps the sidebar style untouched; with rim light, shadows, fresnel and glare zeroed,
     * mostly the tint and bright edge remain.
     */
    public static GlassStyle defaultStyle() {
        return WalksyLibPanelScreen.sidebarStyle().copy()
                .refractionThickness(6f)
                .layer(FIELD_LAYER)
                .tint(Theme.get().fieldTint(), Theme.get().fieldTintAlpha())
                .rimLight(Theme.get().rimLightColor(), 0f)
                .innerShadow(0f)
                .edgeDarken(Theme.get().edgeDarkenColor(), 0f)
                .fresnelFactor(0f).fresnelRange(0f)
                .glareFactor(0f).glareRange(0f)
                .brightEdge(0.45f)
                .shadow(0f, 0f, 0f, 0f)
                .shadowColor(Theme.get().shadowColor(), 0f);
    }

    @Override
    protected void extract(WLGraphics2D graphics, int mouseX, int mouseY, float partialTick) {
        // The animations and caret timer advance before the alpha check, so they keep running
        // while the bar is invisible.
        final float dt = WLRenderSystem.frameDeltaSeconds();
        final boolean hovered = method_49606() && field_22763;
        final boolean focused = method_25370() && field_22763;
        WLRenderSystem.cursors().requestIf(hovered, Cursors.Cursor.TEXT);
        hoverAnim = MathUtils.approach(hoverAnim, hovered ? 1f : 0f, HOVER_SPEED, dt);
        focusAnim = MathUtils.approach(focusAnim, focused ? 1f : 0f, FOCUS_SPEED, dt);
        caretTimer += dt;

        final float alpha = class_3532.method_15363(getAlpha(), 0f, 1f);
        if (alpha <= 0.001f) return;

        // When field_22763 is false, GlassStyle.inactive replaces hover darkening.
        GlassStyle base = field_22763 ? style.hoverDarken(hoverAnim) : GlassStyle.inactive(style);
        base = base.scaled(uiScale);

        // With deepLens, thickness is recomputed every frame from the pose and height, and
        // focusAnim scales the third argument from 0 to 2.5.
        if (deepLens) {
            float baseThickness = GlassStyle.centreLensBand(graphics.pose(), method_25364(), 2.5f * focusAnim);
            base.refractionThickness(baseThickness).refractionDispersion(0f);
        }

        // The opacity is scaled on a copy, so the multiplied value is not written back into base.
        final GlassStyle drawStyle = alpha < 1f
                ? base.copy().opacity(base.getOpacity() * alpha)
                : base;

        graphics.glass()
                .dimensions(method_46426(), method_46427(), method_25368(), method_25364())
                .cornerRadius(cornerRadius).style(drawStyle).focus(focusAnim).extract();

        final float h = method_25364();
        final float cy = method_46427() + h / 2f;
        final float size = textSize;

        // The icon fills 55% of the height and is centred half a height from the left edge, inside
        // a square slot whose right side is where textStartX begins.
        final float iconSize = h * 0.55f;
        final float iconCx = method_46426() + h * 0.5f;
        final int iconColor = Theme.get().label();
        // Lifting happens only when no content stratum is already active; the finally block always
        // ends the stratum and marks the text, even if drawing throws.
        final boolean lift = liftedText && !WLRenderSystem.contentStratum().isActive();
        final TextQueueMark mark = lift ? WLRenderSystem.textMark() : null;
        if (lift) WLRenderSystem.contentStratum().begin();
        try {
            Icons.SEARCH.extractCentered(graphics, iconCx, cy, iconSize, ColorUtils.withAlpha(iconColor, alpha), 0f);
            extractFieldInk(graphics, focused, alpha, cy, size);
        } finally {
            if (lift) {
                WLRenderSystem.contentStratum().end();
                WLRenderSystem.markContentText(mark);
            }
        }
    }

    // Draws the selection highlight, the text or placeholder, and the caret.
    private void extractFieldInk(WLGraphics2D graphics, boolean focused, float alpha, float cy, float size) {
        final float textStartX = textStartX();
        final float capHeight = size * CAP_HEIGHT_RATIO;
        // With size 14 and uiScale 1, cap height is 9.8, so the caret reaches 4.9 + 1.5 = 6.4
        // above and below centre.
        final float caretHalf = capHeight * 0.5f + 1.5f * uiScale;
        final float caretTop = snapToPhysicalPixelY(cy - caretHalf);
        final float caretBottom = snapToPhysicalPixelY(cy + caretHalf);

        // layoutText sets displayPos and lastVisibleEnd, which the lines below read, so it has to
        // run first.
        layoutText(textStartX, innerWidth(), size);
        final String value = text.toString();
        final int visEnd = lastVisibleEnd;
        final float fieldX = snapToPhysicalPixel(textStartX);
        if (hasSelection()) {
            // The selection is clipped to the visible window: with displayPos 5, selection 2..8
            // and visEnd 20, the highlight covers 5..8; a selection wholly outside gives e <= s
            // and nothing is drawn.
            final int s = Math.max(selStart(), displayPos);
            final int e = Math.min(selEnd(), visEnd);
            if (e > s) {
                // Screen x comes from the font width of the substring that starts at displayPos.
                final float x1 = snapToPhysicalPixel(fieldX + Fonts.SFPRO_DISPLAY.width(value.substring(displayPos, s), size));
                final float x2 = snapToPhysicalPixel(fieldX + Fonts.SFPRO_DISPLAY.width(value.substring(displayPos, e), size));
                graphics.fill(x1, caretTop, x2, caretBottom, ColorUtils.withAlpha(accentColor, 0.35f * alpha), null);
            }
        }

        extractLabel(graphics, alpha);

        // The caret shows only when it falls inside the visible window and the blink phase is on.
        if (focused && caret >= displayPos && caret <= visEnd && caretVisible()) {
            final float cx = snapToPhysicalPixel(fieldX + Fonts.SFPRO_DISPLAY.width(value.substring(displayPos, caret), size));
            graphics.fill(cx, caretTop, cx + caretWidth(uiScale), caretBottom, ColorUtils.withAlpha(textColor, alpha), null);
        }
    }

    private void extractLabel(WLGraphics2D graphics, float alpha) {
        final float size = textSize;
        final float textStartX = textStartX();
        // The baseline sits half a cap height below the vertical centre, so capitals are centred
        // in the bar.
        final float baseline = method_46427() + method_25364() / 2f + size * CAP_HEIGHT_RATIO * 0.5f;
        final float textTop = Fonts.SFPRO_DISPLAY.topForBaseline(baseline, size) - 0.5f * uiScale;
        final String visible = layoutText(textStartX, innerWidth(), size);
        // The placeholder appears only while the text is empty and method_25370() is false; as
        // focusAnim decays it fades back from 65% (focusAnim 1) to full alpha.
        if (text.isEmpty() && !method_25370()) {
            Fonts.SFPRO_DISPLAY.extract(graphics, placeholder, textStartX, textTop, size,
                    ColorUtils.withAlpha(placeholderColor, (1f - 0.35f * focusAnim) * alpha));
        }
        if (!visible.isEmpty()) {
            Fonts.SFPRO_DISPLAY.extract(graphics, visible, textStartX, textTop, size,
                    ColorUtils.withAlpha(textColor, alpha));
        }
    }

    private float textStartX() {
        return method_46426() + method_25364();
    }

    private float innerWidth() {
        // Runs from textStartX to the right edge less 0.4 of the height, never below 8 scaled
        // pixels: x 0, width 200, height 24 gives 200 - 9.6 - 24 = 166.4.
        return Math.max(8f * uiScale, method_46426() + method_25368() - method_25364() * 0.4f - textStartX());
    }

    @Override
    protected void onTextChanged() {
        // Every text edit sends the full current string to onChanged.
        fireChanged();
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        handleTextClick(event.x(), doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // Only primary-button drags move the caret, and only while focused and field_22763 holds.
        if (method_25370() && field_22763 && event.button() == 0) {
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
        // Shared editing keys are tried before the focus check; Escape and Enter are handled only
        // after it.
        if (handleCommonKeyPress(event)) return true;
        if (!method_25370() || !field_22763) return false;
        switch (event.key()) {
            case GLFW.GLFW_KEY_ESCAPE -> {
                method_25365(false);
                return true;
            }
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                // Enter is consumed even when no onSubmit is set.
                if (onSubmit != null) onSubmit.run();
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    public SearchBar clear() {
        // fireChanged here notifies the listener with the empty string.
        setValue("");
        fireChanged();
        return this;
    }

    public SearchBar setPlaceholder(String placeholder) {
        // A null placeholder is stored as an empty string.
        this.placeholder = placeholder == null ? "" : placeholder;
        return this;
    }

    public SearchBar setOnChanged(Consumer<String> onChanged) {
        this.onChanged = onChanged;
        return this;
    }

    public SearchBar setOnSubmit(Runnable onSubmit) {
        this.onSubmit = onSubmit;
        return this;
    }

    public SearchBar setLiftedText(boolean liftedText) {
        this.liftedText = liftedText;
        // bakesText is set to the opposite of liftedText, so the flags always disagree.
        this.style.bakesText(!liftedText);
        return this;
    }

    public SearchBar deepLens() {
        this.deepLens = true;
        // There is no call that turns deep lens back off.
        style.softLens(true).refractionReach(DEEP_LENS_REACH);
        return this;
    }

    public SearchBar setCornerRadius(float radiusPx) {
        // Negative radii become 0; text sizes below 1 become 1.
        this.cornerRadius = Math.max(0f, radiusPx);
        return this;
    }

    public SearchBar setTextSize(float size) {
        this.textSize = Math.max(1f, size);
        return this;
    }

    public SearchBar setTextColor(int color) {
        this.textColor = color;
        return this;
    }

    public SearchBar setPlaceholderColor(int color) {
        this.placeholderColor = color;
        return this;
    }

    public SearchBar setAccentColor(int color) {
        this.accentColor = color;
        return this;
    }

    public GlassStyle style() {
        return style;
    }

    private void fireChanged() {
        if (onChanged != null) onChanged.accept(text.toString());
    }
}
