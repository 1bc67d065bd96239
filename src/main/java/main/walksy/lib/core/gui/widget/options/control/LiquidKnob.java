package main.walksy.lib.core.gui.widget.options.control;

import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.UiStyle;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.MathUtils;

import net.minecraft.class_3532;

/**
 * Shared 1-D "liquid knob" simulation: the glide, material and stretch physics plus the glass specs a
 * slider-like control needs. The owning widget keeps a LiquidKnob and calls {@link #extract} every frame.
 *
 * <p><b>Three springs:</b>
 * <ul>
 *   <li>{@code posSpring} advances toward the target fraction every frame ({@link #DRAG_STIFFNESS} fast chase
 *       while dragging, {@link #SETTLE_STIFFNESS} slower settle otherwise).</li>
 *   <li>{@code stretchSpring} drives an extra horizontal stretch proportional to |posSpring.velocity|
 *       ({@link #STRETCH_PER_VELOCITY}, scaled to px).</li>
 *   <li>{@code sizeSpring} drives the press-size amount: a spring while pressed
 *       ({@link #SIZE_STIFFNESS}/{@link #SIZE_DAMPING}), a fixed-speed approach after release.</li>
 * </ul>
 *
 * <p><b>Material amount</b> (0 regular -> 1 full liquid glass): rises while pressed and while the position
 * spring still lags its target; the rendered style is {@link GlassStyle#lerp} of the rest style and the glass
 * style by this amount, so size and material fade together.
 *
 * <p>Scale ({@link GlassStyle#scaled}) and opacity ({@link GlassStyle#opacity}) are applied per extract.
 */
public final class LiquidKnob {

    // --- Glide physics.
    static final float DRAG_STIFFNESS   = 300f;
    static final float DRAG_DAMPING     = 34.6f;  // ~critical
    static final float SETTLE_STIFFNESS = 120f;
    static final float SETTLE_DAMPING   = 15f;    // under-critical

    // --- Velocity stretch (under-damped spring).
    private static final float STRETCH_STIFFNESS  = 150f;
    private static final float STRETCH_DAMPING    = 9f;
    private static final float STRETCH_PER_VELOCITY = 0.035f;  // px stretch per px/s of knob speed
    private static final float MAX_KNOB_STRETCH   = 4f;        // max stretch target, in unscaled px

    // --- Height squash cap — a stretched knob squashes at most to this scale.
    private static final float MIN_HEIGHT_SCALE = 0.8f;

    // --- Availability fade — the non-active tint mix toward the track colour.
    private static final float DISABLED_MIX = 0.5f;

    // --- Material state machine — how far the knob is blended toward the glass style.
    /** /s approach speed TOWARD full material. */
    static final float MATERIAL_IN_SPEED = 20f;
    /** /s approach speed TOWARD regular glass. */
    static final float MATERIAL_OUT_SPEED = 12f;
    /** Remaining glide distance (in travel fractions) at which the glide feeds full material. */
    static final float MELT_BLEND_SPAN = 0.4f;

    // --- Size spring — the materialAmount -> size follow while pressed.
    static final float SIZE_STIFFNESS = 400f;
    static final float SIZE_DAMPING   = 20f;  // under-critical

    // --- Size follow while RELEASED — a plain approach at this fixed speed instead of the spring.
    static final float SIZE_FOLLOW_SPEED = 40f;

    /** Material amount above which the lens (reach/thickness) of the 2-D knob opens. */
    static final float REACH_GATE_START = 0.85f;

    private final Spring1D posSpring;          // 0..1 travel position
    private final Spring1D stretchSpring;      // extra width from knob speed
    private float materialAmount;              // 0 regular -> 1 full liquid glass
    private final Spring1D sizeSpring;         // materialAmount -> press size
    private final float uiScale;
    private final float widthRatio;            // pressed knob width relative to its height
    private float restWidthRatio;              // at-rest knob width relative to its height
    private final GlassStyle restStyle;        // regular glass (zero refraction)
    private final GlassStyle glassStyle;       // full-refraction spec
    private final long fadeKey;
    private float availFade = 1f;              // availability crossfade

    /** The knob accent colour, read from the current theme. */
    public static int ACCENT_COLOR() { return main.walksy.lib.core.gui.style.Theme.get().accentRgb(); }

