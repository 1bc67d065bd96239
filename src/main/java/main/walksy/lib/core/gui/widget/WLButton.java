package main.walksy.lib.core.gui.widget;

import java.util.concurrent.atomic.AtomicLong;

import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.style.UiStyle;
import main.walksy.lib.core.gui.widget.options.control.LiquidKnob;
import main.walksy.lib.core.platform.WLClient;
import main.walksy.lib.core.platform.input.KeyEvent;
import main.walksy.lib.core.platform.input.MouseButtonEvent;
import main.walksy.lib.core.render.ContentStretch;
import main.walksy.lib.core.render.DevicePixels;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.MathUtils;

import net.minecraft.class_2561;
import net.minecraft.class_3532;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Glass button: a glass chip with a centered label. While pressed it grows slightly, and dragging
 * the held cursor past its edge warps it toward the cursor.
 *
 * <p>Corner radius is a literal pixel value ({@link #setCornerRadius}); {@link #method_49606}
 * drives the hover sheen. When inactive, it is drawn with {@linkplain GlassStyle#inactive inactive}
 * glass and a dimmed label.</p>
 */
public class WLButton extends WLWidget {

    private static final AtomicLong FADE_KEYS = new AtomicLong(11564801L);

    private static final float HOVER_SPEED = 14.0f;
    private static final float PRESS_IN_SPEED = 22.0f;
    private static final float PRESS_OUT_SPEED = 14.0f;
    private static final float PRESS_GROW = 0.06f;
    private static final float WARP_MAX = 8.0f;
    private static final float WARP_REACH = 26.0f;
    static final float WARP_SPEED = 16.0f;
    private static final float BASELINE_CENTER = 0.572f;

    private String label;
    private PressAction onPress;
    private float cornerRadius;
    private float textSize;
    private int textColor = ColorUtils.withAlpha(Theme.get().label(), 0.95f);
    private int textColorHovered = Theme.get().label();

    private GlassStyle style;
    private final float uiScale;

    private float hoverAnim;
    private float pressAnim;
    private float warpX;
    private float warpY;
    @Nullable
    private ContentStretch stretch;
    private boolean armed;
    private boolean flat;

    private static final float ICON_REFRACTION_THICKNESS_RATIO = 1.0f / 3.0f;

    /** A labelled button using the knob glass style. */
    public WLButton(int x, int y, int width, int height, String label, PressAction onPress) {
        this(x, y, width, height, label, onPress, false);
    }

    /** An icon button with no label, using the bevelled knob glass style. */
    public static WLButton icon(int x, int y, int width, int height, PressAction onPress) {
        return new WLButton(x, y, width, height, "", onPress, true);
    }

    /** {@code iconScale} selects the bevelled knob style instead of the plain knob style. */
    protected WLButton(int x, int y, int width, int height, String label, PressAction onPress, boolean iconScale) {
        super(x, y, width, height);
        this.label = label == null ? "" : label;
        this.onPress = onPress;
        this.uiScale = WLScreen.uiScaleFactor();
        this.cornerRadius = 0.5f * Math.min(width, height);
        this.textSize = class_3532.method_15363(height * 0.5f, Type.CAPTION1.size() * this.uiScale, Type.TITLE2.size() * this.uiScale);
        this.style = (iconScale ? LiquidKnob.bevelKnobStyle(10) : ResetButton.knobStyle(10)).fadeKey(FADE_KEYS.incrementAndGet());
        method_25355(class_2561.method_43470(this.label));
    }

    /**
     * Sets an icon button's refraction thickness from its on-screen diameter, converted to unscaled
     * units: thickness ≈ diameter × {@link #ICON_REFRACTION_THICKNESS_RATIO}, at least 1.
     */
    public static void sizeIconRefraction(GlassStyle style, float diameter) {
        float authored = diameter / Math.max(0.01f, WLScreen.uiScaleFactor());
        style.refractionThickness(Math.max(1.0f, authored * ICON_REFRACTION_THICKNESS_RATIO));
    }

    /** The default {@link SearchBar SearchBar} glass style at layer 10. */
    public static GlassStyle defaultStyle() {
        return SearchBar.defaultStyle().layer(10);
    }

    /** Applies the lens settings used for a button placed over a panel. */
    public static GlassStyle panelLens(GlassStyle style) {
        return style.refractionStrength(1.2f)
                .refractionThickness(14.0f)
                .refractionFactor(2.0f)
                .refractionDispersion(4.0f);
    }

    /**
     * Resets hover/press animation and warp to zero, drops the content stretch and releases the
     * armed press, so no held or warped state carries over.
     */
    public void settleInteraction() {
        hoverAnim = 0.0f;
        pressAnim = 0.0f;
        warpX = 0.0f;
        warpY = 0.0f;
        stretch = null;
        armed = false;
    }

    @Override
    protected void extract(WLGraphics2D graphics, int mouseX, int mouseY, float partialTick) {
        float dt = WLRenderSystem.frameDeltaSeconds();
        boolean hovered = method_49606() && field_22763;
        // Polled release: a press armed on this button fires only when the cursor is still over it
        // (drag-off cancels), even if the release event never reaches the widget.
        if (armed && !isLeftMouseDown()) {
            armed = false;
            if (hovered) {
                WLClient.schedule(this::fire);
            }
        }
        boolean held = armed;

        WLRenderSystem.cursors().requestControl(method_49606() || held, field_22763);

        hoverAnim = MathUtils.approach(hoverAnim, (hovered || held && field_22763) ? 1f : 0f, HOVER_SPEED, dt);
        pressAnim = MathUtils.approach(pressAnim, held ? 1f : 0f, held ? PRESS_IN_SPEED : PRESS_OUT_SPEED, dt);
        // While held, a cursor dragged past the edge bends the glass toward it; otherwise the warp unwinds.
        warpX = MathUtils.approach(warpX, held ? warpTarget(mouseX, method_46426() + method_25368() / 2f, method_25368() / 2f, uiScale) : 0f, WARP_SPEED, dt);
        warpY = MathUtils.approach(warpY, held ? warpTarget(mouseY, method_46427() + method_25364() / 2f, method_25364() / 2f, uiScale) : 0f, WARP_SPEED, dt);

        float alpha = class_3532.method_15363(this.getAlpha(), 0.0f, 1.0f);
        if (alpha <= 0.001f) {
            stretch = null;
            return;
        }

        boolean plain = this.flat || UiStyle.minecraft();
        float grow = plain ? 0f : PRESS_GROW * pressAnim;
        float warpX = plain ? 0f : this.warpX;
        float warpY = plain ? 0f : this.warpY;
        float growX = method_25368() * grow / 2f;
        float growY = method_25364() * grow / 2f;
        float gx = this.method_46426() - growX;
        float gy = this.method_46427() - growY;
        float gw = Math.max(1.0f, this.method_25368() + growX * 2f);
        float gh = Math.max(1.0f, this.method_25364() + growY * 2f);

        // The glass and the label share one warped, grown rect: install the content stretch before
        // the glass draw so the label below maps into the same rect.
        stretch = ContentStretch.of(graphics.pose(), gx, gy, gw, gh, warpX, warpY, 1f + grow);

        GlassStyle base = (field_22763 ? style : GlassStyle.inactive(style)).scaled(this.uiScale);
        GlassStyle drawStyle = alpha < 1f ? base.opacity(base.getOpacity() * alpha) : base;
        graphics.glass()
                .dimensions(gx, gy, gw, gh)
                .cornerRadius(Math.min(cornerRadius * (1f + grow), Math.min(gw, gh) / 2f))
                .style(drawStyle)
                .hover(field_22763 && !this.flat ? hoverAnim : 0f)
                .stretch(warpX, warpY)
                .extract();

        if (label.isEmpty()) {
            return;
        }

        float size = textSize;
        float textWidth = Fonts.SFPRO_DISPLAY.width(label, size);
        if (hovered) {
            Fonts.SFPRO_DISPLAY.warmStretched(size);
        }
        float centerX = method_46426() + method_25368() / 2f;
        float centerY = method_46427() + method_25364() / 2f;
        boolean pixelated = Fonts.SFPRO_DISPLAY.pixelated(size);
        float tx = pixelated
                ? Fonts.SFPRO_DISPLAY.leftForPixelCenter(centerX, label, size)
                : centerX - textWidth / 2f;
        float ty = pixelated
                ? Fonts.SFPRO_DISPLAY.topForPixelCenter(centerY, size)
                : centerY - BASELINE_CENTER * size;
        int color = ColorUtils.lerpColor(textColor, textColorHovered, hoverAnim);
        if (!field_22763) {
            // Inactive labels are drawn at half alpha.
            color = ColorUtils.withAlpha(color, 0.5f);
        }
        int labelColor = ColorUtils.withAlpha(color, alpha);
        boolean twoPass = style.getLayer() > 30;
        // Lift the label only for buttons on layers above 30.
        ResetButton.lift(twoPass, style.getLayer(), () -> stretchContent(() ->
                Fonts.SFPRO_DISPLAY.extract(graphics, label, tx, ty, size, labelColor)));
    }

    // ----- input -----

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // Just arm; firing happens on release, either here in onRelease or via the release poll in extract.
        armed = true;
    }

    @Override
    public void onRelease(MouseButtonEvent event) {
        // Only a release that follows a press on this button fires, and only when active and inside.
        if (!armed) {
            return;
        }
        armed = false;
        if (field_22763 && method_25405(event.x(), event.y())) {
            fire();
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!field_22763 || !field_22764) {
            return false;
        }
        int key = event.key();
        if (key != GLFW.GLFW_KEY_ENTER && key != GLFW.GLFW_KEY_KP_ENTER && key != GLFW.GLFW_KEY_SPACE) {
            return false;
        }
        activateFromKeyboard();
        return true;
    }

    private void fire() {
        if (onPress != null) {
            onPress.onPress(this);
        }
    }

    /** Keyboard activation bypasses the armed/mouse flow entirely — it's never "held". */
    private void activateFromKeyboard() {
        pressAnim = 1f;
        fire();
    }

    /** True while the left mouse button is down, as reported by the mouse handler. */
    static boolean isLeftMouseDown() {
        return WalksyLib.getInstance().getMouseHandler().isLeftDown();
    }

    // ----- label / style -----

    public WLButton setLabel(String label) {
        this.label = label == null ? "" : label;
        method_25355(class_2561.method_43470(this.label));
        return this;
    }

    public WLButton setOnPress(PressAction onPress) {
        this.onPress = onPress;
        return this;
    }

    public WLButton setCornerRadius(float radiusPx) {
        this.cornerRadius = Math.max(0.0f, radiusPx);
        return this;
    }

    public float getCornerRadius() {
        return cornerRadius;
    }

    public WLButton setTextSize(float size) {
        this.textSize = Math.max(DevicePixels.snapSizeY(0.0f), size);
        return this;
    }

    public WLButton setTextColor(int color) {
        this.textColor = color;
        return this;
    }

    public WLButton setTextColor(int color, int hoveredColor) {
        this.textColor = color;
        this.textColorHovered = hoveredColor;
        return this;
    }

    public String getLabel() {
        return label;
    }

    public GlassStyle style() {
        return style;
    }

    /** Run {@code body} with the hover/press content stretch installed if one was extracted. */
    public void stretchContent(Runnable body) {
        ContentStretch.run(stretch, body);
    }

    /** True between a press on this button and its release. */
    public boolean isArmed() {
        return armed;
    }

    /**
     * Render this button flat — no lens, no hover sheen, no grow or warp — while keeping its
     * click and keyboard input. Returns {@code this} for chaining.
     */
    public WLButton flat() {
        // extract reads `flat` live, so the grow, warp and hover stay off regardless of the style.
        this.flat = true;
        // Replace the style with the default one, keeping layer and fade key, and zero every lens,
        // bevel, edge, glare, fresnel and rim effect.
        this.style = defaultStyle().layer(this.style.getLayer()).fadeKey(this.style.getFadeKey());
        this.style.refractionStrength(0f)
                .refractionThickness(0f)
                .refractionReach(0f)
                .refractionDispersion(0f)
                .refractionFactor(1f)
                .bevel(0f)
                .lensFold(0f)
                .brightEdge(0f)
                .edgeDarken(0f)
                .innerShadow(0f)
                .glareFactor(0f)
                .glareRange(0f)
                .fresnelFactor(0f)
                .fresnelRange(0f)
                .rimLight(Theme.get().rimLightColor(), 0f);
        return this;
    }

    /**
     * Delivers a mouse release to a button that is currently armed.
     *
     * @param button the button (or null)
     * @param event the mouse event
     * @return true if the button was armed and received the release
     */
    public static boolean release(@Nullable WLButton button, MouseButtonEvent event) {
        if (button != null && button.isArmed()) {
            button.mouseReleased(event);
            return true;
        }
        return false;
    }

    // ----- interaction -----

    /** Called when the button is activated by a click or the keyboard. */
    @FunctionalInterface
    public interface PressAction {
        void onPress(WLButton button);
    }

    // ----- press warp -----

    /** The px this axis warps under a held cursor: nothing while the cursor is within the half-extent, then a softened clamp toward {@code WARP_MAX}. {@code pos} = mouse, {@code c} = center, {@code h} = half-extent. */
    static float warpTarget(double pos, float c, float h, float uiScale) {
        float d = (float) pos - c;
        float overshoot = Math.abs(d) - h;
        if (overshoot <= 0f) {
            return 0f;
        }
        float tt = overshoot / (WARP_REACH * uiScale);
        return Math.signum(d) * WARP_MAX * uiScale * (tt / (1f + tt));
    }

}
