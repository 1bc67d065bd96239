/*
 * Holds one glass surface's visual settings, built by chaining setters that each return the same
 * instance. Most numeric settings are paired with a has-flag, and their getters fall back to live
 * values from WLRenderSystem.glassAnim() or to fixed defaults while that flag is unset, so an
 * unset setting follows the global animation state. Derived styles are built from copy(): flat(),
 * inactive(), scaled(), hoverDarken() and lerp() read through the getters, which makes the
 * settings they touch explicit. Negative shadow expand and shadow factor values encode outline and
 * directional modes, and lerp() interpolates across those modes without mixing them.
 */
package main.walksy.lib.core.render.glass.api;

import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.render.DevicePixels;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.utils.ColorUtils;

import net.minecraft.class_3532;

import org.joml.Matrix3x2fc;

/**
 * Setters clamp their input where a range applies, so getters always return values in that range.
 * Any new field must also be added to copy() and, if it should animate, to lerp().
 */
public final class GlassStyle {

    // Flat translucent surface used as the inactive form when no active style is given.
    public static final GlassStyle INACTIVE = new GlassStyle().tint(Theme.get().flatSurface(), 0.3f);
    /**
     * Tint alpha that inactive() applies when the source's own tint alpha is effectively zero.
     */
    private static final float INACTIVE_FILL_ALPHA = 0.3f;

    /**
     * Each has-flag records an explicit setting. While it is false, the matching getter returns a
     * global or default value instead of the field.
     */
    private boolean hasTint;
    private int tintColor;
    private float tintAlpha;

    private boolean hasSmoothing;
    private float smoothingFactor;

    private boolean hasBlurRadius;
    private int blurRadius;
    private boolean blurFalloff;
    private boolean hasLayer;
    private int layer;
    private boolean hasFadeKey;
    private long fadeKey;

    private boolean hasShadowExpand;
    private float shadowExpand;
    private boolean hasShadowFactor;
    private float shadowFactor;
    private boolean hasShadowOffset;
    private float shadowOffsetX, shadowOffsetY;
    private boolean hasShadowColor;
    private int shadowColor;
    private float shadowColorAlpha;

    private boolean hasRefStrength;
    private float refStrength;
    private boolean hasRefThickness;
    private float refThickness;
    private boolean hasRefFactor;
    private float refFactor;
    private boolean hasRefDispersion;
    private float refDispersion;

    private boolean hasRefFresnelRange;
    private float refFresnelRange;
    private boolean hasRefFresnelHardness;
    private float refFresnelHardness;
    private boolean hasRefFresnelFactor;
    private float refFresnelFactor;

    private boolean hasGlareRange;
    private float glareRange;
    private boolean hasGlareHardness;
    private float glareHardness;
    private boolean hasGlareConvergence;
    private float glareConvergence;
    private boolean hasGlareOppositeFactor;
    private float glareOppositeFactor;
    private boolean hasGlareFactor;
    private float glareFactor;
    private boolean hasGlareAngleRad;
    private float glareAngleRad;

    /**
     * Edge darken magnitude is signed: positive from edgeDarken(), negative from sideDarken(). The
     * colour has no flag and defaults to black.
     */
    private boolean hasEdgeDarken; private float edgeDarken; private int edgeDarkenColor = 0x000000;

    /**
     * Bright edge and rim light colour keep their own defaults (1 and white), which matter when
     * the flag is unset.
     */
    private boolean hasBrightEdge; private float brightEdgeStrength = 1f;
    private boolean hasRimLight; private float rimLightIntensity; private int rimLightColor = 0xFFFFFF;
    /**
     * Fields from here on have no has-flag: their stored value is always what the getter returns,
     * and setters clamp each to its range.
     */
    private float opacity = 1f;
    private float refractionReach = 0f;
    private float bevelHeight = 0f;
    private float refractionShift = 0f;
    private float innerShadow = 0f;
    private float lensFold = 0f;
    private boolean bakesText = true;
    private boolean softLens = false;
    private float textScale = 1f;
    private float textRefract = 1f;

    // Tone mapping floor and ceiling, each clamped to 0..1.
    private float toneFloor = 0f;
    /**
     * Both tone bounds default to 0.
     */
    private float toneCeiling = 0f;

    // Chromatic aberration strength, clamped to 0..1.
    private float chroma = 1f;

    /**
     * True once pixel-sized fields are in native pixels, either through scaled() or through
     * nativePixels() without any scaling.
     */
    private boolean scaleApplied;