    /** Fade the knob body toward the track colour while unavailable. 1 = fully active (the default). */
    public void setAvailability(float amount) {
        this.availFade = Math.max(0f, Math.min(1f, amount));
    }

    /** Non-active (unavailable) appearance, derived from the caller's spec each call, never cached. */
    static GlassStyle dimmed(GlassStyle style, float availFade) {
        if (availFade >= 0.999f) return style;
        GlassStyle dim = GlassStyle.inactive(style);
        dim.tint(ColorUtils.lerpColor(dim.getTintColor(),
                main.walksy.lib.core.gui.style.Theme.get().trackFillSolid(), DISABLED_MIX),
                Math.max(dim.getTintAlpha(), main.walksy.lib.core.gui.style.Theme.tintAlpha(0.9f)));
        // At availFade ~0 the inactive spec is used as is; otherwise blend back toward the active style.
        GlassStyle result;
        if (availFade <= 0.001f) {
            result = dim;
        } else {
            result = GlassStyle.lerp(dim, style, availFade);
        }
        // Keep the caller's layer and fade key.
        result.layer(style.getLayer());
        if (style.hasFadeKey()) result.fadeKey(style.getFadeKey());
        return result;
    }

    static final class Spring1D {
        private static final float MAX_STEP = 1f / 240f;
        float value, velocity;
        Spring1D(float initial) { this.value = initial; }

        /** Semi-implicit Euler toward {@code target}, sub-stepped so large dt stays stable. */
        void step(float target, float stiffness, float damping, float dt) {
            if (UiStyle.minecraft()) {
                // Minecraft style: snap instantly, with velocity zero so the resting state is exact.
                this.value = target;
                this.velocity = 0f;
                return;
            }
            if (dt <= 0f) return;
            int steps = (int) Math.ceil(dt / MAX_STEP);
            float h = dt / steps;
            for (int i = 0; i < steps; i++) {
                float acceleration = (target - value) * stiffness - velocity * damping;
                velocity += acceleration * h;
                value += velocity * h;
            }
        }
    }

    /** The default knob layer. */
    public static int knobLayer() { return 12; }

    public LiquidKnob(float initial01, float widthRatio, float uiScale, long fadeKey) {
        this(initial01, widthRatio, uiScale, fadeKey, knobLayer());
    }

    public LiquidKnob(float initial01, float widthRatio, float uiScale, long fadeKey, int knobLayer) {
        this(initial01, widthRatio, uiScale, fadeKey, knobLayer, false);
    }

    /** @param overAccent whether the knob renders over an accent fill (uses {@link #toggleBevelKnobStyle}). */
    public LiquidKnob(float initial01, float widthRatio, float uiScale, long fadeKey, int knobLayer,
                      boolean overAccent) {
        this.posSpring = new Spring1D(initial01);
        this.stretchSpring = new Spring1D(0f);
        this.sizeSpring = new Spring1D(0f);
        this.widthRatio = widthRatio;
        this.restWidthRatio = widthRatio;
        this.uiScale = uiScale;
        this.fadeKey = fadeKey;
        this.restStyle = restKnobStyle(knobLayer);
        this.glassStyle = overAccent ? toggleBevelKnobStyle(knobLayer)
                : bevelKnobStyle(knobLayer);
    }

    /** Set the AT-REST knob width as a fraction of its height. The pressed size still uses
     *  {@code widthRatio} × height. */
    LiquidKnob restWidthRatio(float ratio) { this.restWidthRatio = ratio; return this; }

    /** Rest = plain tinted body with refraction, fresnel, glare and rim light off, outlined by a directional
     *  outline. */
    static GlassStyle restKnobStyle(int knobLayer) {
        return new GlassStyle().layer(knobLayer)
                .blurRadius(0).tint(Theme.get().knobBody(), 1.25f)
                .refractionStrength(0f).refractionThickness(0f).refractionFactor(1f).refractionDispersion(0f)
                .refractionReach(0f)
                .fresnelRange(0f).fresnelHardness(0f).fresnelFactor(0f)
                .glareRange(0f).glareHardness(0f)
                .brightEdge(0f).sideDarken(0, 0f)
                .rimLight(Theme.get().rimLightColor(), 0f)
                .innerShadow(0f)
                .outlineDirectional(Theme.get().outlineWidth(), Theme.get().shadowColor(), 0f, 0f, 0f, 0f);
    }

