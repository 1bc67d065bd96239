package main.walksy.lib.core.gui.widget;

import java.util.concurrent.atomic.AtomicLong;

import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.style.UiStyle;
import main.walksy.lib.core.gui.widget.options.control.LiquidKnob;
import main.walksy.lib.core.platform.input.MouseButtonEvent;
import main.walksy.lib.core.render.ContentStretch;
import main.walksy.lib.core.render.TextQueueMark;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.render.texture.ListIcons;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.MathUtils;

import net.minecraft.class_2561;
import net.minecraft.class_3532;

import org.jetbrains.annotations.Nullable;

/**
 * A compact glass button showing an optional centered item icon (set via
 * {@link #icon(String, boolean)}) and/or a label. A press grows the glass and
 * warps it toward the cursor; the icon and label stretch with the glass. The
 * fill is a fade-keyed, bevel-only {@link GlassStyle} that fades to an inactive
 * material while the button is disabled.
 */
public class ResetButton extends WLWidget {

    /** Monotonic per-instance fade keys, so each button gets its own fade bucket. */
    private static final AtomicLong FADE_KEYS = new AtomicLong(0x2E5E7B07L);

    private static final float HOVER_SPEED = 14f;
    private static final float AVAIL_SPEED = 10f;
    private static final float PRESS_IN_SPEED = 22f;   // press engages FAST
    private static final float PRESS_OUT_SPEED = 14f;  // and relaxes softer so it eases off
    private static final float PRESS_GROW = 0.06f;     // expand toward a fluid deform
    /** Capital cap height as a fraction of the text pixel size, used to vertically center the label. */
    private static final float CAP_HEIGHT_RATIO = 0.7f;
    /** A half-point optical nudge above true center so capital letters sit visually centered. */
    private static final float BASELINE_LIFT = 0.5f;

    /** Text size as a fraction of the button height, clamped so the label reads at every size. */
    private static final float TEXT_SIZE_HEIGHT_RATIO = 0.5f;
    private static final float TEXT_SIZE_MIN = Type.CAPTION1.size();
    private static final float TEXT_SIZE_MAX = Type.TITLE2.size();
    /** Horizontal padding around the label, as a fraction of button height. */
    private static final float HORIZONTAL_PADDING_RATIO = 0.5f;

    /** Shift the label left by this fraction of its text size so it reads as optically centered. */
    private static final float OPTICAL_CENTER_NUDGE = 0.07f;

    /** Default glass layer. */
    private static final int GLASS_LAYER = 6;

    /** Icon size as a fraction of the button's smaller side (slightly inset from the pill edge). */
    private static final float ICON_SIZE_RATIO = 0.62f;
    /** Alpha multiplier for a greyed-out icon. */
    private static final float DIMMED_ICON_ALPHA = 0.4f;

    private final String label;
    private final Runnable onRelease;
    private final float cornerRadius;
    private final float textSize;
    private final GlassStyle style;

    /** True when the glass layer sits above the panel band (over 30), so the icon and label lift through the popover text path. */
    private final boolean popoverContent;

    private final float uiScale = WLScreen.uiScaleFactor();

    private boolean pressed;
    private float warpX, warpY;
    private float hoverAnim;
    private float pressAnim;

    /** 0..1 availability ramp (1 when enabled, eased to 0 when disabled). Drives the style quilt. */
    private float availAnim = 1f;

    /** Optional Minecraft item shown centered on the pill; {@code null} shows no icon. */
    @Nullable private String iconItem;
    /** When true the item icon is drawn dimmed (a greyed-out control) instead of full brightness. */
    private boolean iconDimmed;

    public ResetButton(int x, int y, int width, int height,
                       String label,
                       Runnable onRelease) {
        this(x, y, width, height, label, onRelease, GLASS_LAYER);
    }

    /**
     * @param glassLayer the glass-plane layer the button floats on; layers above 30 lift
     *                   its icon and label as popover content.
     */
    public ResetButton(int x, int y, int width, int height,
                       String label,
                       Runnable onRelease,
                       int glassLayer) {
        super(x, y, width, height);
        this.label = label == null ? "" : label;
        this.onRelease = onRelease;
        this.cornerRadius = 0.5f * Math.min(width, height);
        this.textSize = class_3532.method_15363(height * TEXT_SIZE_HEIGHT_RATIO,
                TEXT_SIZE_MIN * uiScale, TEXT_SIZE_MAX * uiScale);
        // Bevel-only style shared with the liquid knob, with its own fade key.
        this.style = knobStyle(glassLayer)
                .fadeKey(FADE_KEYS.incrementAndGet());
        this.popoverContent = glassLayer > 30;
        method_25355(class_2561.method_43470(this.label));
    }