    public boolean isScaleResolved() { return scaleApplied; }
    /**
     * Only marks the style as already resolved; no values change.
     */
    public GlassStyle nativePixels() { this.scaleApplied = true; return this; }

    /**
     * Darkening mix used by hoverDarken() when tint alpha is at or below HOVER_REFERENCE_ALPHA.
     */
    private static final float HOVER_DARKEN_MIX = 0.5f;

    private static final float HOVER_DARKEN_ALPHA = 0.02f;

    private static final float HOVER_REFERENCE_ALPHA = 0.175f;

    /**
     * Upper bound for tint alpha after hoverDarken() raises it.
     */
    private static final float TINT_ALPHA_CEILING = 1.25f;

    public static GlassStyle create() { return new GlassStyle(); }

    /**
     * Builds a new style from getter values, so an unset field on either side takes its global or
     * default value. The result has nearly every setting marked explicit. Booleans, the layer and
     * other discrete choices switch from a to b at t = 0.5. The result carries no fade key.
     */
    public static GlassStyle lerp(GlassStyle a, GlassStyle b, float t) {
        // Clamping t keeps every blend within the endpoints. For example, t = 1.4 acts as 1.
        t = Math.max(0f, Math.min(1f, t));
        GlassStyle s = new GlassStyle();
        // The result counts as resolved only when both inputs are.
        s.scaleApplied = a.scaleApplied && b.scaleApplied;

        s.tint(lerpColor(a.getTintColor(), b.getTintColor(), t),
                class_3532.method_16439(t, a.getTintAlpha(), b.getTintAlpha()));

        s.smoothing(class_3532.method_16439(t, a.getSmoothing(), b.getSmoothing()));
        // The blended radius is rounded back to an int. blurRadius() then clamps it to at least 0.
        s.blurRadius(Math.round(class_3532.method_16439(t, a.getBlurRadius(), b.getBlurRadius())));
        s.blurFalloff(t < 0.5f ? a.hasBlurFalloff() : b.hasBlurFalloff());
        s.layer(t < 0.5f ? a.getLayer() : b.getLayer());

        // A negative expand marks an outline width and a negative factor marks a directional
        // shadow. Blending across the sign would pass through zero and mix the two meanings.
        float ea = a.getShadowExpand(), eb = b.getShadowExpand();
        float fa = a.getShadowFactor(), fb = b.getShadowFactor();
        boolean modeSwap = (ea < 0f) != (eb < 0f) || (fa < 0f) != (fb < 0f);
        // When signs match, the value is blended. When they differ, it jumps from a's value to b's
        // at t = 0.5.
        float expand = (ea < 0f) == (eb < 0f) ? class_3532.method_16439(t, ea, eb) : (t < 0.5f ? ea : eb);
        float factor = (fa < 0f) == (fb < 0f) ? class_3532.method_16439(t, fa, fb) : (t < 0.5f ? fa : fb);
        s.shadow(expand, factor,
                class_3532.method_16439(t, a.getShadowOffsetX(), b.getShadowOffsetX()),
                class_3532.method_16439(t, a.getShadowOffsetY(), b.getShadowOffsetY()));
        // With a mode swap, alpha is scaled by |2t - 1|. That gives 1 at t = 0, 0.5 at t = 0.25, 0
        // at the t = 0.5 jump, and 1 again at t = 1, so the jump happens while the shadow is
        // invisible.
        float shadowAlpha = class_3532.method_16439(t, a.getShadowColorAlpha(), b.getShadowColorAlpha());
        if (modeSwap) {
            // Stabilize outline/shadow crossfades: the old side stays visible during the handoff, but
            // the crossing never has a brighter transient than either endpoint.
            shadowAlpha *= Math.abs(2f * t - 1f);
        }
        s.shadowColor(lerpColor(a.getShadowColor(), b.getShadowColor(), t), shadowAlpha);

        s.refractionStrength(class_3532.method_16439(t, a.getRefStrength(), b.getRefStrength()));
        s.refractionThickness(class_3532.method_16439(t, a.getRefThickness(), b.getRefThickness()));
        s.refractionFactor(class_3532.method_16439(t, a.getRefFactor(), b.getRefFactor()));
        s.refractionDispersion(class_3532.method_16439(t, a.getRefDispersion(), b.getRefDispersion()));
        s.fresnelRange(class_3532.method_16439(t, a.getRefFresnelRange(), b.getRefFresnelRange()));
        s.fresnelHardness(class_3532.method_16439(t, a.getRefFresnelHardness(), b.getRefFresnelHardness()));
        s.fresnelFactor(class_3532.method_16439(t, a.getRefFresnelFactor(), b.getRefFresnelFactor()));
        s.glareRange(class_3532.method_16439(t, a.getGlareRange(), b.getGlareRange()));
        s.glareHardness(class_3532.method_16439(t, a.getGlareHardness(), b.getGlareHardness()));
        s.glareConvergence(class_3532.method_16439(t, a.getGlareConvergence(), b.getGlareConvergence()));
        s.glareOppositeFactor(class_3532.method_16439(t, a.getGlareOppositeFactor(), b.getGlareOppositeFactor()));
        // Glare factor is set only if an endpoint set it, so hasDirectionalGlare() stays false
        // when both sides leave it unset.
        if (a.hasGlareFactor || b.hasGlareFactor) s.glareFactor(class_3532.method_16439(t, a.getGlareFactor(), b.getGlareFactor()));
        s.glareAngleRad(class_3532.method_16439(t, a.getGlareAngleRad(), b.getGlareAngleRad()));
        // Fields are assigned directly because edgeDarken(float) clamps to 0..1 and would drop the
        // negative side-darken encoding.
        s.hasEdgeDarken = true;
        s.edgeDarkenColor = lerpColor(a.getEdgeDarkenColor(), b.getEdgeDarkenColor(), t);
        s.edgeDarken = class_3532.method_16439(t, a.getEdgeDarken(), b.getEdgeDarken());
        s.brightEdge(class_3532.method_16439(t, a.getBrightEdge(), b.getBrightEdge()));
        s.rimLight(lerpColor(a.getRimLightColor(), b.getRimLightColor(), t),
                class_3532.method_16439(t, a.getRimLightIntensity(), b.getRimLightIntensity()));
        s.opacity(class_3532.method_16439(t, a.getOpacity(), b.getOpacity()));
        s.refractionReach(class_3532.method_16439(t, a.getRefractionReach(), b.getRefractionReach()));
        s.bevel(class_3532.method_16439(t, a.getBevelHeight(), b.getBevelHeight()));
        s.refractionShift(class_3532.method_16439(t, a.getRefractionShift(), b.getRefractionShift()));
        s.innerShadow(class_3532.method_16439(t, a.getInnerShadow(), b.getInnerShadow()));
        s.lensFold(class_3532.method_16439(t, a.getLensFold(), b.getLensFold()));
        // Like the other discrete settings, bakesText and softLens come from a below t = 0.5 and
        // from b at or above it.
        s.bakesText(t < 0.5f ? a.getBakesText() : b.getBakesText());
        s.softLens(t < 0.5f ? a.isSoftLens() : b.isSoftLens());
        s.textScale(class_3532.method_16439(t, a.getTextScale(), b.getTextScale()));
        s.textRefract(class_3532.method_16439(t, a.getTextRefract(), b.getTextRefract()));
        s.toneRange(class_3532.method_16439(t, a.getToneFloor(), b.getToneFloor()),
                class_3532.method_16439(t, a.getToneCeiling(), b.getToneCeiling()));
        s.chroma(class_3532.method_16439(t, a.getChroma(), b.getChroma()));
        return s;
    }