    /** The refracting knob glass. Opacity is NOT baked here — it's per-extract ({@link #extract}). */
    static GlassStyle glassKnobStyle(int knobLayer) {
        return new GlassStyle().layer(knobLayer)
                .blurRadius(0).tint(Theme.get().controlTint(), Theme.get().controlTintAlpha())
                .refractionStrength(1f).refractionThickness(3f)
                .refractionFactor(1f).refractionDispersion(3f).refractionReach(0.2f)
                .fresnelRange(8f).fresnelHardness(6f).fresnelFactor(20f)
                .glareRange(6f).glareHardness(9f)
                .brightEdge(0.45f).edgeDarken(0f)
                .rimLight(Theme.get().rimLightColor(), 0f)
                .standardShadowDirectional(Theme.get().outlineWidth(), Theme.get().shadowColor(), Theme.get().outlineAlpha());
    }

    /** The bevel-knob spec: untinted body, bevel off, refraction on a thin slab, fresnel/glare off,
     *  bright edge on, standard directional shadow. */
    public static GlassStyle bevelKnobStyle(int knobLayer) {
        return new GlassStyle().layer(knobLayer)
                .blurRadius(0).tint(Theme.get().knobBody(), 0f)
                .bevel(0f).refractionReach(0.3f)
                .refractionThickness(2f).refractionFactor(1.6f).refractionDispersion(10f)
                .fresnelRange(0f).fresnelFactor(0f)
                .glareRange(0f).glareHardness(0f)
                .lensFold(1f).refractionShift(0f).edgeDarken(0f)
                .brightEdge(0.45f).sideDarken(0, 0f)
                .rimLight(Theme.get().rimLightColor(), 0f)
                .standardShadowDirectional(Theme.get().outlineWidth(), Theme.get().shadowColor(), Theme.get().outlineAlpha());
    }

    /** Knob spec used over an accent fill; currently identical to {@link #bevelKnobStyle}. */
    public static GlassStyle toggleBevelKnobStyle(int knobLayer) {
        return bevelKnobStyle(knobLayer);
    }

    /** Flat, non-refracting track body. */
    public static GlassStyle grayTrackStyle() {
        return new GlassStyle().layer(10)
                .blurRadius(0).tint(Theme.get().trackFill(), Theme.get().trackFillAlpha())
                .refractionStrength(0f).refractionThickness(0f).refractionFactor(1f).refractionDispersion(0f)
                .fresnelRange(0f).fresnelHardness(0f).fresnelFactor(0f)
                .glareRange(0f).glareHardness(0f).edgeDarken(0f).brightEdge(0f)
                .rimLight(Theme.get().rimLightColor(), 0f)
                .shadow(0f, 0f, 0f, 0f).shadowColor(Theme.get().shadowColor(), 0f);
    }

    public static GlassStyle accentFillStyle() {
        return grayTrackStyle().layer(11)
                .tint(ACCENT_COLOR(), 1.25f)
                .shadow(0f, 0f, 0f, 0f).shadowColor(Theme.get().shadowColor(), 0f);
    }

    /** The knob's spring position — its current travel fraction, not the target. */
    public float position01() { return posSpring.value; }

    /** Live spring state: position and velocity. */
    float springValue() { return posSpring.value; }
    float springVelocity() { return posSpring.velocity; }

    /** Restore the position spring's state. */
    void seedSpring(float value, float velocity) {
        posSpring.value = value;
        posSpring.velocity = velocity;
    }

    /** Reset material, size and stretch to rest. */
    void settle() {
        this.materialAmount = 0f;
        this.sizeSpring.value = 0f;
        this.sizeSpring.velocity = 0f;
        this.stretchSpring.value = 0f;
        this.stretchSpring.velocity = 0f;
    }

