/*
 * Drives a panel's open and close animation from a single progress value. open and close set a
 * target of 1 or 0 and a speed. update moves progress toward that target each frame, and compute
 * turns the eased progress into the panel's rectangle and corner radius for the chosen Style.
 * value exposes the eased progress alone, and the static factories pair each style with a default
 * easing.
 */
package main.walksy.lib.core.gui.animation;

import main.walksy.lib.core.gui.style.UiStyle;

import net.minecraft.class_3532;

import org.jetbrains.annotations.NotNull;

public final class ScreenAnimation {

    public enum Style {
        SCALE,
        SLIDE_TOP,
        SLIDE_BOTTOM,
        SLIDE_LEFT,
        SLIDE_RIGHT,
        FLIP,
        WIPE_HORIZONTAL
    }

    public enum Easing {
        LINEAR,
        EASE_OUT_QUAD,
        EASE_OUT_CUBIC,
        EASE_OUT_BACK,
        EASE_OUT_ELASTIC,
        EASE_OUT_BOUNCE
    }

    private static final float OPEN_SPEED = 1.0F;
    private static final float CLOSE_SPEED = 1.5F;

    private final Style style;
    private final Easing easing;
    private float progress = 0.0F;
    private float target = 0.0F;
    private float speed = OPEN_SPEED;

    /**
     * Set only by reset, so the first update after a reset leaves progress at 0 instead of
     * advancing it by that call's delta.
     */
    private boolean skipNextUpdate = false;

    public ScreenAnimation(Style style, Easing easing) {
        this.style = style;
        this.easing = easing;
    }

    public ScreenAnimation(Style style) {
        this(style, Easing.EASE_OUT_QUAD);
    }

    public void reset() {
        this.progress = 0.0F;
        this.target = 0.0F;
        this.speed = OPEN_SPEED;
        this.skipNextUpdate = true;
    }

    public void open() {
        this.target = 1.0F;
        this.speed = OPEN_SPEED;
    }

    public void close() {
        this.target = 0.0F;
        this.speed = CLOSE_SPEED;
    }

    /**
     * open, close and reset only ever set target to 1 or 0, so the 0.5 threshold tells the two
     * apart.
     */
    public boolean isClosing() {
        return target < 0.5F;
    }

    /**
     * Exponential approach never reaches 0 exactly, so a progress below 0.01 counts as finished.
     */
    public boolean isDoneClosing() {
        return isClosing() && progress < 0.01F;
    }

    public float value() {
        return ease(class_3532.method_15363(progress, 0.0F, 1.0F));
    }

    public void update(float delta) {
        // When UiStyle.minecraft() is true, the animation is skipped entirely: progress jumps to
        // target and any pending skip is cleared.
        if (UiStyle.minecraft()) {
            this.skipNextUpdate = false;
            this.progress = this.target;
            return;
        }

        if (this.skipNextUpdate) {
            this.skipNextUpdate = false;
            return;
        }

        // The fraction covered depends only on speed times delta, so two updates of delta d match
        // one of 2d. With speed 1 and delta 1, t is about 0.632, taking progress from 0 to about
        // 0.632 on the way to 1.
        final float t = 1.0F - (float) Math.exp(-this.speed * delta);
        this.progress += (this.target - this.progress) * t;
    }

    public PanelState compute(int tx, int ty, int tw, int th) {
        final float raw = class_3532.method_15363(this.progress, 0.0F, 1.0F);
        // EASE_OUT_BACK and EASE_OUT_ELASTIC can return values above 1 mid-animation. For example,
        // back at 0.5 gives about 1.088, so SCALE briefly exceeds the target size and slides
        // overshoot past it.
        final float t = ease(raw);

        int x = tx, y = ty, w = tw, h = th;

        switch (this.style) {
            case SLIDE_TOP -> {
                // With th 200 and t 0.75, offset is 50, so the panel sits 50 pixels above its
                // final y.
                int offset = Math.round(th * (1.0F - t));
                y = ty - offset;
            }
            case SLIDE_BOTTOM -> {
                int offset = Math.round(th * (1.0F - t));
                y = ty + offset;
            }
            case SLIDE_LEFT -> {
                int offset = Math.round(tw * (1.0F - t));
                x = tx - offset;
            }
            case SLIDE_RIGHT -> {
                int offset = Math.round(tw * (1.0F - t));
                x = tx + offset;
            }
            case FLIP -> {

                // Height grows from the vertical centre and never drops below 2. Subtracting half
                // the shortfall from th keeps the panel centred.
                h = Math.max(2, Math.round(th * t));
                y = ty + (th - h) / 2;
            }
            case WIPE_HORIZONTAL -> {

                // Two phases use raw progress. The first half widens a 2-pixel line from the
                // centre, and the second half opens it vertically at full width. Each half is
                // rescaled to 0..1 and eased again, so with EASE_OUT_QUAD, raw 0.25 gives
                // ease(0.5) = 0.75 of tw.
                if (raw < 0.5F) {
                    float pt = ease(raw * 2.0F);
                    w = Math.max(2, Math.round(tw * pt));
                    h = 2;
                    x = tx + (tw - w) / 2;
                    y = ty + (th - h) / 2;
                } else {

                    float pt = ease((raw - 0.5F) * 2.0F);
                    w = tw;
                    h = Math.max(2, Math.round(th * pt));
                    x = tx;
                    y = ty + (th - h) / 2;
                }
            }
            case SCALE -> {
                w = Math.max(2, Math.round(tw * t));
                h = Math.max(2, Math.round(th * t));
                x = tx + (tw - w) / 2;
                y = ty + (th - h) / 2;
            }
        }

        // The radius is capped at 14 and at half the shorter side, so a 20 by 10 panel gets 5,
        // which keeps the corners from overlapping.
        final float cornerRadius = Math.min(14.0F, 0.5F * Math.min(w, h));
        return new PanelState(x, y, w, h, cornerRadius);
    }