    /**
     * Masks off the top byte so blended colours are plain RGB, as the colour getters hold them.
     */
    private static int lerpColor(int a, int b, float t) {
        return ColorUtils.lerpColor(a, b, t) & 0xFFFFFF;
    }

    /**
     * Changes this instance and returns it. Call it on a copy to keep the original. It zeroes
     * refraction, bevel, fresnel, glare, edge, inner shadow, rim light and shadow effects.
     * Refraction factor 1 leaves plain blur. Tint, blur, smoothing, layer, opacity and the text
     * settings are kept.
     */
    public GlassStyle flat() {
        return refractionStrength(0f).refractionThickness(0f).refractionFactor(1f).refractionDispersion(0f)
                .refractionReach(0f).refractionShift(0f).bevel(0f).lensFold(0f)
                .fresnelRange(0f).fresnelHardness(0f).fresnelFactor(0f)
                .glareRange(0f).glareHardness(0f).glareFactor(0f)
                .edgeDarken(0f).brightEdge(0f).innerShadow(0f).rimLight(Theme.get().rimLightColor(), 0f)
                .shadow(0f, 0f, 0f, 0f).shadowColor(Theme.get().shadowColor(), 0f);
    }

    /**
     * Builds an inactive form from a copy, so the source is not changed.
     */
    public static GlassStyle inactive(GlassStyle source) {
        // A null source gets its own copy of INACTIVE, so callers can change the result without
        // touching the shared instance.
        if (source == null) return INACTIVE.copy();
        GlassStyle flat = source.copy().flat();
        // Active colour surfaces whose nominal alpha is absorbed to nothing still reduce to a neutral,
        // partially translucent inactive fill. Genuinely translucent active surfaces remain authoritative.
        if (flat.getTintAlpha() <= 0.004f) {
            // getTintAlpha() may come from glassAnim() when the source has no tint. Any value at
            // or below 0.004 is replaced by the theme's flat surface at 0.3.
            flat.tint(Theme.get().flatSurface(), INACTIVE_FILL_ALPHA);
        }
        return flat;
    }