    /**
     * The bevel-only liquid knob style at the supplied layer, with smoothing off.
     * Controls that draw the same material call this so their glass stays consistent.
     */
    public static GlassStyle knobStyle(int glassLayer) {
        return LiquidKnob.bevelKnobStyle(glassLayer).smoothing(0f);
    }

    /**
     * Runs {@code body} inside a content stratum segment: a popover segment when
     * {@code popover} is set, otherwise a plain in-band segment. When the matching
     * segment is already active, {@code body} simply runs inside it.
     */
    public static void lift(boolean popover, Runnable body) {
        lift(popover, 30, body);
    }

    /**
     * {@link #lift(boolean, Runnable)} with the popover segment beginning at
     * {@code boundaryLayer}.
     */
    public static void lift(boolean popover, int boundaryLayer, Runnable body) {
        boolean lift = popover ? !WLRenderSystem.contentStratum().isPopoverActive()
                : !WLRenderSystem.contentStratum().isActive();
        TextQueueMark mark = lift ? WLRenderSystem.textMark() : null;
        if (lift && popover) {
            WLRenderSystem.contentStratum().beginPopover(boundaryLayer);
        } else if (lift) {
            WLRenderSystem.contentStratum().begin();
        }
        try {
            body.run();
        } finally {
            if (lift && popover) {
                WLRenderSystem.contentStratum().endPopover();
                WLRenderSystem.markPopoverText(mark);
            } else if (lift) {
                WLRenderSystem.contentStratum().end();
                WLRenderSystem.markContentText(mark);
            }
        }
    }

    /**
     * Shows {@code itemId} as this button's centered icon; {@code null} removes it.
     * Drawn via {@link ListIcons#extractItem}. {@code dimmed} draws the icon at reduced
     * alpha (e.g. a greyed-out control) instead of full brightness.
     */
    public void icon(@Nullable String itemId, boolean dimmed) {
        this.iconItem = itemId;
        this.iconDimmed = dimmed;
    }

    /**
     * The natural width (in the caller's pixel space) of a {@link ResetButton} holding
     * {@code label} at {@code height}: the glyph run plus ~1× height of horizontal
     * padding, floored at a circle ({@code width == height}). Size to this rather
     * than re-deriving the text metrics so a pill fits any label, whatever the font scale.
     */
    public static int preferredWidth(String label, int height) {
        float scale = WLScreen.uiScaleFactor();
        float size = class_3532.method_15363(height * TEXT_SIZE_HEIGHT_RATIO,
                TEXT_SIZE_MIN * scale, TEXT_SIZE_MAX * scale);
        float textWidth = Fonts.SFPRO_DISPLAY.width(label, size);
        float padding = height * HORIZONTAL_PADDING_RATIO;
        return Math.max(height, Math.round(textWidth + padding * 2f));
    }

    /**
     * The fade quilt driven by availability: fully-available returns the live style;
     * a mid value LERPs the inactive material toward it; fully-unavailable is the
     * {@link GlassStyle#inactive} material. Preserves the layer/fadeKey so it stacks
     * where the live style does.
     */
    private GlassStyle materialFor(float available) {
        if (available >= 0.999f) return style;
        GlassStyle flat = GlassStyle.inactive(style);
        if (available <= 0.001f) return flat;
        GlassStyle blend = GlassStyle.lerp(flat, style, available);
        blend.layer(style.getLayer());
        if (style.hasFadeKey()) blend.fadeKey(style.getFadeKey());
        return blend;
    }