    /**
     * One knob step: advance the springs, then extract the blob. The caller re-calls this every frame with
     * the fraction it wants ({@code target01}) and the knob animates toward it.
     *
     * @param dt          the widget's frame delta
     * @param target01    the target value fraction (0..1)
     * @param pressed     held — grows the blob toward the pressed size
     * @param dragging    chase fast ({@link #DRAG_STIFFNESS}) vs settle slow ({@link #SETTLE_STIFFNESS})
     * @param travelMin   track x at fraction 0
     * @param travelMax   track x at fraction 1
     * @param centerY     the knob's vertical center
     * @param restH       at-rest knob height
     * @param pressH      pressed knob height
     * @param alpha       multiplied into the style's opacity
     */
    public void extract(WLGraphics2D graphics, float dt, float target01, boolean pressed,
                        boolean dragging, float travelMin, float travelMax,
                        float centerY, float restH, float pressH, float alpha) {
        if (!Float.isFinite(dt) || dt < 0f) dt = 0f;
        // --- Glide-material state + geometry (see class doc).
        posSpring.step(target01, dragging ? DRAG_STIFFNESS : SETTLE_STIFFNESS,
                dragging ? DRAG_DAMPING : SETTLE_DAMPING, dt);
        if (!Float.isFinite(posSpring.value)) { posSpring.value = target01; posSpring.velocity = 0f; }
        // The remaining glide distance feeds the material, so the knob reads as glass while it still slides.
        float dist01 = Math.abs(posSpring.value - target01);
        float blend = class_3532.method_15363(dist01 / MELT_BLEND_SPAN, 0f, 1f);
        float goalMat = UiStyle.minecraft() ? 0f // Minecraft style: no material
                : (pressed ? 1f : blend);
        materialAmount = MathUtils.approach(materialAmount, goalMat,
                goalMat > materialAmount ? MATERIAL_IN_SPEED : MATERIAL_OUT_SPEED, dt);
        if (pressed) {
            // Pressed: the size follows the material with a spring.
            sizeSpring.step(materialAmount, SIZE_STIFFNESS, SIZE_DAMPING, dt);
        } else {
            // Released: a plain approach home, NOT the spring above. See SIZE_FOLLOW_SPEED.
            sizeSpring.value = MathUtils.approach(sizeSpring.value, materialAmount, SIZE_FOLLOW_SPEED, dt);
            sizeSpring.velocity = 0f;
        }
        if (!Float.isFinite(sizeSpring.value)) { sizeSpring.value = materialAmount; sizeSpring.velocity = 0f; }
        float bulge = Math.max(0f, Math.min(1.25f, sizeSpring.value));

        // --- Velocity stretch along the travel axis.
        float travel = travelMax - travelMin;
        float velPx = Math.abs(posSpring.velocity) * travel;
        float goalStretch = Math.min(MAX_KNOB_STRETCH * uiScale, velPx * STRETCH_PER_VELOCITY);
        stretchSpring.step(goalStretch, STRETCH_STIFFNESS, STRETCH_DAMPING, dt);
        if (!Float.isFinite(stretchSpring.value)) { stretchSpring.value = 0f; stretchSpring.velocity = 0f; }
        else stretchSpring.value = Math.min(stretchSpring.value, MAX_KNOB_STRETCH * 1.5f * uiScale);
        float extraStretch = Math.max(0f, stretchSpring.value);
        float baseH = restH + (pressH - restH) * bulge;
        float ratio = restWidthRatio + (widthRatio - restWidthRatio) * Math.min(1f, bulge);
        float baseW = baseH * ratio;
        // Stretched width -> the height gives way, down to MIN_HEIGHT_SCALE.
        float heightScale = Math.max(MIN_HEIGHT_SCALE, baseW / (baseW + extraStretch));
        float height = baseH * heightScale;
        float width = baseW + extraStretch;

        float centerX = travelMin + travel * class_3532.method_15363(posSpring.value, 0f, 1f);
        float x = centerX - width / 2f;
        float y = centerY - height / 2f;

        GlassStyle blobStyle = GlassStyle.lerp(restStyle, glassStyle, materialAmount);
        blobStyle = dimmed(blobStyle, availFade);
        blobStyle = blobStyle.fadeKey(fadeKey).scaled(uiScale).opacity(blobStyle.getOpacity() * alpha);
        graphics.glass().dimensions(x, y, width, height)
                .cornerRadius(height / 2f)   // fully rounded
                .style(blobStyle)
                .extract();
    }

}