    /**
     * Copies every field, has-flags included, so unset settings stay unset and keep following the
     * global values.
     */
    public GlassStyle copy() {
        GlassStyle s = new GlassStyle();
        s.hasTint = hasTint; s.tintColor = tintColor; s.tintAlpha = tintAlpha;
        s.hasSmoothing = hasSmoothing; s.smoothingFactor = smoothingFactor;
        s.hasBlurRadius = hasBlurRadius; s.blurRadius = blurRadius;
        s.blurFalloff = blurFalloff; s.hasLayer = hasLayer; s.layer = layer;
        s.hasFadeKey = hasFadeKey; s.fadeKey = fadeKey;
        s.hasShadowExpand = hasShadowExpand; s.shadowExpand = shadowExpand;
        s.hasShadowFactor = hasShadowFactor; s.shadowFactor = shadowFactor;
        s.hasShadowOffset = hasShadowOffset; s.shadowOffsetX = shadowOffsetX; s.shadowOffsetY = shadowOffsetY;
        s.hasShadowColor = hasShadowColor; s.shadowColor = shadowColor; s.shadowColorAlpha = shadowColorAlpha;
        s.hasRefStrength = hasRefStrength; s.refStrength = refStrength;
        s.hasRefThickness = hasRefThickness; s.refThickness = refThickness;
        s.hasRefFactor = hasRefFactor; s.refFactor = refFactor;
        s.hasRefDispersion = hasRefDispersion; s.refDispersion = refDispersion;
        s.hasRefFresnelRange = hasRefFresnelRange; s.refFresnelRange = refFresnelRange;
        s.hasRefFresnelHardness = hasRefFresnelHardness; s.refFresnelHardness = refFresnelHardness;
        s.hasRefFresnelFactor = hasRefFresnelFactor; s.refFresnelFactor = refFresnelFactor;
        s.hasGlareRange = hasGlareRange; s.glareRange = glareRange;
        s.hasGlareHardness = hasGlareHardness; s.glareHardness = glareHardness;
        s.hasGlareConvergence = hasGlareConvergence; s.glareConvergence = glareConvergence;
        s.hasGlareOppositeFactor = hasGlareOppositeFactor; s.glareOppositeFactor = glareOppositeFactor;
        s.hasGlareFactor = hasGlareFactor; s.glareFactor = glareFactor;
        s.hasGlareAngleRad = hasGlareAngleRad; s.glareAngleRad = glareAngleRad;
        s.hasEdgeDarken = hasEdgeDarken; s.edgeDarken = edgeDarken; s.edgeDarkenColor = edgeDarkenColor;
        s.hasBrightEdge = hasBrightEdge; s.brightEdgeStrength = brightEdgeStrength;
        s.hasRimLight = hasRimLight; s.rimLightIntensity = rimLightIntensity; s.rimLightColor = rimLightColor;
        s.scaleApplied = scaleApplied;
        s.opacity = opacity;
        s.refractionReach = refractionReach;
        s.bevelHeight = bevelHeight;
        s.refractionShift = refractionShift;
        s.innerShadow = innerShadow;
        s.lensFold = lensFold;
        s.bakesText = bakesText;
        s.softLens = softLens;
        s.textScale = textScale;
        s.textRefract = textRefract;
        s.toneFloor = toneFloor;
        s.toneCeiling = toneCeiling;
        s.chroma = chroma;
        return s;
    }