    @Override
    protected void extract(WLGraphics2D ctx, int mouseX, int mouseY, float a) {
        float dt = WLRenderSystem.frameDeltaSeconds();
        if (pressed && !WLButton.isLeftMouseDown()) pressed = false;
        boolean down = pressed;

        boolean shouldHover = (method_49606() || down) && field_22763;
        WLRenderSystem.cursors().requestControl(method_49606() || down, field_22763);
        hoverAnim = MathUtils.approach(hoverAnim, shouldHover ? 1f : 0f, HOVER_SPEED, dt);
        pressAnim = MathUtils.approach(pressAnim, down ? 1f : 0f,
                down ? PRESS_IN_SPEED : PRESS_OUT_SPEED, dt);

        float flatWarpX = down && !UiStyle.minecraft()
                ? WLButton.warpTarget(mouseX, method_46426() + method_25368() / 2f, method_25368() / 2f, uiScale)
                : 0f;
        float flatWarpY = down && !UiStyle.minecraft()
                ? WLButton.warpTarget(mouseY, method_46427() + method_25364() / 2f, method_25364() / 2f, uiScale)
                : 0f;
        warpX = MathUtils.approach(warpX, flatWarpX, 16f, dt);
        warpY = MathUtils.approach(warpY, flatWarpY, 16f, dt);
        availAnim = MathUtils.approach(availAnim, field_22763 ? 1f : 0f, AVAIL_SPEED, dt);

        float alpha = class_3532.method_15363(getAlpha(), 0f, 1f);
        if (alpha <= 0.001f) return;

        float press = UiStyle.minecraft() ? 0f : PRESS_GROW * pressAnim;
        float growX = method_25368() * press / 2f;
        float growY = method_25364() * press / 2f;
        float gx = method_46426() - growX;
        float gy = method_46427() - growY;
        float gw = Math.max(1f, method_25368() + growX * 2f);
        float gh = Math.max(1f, method_25364() + growY * 2f);

        GlassStyle base = materialFor(availAnim).scaled(uiScale);
        GlassStyle drawStyle = alpha < 1f ? base.copy().opacity(base.getOpacity() * alpha) : base;
        ctx.glass().dimensions(gx, gy, gw, gh)
                .cornerRadius(Math.min(cornerRadius * (1f + press), Math.min(gw, gh) / 2f))
                .style(drawStyle)
                .hover(field_22763 ? hoverAnim : 0f)
                .stretch(warpX, warpY)
                .extract();

        if (label.isEmpty() && iconItem == null) return;

        // The label's stretched glyphs reshape under hover, so warm them here.
        if (shouldHover && !label.isEmpty()) Fonts.SFPRO_DISPLAY.warmStretched(textSize);
        // An above-panel pill lifts its icon/label through the popover queue so the
        // glyphs paint over the panel frame; otherwise it uses the plain in-band queue.
        lift(popoverContent, () -> {
            if (iconItem != null) extractIcon(ctx, alpha);
            if (!label.isEmpty()) extractLabel(ctx, alpha);
        });
    }

    /** Draws {@link #iconItem} centered at {@link #ICON_SIZE_RATIO} of the button's bounds with the same press stretch as the glass. */
    private void extractIcon(WLGraphics2D ctx, float alpha) {
        float press = UiStyle.minecraft() ? 0f : PRESS_GROW * pressAnim;
        float growX = method_25368() * press / 2f, growY = method_25364() * press / 2f;
        float gx = method_46426() - growX, gy = method_46427() - growY;
        float gw = Math.max(1f, method_25368() + growX * 2f), gh = Math.max(1f, method_25364() + growY * 2f);
        float size = Math.min(method_25368(), method_25364()) * ICON_SIZE_RATIO;
        float ix = method_46426() + (method_25368() - size) / 2f;
        float iy = method_46427() + (method_25364() - size) / 2f;
        float a = alpha * (iconDimmed ? DIMMED_ICON_ALPHA : 1f);
        var itemScreenRect = ContentStretch.of(
                ctx.pose(), gx, gy, gw, gh, warpX, warpY, 1f + press);
        ContentStretch.run(itemScreenRect,
                () -> ListIcons.extractItem(ctx, iconItem, ix, iy, size, a));
    }

    /** Draws the label optically centered on the button with the same press stretch as the glass. */
    private void extractLabel(WLGraphics2D ctx, float alpha) {
        float press = UiStyle.minecraft() ? 0f : PRESS_GROW * pressAnim;
        float growX = method_25368() * press / 2f, growY = method_25364() * press / 2f;
        float gx = method_46426() - growX, gy = method_46427() - growY;
        float gw = Math.max(1f, method_25368() + growX * 2f), gh = Math.max(1f, method_25364() + growY * 2f);
        float size = textSize;
        float textWidth = Fonts.SFPRO_DISPLAY.width(label, size);
        float cx = method_46426() + method_25368() / 2f, cy = method_46427() + method_25364() / 2f;
        float tx = cx - textWidth / 2f - OPTICAL_CENTER_NUDGE * size;
        float capHeight = size * CAP_HEIGHT_RATIO;
        float baseline = cy + capHeight * 0.5f;
        float ty = Fonts.SFPRO_DISPLAY.topForBaseline(baseline, size) - BASELINE_LIFT * uiScale;
        int color = ColorUtils.withAlpha(field_22763 ? Theme.get().label() : Theme.get().tertiaryLabel(), alpha);
        ContentStretch.run(ContentStretch.of(ctx.pose(), gx, gy, gw, gh, warpX, warpY, 1f + press),
                () -> Fonts.SFPRO_DISPLAY.extract(ctx, label, tx, ty, size, color));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() == 0 && field_22763 && method_25405(event.x(), event.y())) {
            pressed = true;
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        return pressed;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (!pressed) return false;
        pressed = false;
        if (method_25405(event.x(), event.y()) && onRelease != null) onRelease.run();
        return true;
    }
}