    private float ease(float t) {
        return ScreenAnimation.ease(this.easing, t);
    }

    public record PanelState(int x, int y, int w, int h, float cornerRadius) {
        @Override
        public @NotNull String toString() {
            return "";
        }
    }

    public static ScreenAnimation scale() {
        return new ScreenAnimation(Style.SCALE, Easing.EASE_OUT_QUAD);
    }

    public static ScreenAnimation scaleBounce() {
        return new ScreenAnimation(Style.SCALE, Easing.EASE_OUT_BACK);
    }

    public static ScreenAnimation scaleElastic() {
        return new ScreenAnimation(Style.SCALE, Easing.EASE_OUT_ELASTIC);
    }

    public static ScreenAnimation slideTop() {
        return new ScreenAnimation(Style.SLIDE_TOP, Easing.EASE_OUT_CUBIC);
    }

    public static ScreenAnimation slideBottom() {
        return new ScreenAnimation(Style.SLIDE_BOTTOM, Easing.EASE_OUT_CUBIC);
    }

    public static ScreenAnimation slideLeft() {
        return new ScreenAnimation(Style.SLIDE_LEFT, Easing.EASE_OUT_CUBIC);
    }

    public static ScreenAnimation slideRight() {
        return new ScreenAnimation(Style.SLIDE_RIGHT, Easing.EASE_OUT_CUBIC);
    }

    public static ScreenAnimation flip() {
        return new ScreenAnimation(Style.FLIP, Easing.EASE_OUT_QUAD);
    }

    public static ScreenAnimation wipeHorizontal() {
        return new ScreenAnimation(Style.WIPE_HORIZONTAL, Easing.EASE_OUT_QUAD);
    }

    /**
     * Every curve maps 0 to 0 and 1 to 1. For example, bounce at t = 1 takes its last branch:
     * 7.5625 times 0.04545 squared, plus 0.984375, equals 1.
     */
    public static float ease(Easing easing, float t) {
        return switch (easing) {
            case LINEAR -> t;
            case EASE_OUT_QUAD -> 1.0F - (1.0F - t) * (1.0F - t);
            case EASE_OUT_CUBIC -> 1.0F - (float) Math.pow(1.0F - t, 3.0D);
            case EASE_OUT_BACK -> easeOutBack(t);
            case EASE_OUT_ELASTIC -> easeOutElastic(t);
            case EASE_OUT_BOUNCE -> easeOutBounce(t);
        };
    }

    private static float easeOutBack(float t) {
        float c1 = 1.70158F;
        float c3 = c1 + 1.0F;
        float s = t - 1.0F;
        return 1.0F + c3 * s * s * s + c1 * s * s;
    }

    private static float easeOutElastic(float t) {
        // The endpoints are returned directly, so the ends land exactly on 0 and 1. The 2^(-10t)
        // factor shrinks the sine oscillation as t grows.
        if (t == 0.0F || t == 1.0F) return t;
        float c4 = (2.0F * (float) Math.PI) / 3.0F;
        return (float) (Math.pow(2.0D, -10.0D * t) * Math.sin(((t * 10.0D - 0.75D) * c4)) + 1.0D);
    }

    /**
     * Four parabolic arcs split at 1, 2 and 2.5 over 2.75. Each later arc is shifted to peak
     * nearer 1, at 0.75, 0.9375 and then 0.984375.
     */
    private static float easeOutBounce(float t) {
        float n1 = 7.5625F;
        float d1 = 2.75F;
        if (t < 1.0F / d1) {
            return n1 * t * t;
        } else if (t < 2.0F / d1) {
            t -= 1.5F / d1;
            return n1 * t * t + 0.75F;
        } else if (t < 2.5F / d1) {
            t -= 2.25F / d1;
            return n1 * t * t + 0.9375F;
        } else {
            t -= 2.625F / d1;
            return n1 * t * t + 0.984375F;
        }
    }
}