    /**
     * Multiplies the pixel-sized settings by k on a copy. Unset fields are read through their
     * getters, so the copy holds k times the current global value explicitly.
     */
    public GlassStyle scaled(float k) {
        GlassStyle s = copy();
        s.scaleApplied = true;
        s.refractionThickness(getRefThickness() * k);
        s.refractionShift(getRefractionShift() * k);
        s.bevel(getBevelHeight() * k);
        s.fresnelRange(getRefFresnelRange() * k);
        s.glareRange(getGlareRange() * k);

        // A negative expand is an outline width and is left unscaled. With k = 2, an expand of 3
        // becomes 6, while -1 stays -1.
        float expand = getShadowExpand();
        s.shadowRadius(expand < 0f ? expand : expand * k);
        s.shadowOffset(getShadowOffsetX() * k, getShadowOffsetY() * k);
        return s;
    }

    /**
     * Darkens the tint colour toward black by an amount that depends on the current tint alpha,
     * and raises that alpha slightly.
     */
    public GlassStyle hoverDarken(float hover) {
        // Near-zero hover returns this instance itself, not a copy.
        if (hover <= 0.001f) return this;
        float k = Math.min(1f, hover);
        float alpha = getTintAlpha();
        // The darkening mix shrinks on more opaque surfaces; alpha grows slightly and is clamped.
        float mix = mixFor(alpha) * k;
        // Example: hover 1, alpha 0.35 and colour 0x808080 give mix 0.5 × 0.175 / 0.35 = 0.25.
        // Each channel becomes round(128 × 0.75) = 96 (0x606060), and alpha becomes min(1.25,
        // 0.37) = 0.37.
        return copy().tint(towardBlack(getTintColor(), mix),
                Math.min(TINT_ALPHA_CEILING, alpha + HOVER_DARKEN_ALPHA * k));
    }

    /**
     * At alpha 0.1 the mix is 0.5. At alpha 0.7 it is 0.5 × 0.175 / 0.7 = 0.125.
     */
    private static float mixFor(float tintAlpha) {
        // Standard 50% mix up to the reference alpha; above it the mix scales inversely with the tint alpha.
        return tintAlpha <= HOVER_REFERENCE_ALPHA ? HOVER_DARKEN_MIX : HOVER_DARKEN_MIX * (HOVER_REFERENCE_ALPHA / tintAlpha);
    }

    /**
     * Scales each RGB channel by (1 - t) and keeps the top byte of the input unchanged. With t =
     * 0.5, a channel of 200 becomes 100.
     */
    private static int towardBlack(int rgb, float t) {
        int r = Math.round(((rgb >> 16) & 0xff) * (1f - t));
        int g = Math.round(((rgb >> 8) & 0xff) * (1f - t));
        int b = Math.round((rgb & 0xff) * (1f - t));
        return (rgb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    public GlassStyle tint(int color, float alpha) { hasTint = true; tintColor = color; tintAlpha = alpha; return this; }
    public GlassStyle smoothing(float factor) { hasSmoothing = true; smoothingFactor = factor; return this; }
    public GlassStyle layer(int v) { hasLayer = true; layer = v; return this; }
    public GlassStyle fadeKey(long key) { hasFadeKey = true; fadeKey = key; return this; }
    /**
     * A negative radius is stored as 0.
     */
    public GlassStyle blurRadius(int radius) { hasBlurRadius = true; blurRadius = Math.max(0, radius); return this; }
    public GlassStyle blurFalloff(boolean falloff) { blurFalloff = falloff; return this; }

    /**
     * Sets expand, factor and both offsets and marks them explicit.
     */
    public GlassStyle shadow(float expand, float factor, float offsetX, float offsetY) {
        hasShadowExpand = true; shadowExpand = expand;
        hasShadowFactor = true; shadowFactor = factor;
        hasShadowOffset = true; shadowOffsetX = offsetX; shadowOffsetY = offsetY;
        return this;
    }

    public GlassStyle shadowRadius(float expand) {
        hasShadowExpand = true;
        shadowExpand = expand;
        return this;
    }

    public GlassStyle shadowFactor(float factor) {
        hasShadowFactor = true;
        shadowFactor = factor;
        return this;
    }

    public GlassStyle shadowOffset(float offsetX, float offsetY) {
        hasShadowOffset = true;
        shadowOffsetX = offsetX;
        shadowOffsetY = offsetY;
        return this;
    }

    /**
     * With zero shadow peak and zero shadow expand, the factor becomes 1 and the outward width 0.
     */
    public GlassStyle outline(float widthPx, int color, float alpha) {
        return outlineWithShadow(widthPx, color, alpha, 0f, 0f, 0f);
    }

    /**
     * Builds the same outline and shadow as outlineWithShadow() and then forces the factor
     * negative. That sign marks the directional variant.
     */
    public GlassStyle outlineDirectional(float widthPx, int flankColor, float outlineAlpha,
                                         float shadowPeak, float shadowExpand, float shadowOffsetY) {
        outlineWithShadow(widthPx, flankColor, outlineAlpha, shadowPeak, shadowExpand, shadowOffsetY);
        // Math.abs makes the result negative whatever sign outlineWithShadow() produced.
        shadowFactor = -Math.abs(shadowFactor);
        return this;
    }

    /**
     * The shadowExpand parameter hides the field: this.shadowExpand stores the outline width, and
     * the bare name is the outward shadow size.
     */
    public GlassStyle outlineWithShadow(float widthPx, int color, float outlineAlpha,
                                       float shadowPeak, float shadowExpand, float shadowOffsetY) {
        hasShadowExpand = true;
        // The width is stored as a negative number of at least 0.05, so outline mode is encoded
        // even when the width is 0.
        this.shadowExpand = -Math.max(0.05f, widthPx);

        hasShadowFactor = true;
        // The 0.001 floor keeps the division below finite when outlineAlpha is 0.
        float a = Math.max(0.001f, outlineAlpha);
        // Example: standardShadowDirectional passes peak 0.07 and expand 1.25. With outlineAlpha
        // 0.5, the factor is 0.07 / (0.5 × 0.6) ≈ 0.233, and offset X becomes 1.25.
        shadowFactor = shadowExpand > 0f ? shadowPeak / (a * 0.6f) : 1.0f;

        hasShadowOffset = true;
        // shadowOffsetX carries the outward shadow width for outline masks.
        shadowOffsetX = Math.max(0f, shadowExpand);
        this.shadowOffsetY = shadowOffsetY;
        // The unfloored outline alpha becomes the shadow colour alpha.
        return shadowColor(color, outlineAlpha);
    }
    public GlassStyle shadowColor(int color, float alpha) { hasShadowColor = true; shadowColor = color; shadowColorAlpha = alpha; return this; }
    /**
     * Negative strength is stored as 0.
     */
    public GlassStyle refractionStrength(float v) { hasRefStrength = true; refStrength = Math.max(0f, v); return this; }
    public GlassStyle refractionThickness(float v) { hasRefThickness = true; refThickness = v; return this; }
    // Blend factor between refraction (0) and straight blur (1).
    public GlassStyle refractionFactor(float v) { hasRefFactor = true; refFactor = v; return this; }
    public GlassStyle refractionDispersion(float v) { hasRefDispersion = true; refDispersion = v; return this; }
    public GlassStyle fresnelRange(float v) { hasRefFresnelRange = true; refFresnelRange = v; return this; }
    public GlassStyle fresnelHardness(float v) { hasRefFresnelHardness = true; refFresnelHardness = v; return this; }
    public GlassStyle fresnelFactor(float v) { hasRefFresnelFactor = true; refFresnelFactor = v; return this; }
    public GlassStyle glareRange(float v) { hasGlareRange = true; glareRange = v; return this; }
    public GlassStyle glareHardness(float v) { hasGlareHardness = true; glareHardness = v; return this; }
    public GlassStyle glareConvergence(float v) { hasGlareConvergence = true; glareConvergence = v; return this; }
    public GlassStyle glareOppositeFactor(float v) { hasGlareOppositeFactor = true; glareOppositeFactor = v; return this; }
    public GlassStyle glareFactor(float v) { hasGlareFactor = true; glareFactor = v; return this; }
    public GlassStyle glareAngleRad(float v) { hasGlareAngleRad = true; glareAngleRad = v; return this; }
    /**
     * Clamped to 0..1, so this setter can only produce a full edge darken, never the negative side
     * form.
     */
    public GlassStyle edgeDarken(float v) { hasEdgeDarken = true; edgeDarken = Math.max(0f, Math.min(1f, v)); return this; }
    public GlassStyle edgeDarken(int color, float amount) {
        hasEdgeDarken = true;
        edgeDarkenColor = color;
        edgeDarken = Math.max(0f, Math.min(1f, amount));
        return this;
    }
    /** Side scrim: darkens only the sides, not top/bottom.
     *  Encoded as a negative magnitude to tell it apart from a full edge darken. */
    public GlassStyle sideDarken(int color, float amount) {
        // A caller's negative amount is clamped to 0 first, so the stored value lies in -1..0.
        hasEdgeDarken = true;
        edgeDarkenColor = color;
        edgeDarken = -Math.max(0f, Math.min(1f, amount));
        return this;
    }
    public GlassStyle brightEdge(float v) {
        hasBrightEdge = true;
        brightEdgeStrength = Math.max(0f, Math.min(1f, v));
        return this;
    }
    /**
     * Unset bright edge reads as full strength 1.
     */
    public float getBrightEdge() { return hasBrightEdge ? brightEdgeStrength : 1f; }
    /**
     * Intensity is floored at 0. The colour is stored even when the intensity is zero.
     */
    public GlassStyle rimLight(int color, float intensity) { hasRimLight = true; rimLightColor = color; rimLightIntensity = Math.max(0f, intensity); return this; }
    public GlassStyle opacity(float v) { opacity = Math.max(0f, Math.min(1f, v)); return this; }
    public float getOpacity() { return opacity; }
    /**
     * Reach is signed and clamped to -1..1.
     */
    public GlassStyle refractionReach(float v) { refractionReach = Math.max(-1f, Math.min(1f, v)); return this; }
    public float getRefractionReach() { return refractionReach; }
    public GlassStyle bevel(float px) { bevelHeight = Math.max(0f, px); return this; }
    public float getBevelHeight() { return bevelHeight; }
    public GlassStyle refractionShift(float px) { refractionShift = px; return this; }
    public float getRefractionShift() { return refractionShift; }

    /**
     * Reads outline width, shadow colour and outline alpha from the current Theme at call time.
     */
    public GlassStyle standardShadow() {
        return standardShadowDirectional(Theme.get().outlineWidth(), Theme.get().shadowColor(), Theme.get().outlineAlpha());
    }

    /**
     * Adds theme inner shadow, then a directional outline with shadow peak 0.07, outward size 1.25
     * and a Y offset of 3.
     */
    public GlassStyle standardShadowDirectional(float widthPx, int flankColor, float outlineAlpha) {
        return innerShadow(Theme.get().innerShadow())
                .outlineDirectional(widthPx, flankColor, outlineAlpha, 0.07f, 1.25f, 3.0f);
    }
    /**
     * Clamped to 0..4, a wider range than the other strength settings.
     */
    public GlassStyle innerShadow(float amount) { innerShadow = Math.max(0f, Math.min(4f, amount)); return this; }
    public float getInnerShadow() { return innerShadow; }
    public GlassStyle lensFold(float amount) { lensFold = Math.max(0f, Math.min(1f, amount)); return this; }
    public float getLensFold() { return lensFold; }
    public GlassStyle bakesText(boolean value) { bakesText = value; return this; }
    public boolean getBakesText() { return bakesText; }
    public GlassStyle softLens(boolean value) { softLens = value; return this; }
    public boolean isSoftLens() { return softLens; }

    /**
     * Half the height scaled by the pose's vertical scale |m11|, plus growPx divided by
     * DevicePixels.perLogicalY(). Example: height 20, m11 = -2, growPx 4 and perLogicalY 2 give 10
     * × 2 + 2 = 22.
     */
    public static float centreLensBand(Matrix3x2fc pose, float height, float growPx) {
        return (height / 2f) * Math.abs(pose.m11())
                + growPx / DevicePixels.perLogicalY();
    }
    /**
     * Clamped to 0.05..4, so a zero or negative scale cannot be stored.
     */
    public GlassStyle textScale(float value) { textScale = Math.max(0.05f, Math.min(4f, value)); return this; }
    public float getTextScale() { return textScale; }
    public GlassStyle textRefract(float value) { textRefract = Math.max(0f, Math.min(1f, value)); return this; }
    public float getTextRefract() { return textRefract; }

    /**
     * Each bound is clamped on its own. Nothing here keeps the floor below the ceiling.
     */
    public GlassStyle toneRange(float lo, float hi) {
        toneFloor = Math.max(0f, Math.min(1f, lo));
        toneCeiling = Math.max(0f, Math.min(1f, hi));
        return this;
    }
    public float getToneFloor() { return toneFloor; }
    public float getToneCeiling() { return toneCeiling; }

    public GlassStyle chroma(float k) { chroma = Math.max(0f, Math.min(1f, k)); return this; }
    public float getChroma() { return chroma; }

    /**
     * With no tint, colour reads as 0 while alpha reads from glassAnim(), so the two fallbacks do
     * not match.
     */
    public int getTintColor() { return hasTint ? tintColor : 0; }
    public float getTintAlpha() { return hasTint ? tintAlpha : WLRenderSystem.glassAnim().tintAlpha(); }
    public float getSmoothing() { return hasSmoothing ? smoothingFactor : WLRenderSystem.glassAnim().smoothing(); }
    /**
     * Layer 10 is the default when none is set.
     */
    public int getLayer() { return hasLayer ? layer : 10; }
    public boolean hasFadeKey() { return hasFadeKey; }
    public long getFadeKey() { return fadeKey; }
    /**
     * Returns the global radius in integer form when no radius is set.
     */
    public int getBlurRadius() { return hasBlurRadius ? blurRadius : WLRenderSystem.glassAnim().blurRadiusInt(); }
    public boolean hasBlurFalloff() { return blurFalloff; }
    public float getShadowExpand() { return hasShadowExpand ? shadowExpand : WLRenderSystem.glassAnim().shadowExpand(); }
    public float getShadowFactor() { return hasShadowFactor ? shadowFactor : WLRenderSystem.glassAnim().shadowFactor(); }
    public float getShadowOffsetX() { return hasShadowOffset ? shadowOffsetX : WLRenderSystem.glassAnim().shadowOffsetX(); }
    public float getShadowOffsetY() { return hasShadowOffset ? shadowOffsetY : WLRenderSystem.glassAnim().shadowOffsetY(); }
    public int getShadowColor() { return hasShadowColor ? shadowColor : 0; }
    /**
     * With no shadow colour set, the colour is 0 at alpha 1.
     */
    public float getShadowColorAlpha() { return hasShadowColor ? shadowColorAlpha : 1f; }
    public float getRefStrength() { return hasRefStrength ? refStrength : WLRenderSystem.glassAnim().refStrength(); }
    public float getRefThickness() { return hasRefThickness ? refThickness : WLRenderSystem.glassAnim().refThickness(); }
    public float getRefFactor() { return hasRefFactor ? refFactor : WLRenderSystem.glassAnim().refFactor(); }
    public float getRefDispersion() { return hasRefDispersion ? refDispersion : WLRenderSystem.glassAnim().refDispersion(); }
    public float getRefFresnelRange() { return hasRefFresnelRange ? refFresnelRange : WLRenderSystem.glassAnim().refFresnelRange(); }
    public float getRefFresnelHardness() { return hasRefFresnelHardness ? refFresnelHardness : WLRenderSystem.glassAnim().refFresnelHardness(); }
    public float getRefFresnelFactor() { return hasRefFresnelFactor ? refFresnelFactor : WLRenderSystem.glassAnim().refFresnelFactor(); }
    public float getGlareRange() { return hasGlareRange ? glareRange : WLRenderSystem.glassAnim().glareRange(); }
    public float getGlareHardness() { return hasGlareHardness ? glareHardness : WLRenderSystem.glassAnim().glareHardness(); }
    public float getGlareConvergence() { return hasGlareConvergence ? glareConvergence : WLRenderSystem.glassAnim().glareConvergence(); }
    public float getGlareOppositeFactor() { return hasGlareOppositeFactor ? glareOppositeFactor : WLRenderSystem.glassAnim().glareOppositeFactor(); }
    public float getGlareFactor() { return hasGlareFactor ? glareFactor : WLRenderSystem.glassAnim().glareFactor(); }
    public float getGlareAngleRad() { return hasGlareAngleRad ? glareAngleRad : WLRenderSystem.glassAnim().glareAngleRad(); }
    /**
     * Reports only whether glare factor was set explicitly, not whether it is non-zero. flat()
     * sets it to 0, and this still returns true.
     */
    public boolean hasDirectionalGlare() { return hasGlareFactor; }
    /**
     * The value is signed: a negative result comes from sideDarken().
     */
    public float getEdgeDarken() { return hasEdgeDarken ? edgeDarken : 0f; }
    public int getEdgeDarkenColor() { return edgeDarkenColor; }
    public float getRimLightIntensity() { return hasRimLight ? rimLightIntensity : 0f; }
    public int getRimLightColor() { return rimLightColor; }
}
