/*
 * Animates a liquid glass blob between a from and a to rectangle by moving a progress value toward
 * a target of 0 (closed) or 1 (open) with exponential smoothing in update. Callers set endpoints
 * and target through open, close, reshape, morphTo and the other mutators, and call update each
 * frame with the elapsed delta. They then call emit, which calls compute to turn progress into
 * blobs and a smoothing amount from the profile, then submits each blob as a glass element. The
 * blobs are the primary rectangle plus optional anchor residue, bridge and droplet circles. Under
 * the Minecraft UI style, progress snaps to the target and compute returns only the primary blob
 * with zero smoothing.
 */
package main.walksy.lib.core.gui.liquid;

import java.util.ArrayList;
import java.util.List;

import main.walksy.lib.core.gui.animation.ScreenAnimation;
import main.walksy.lib.core.gui.style.UiStyle;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.glass.api.GlassStyle;

import net.minecraft.class_3532;

public final class LiquidTransition {
    /**
     * Rate used by close in place of openSpeed; closeSymmetric keeps openSpeed instead, so opening
     * and closing use the same rate.
     */
    private static final float CLOSE_SPEED = 1.5f;
    private static final float TWO_PI = (float) (Math.PI * 2.0);
    /**
     * Static counter handing out ids in construction order; each id feeds the per-blob fade keys
     * in emit, so blobs of different transitions get different keys.
     */
    private static long NEXT_ID = 1L;

    private final long id = NEXT_ID++;
    /** The transition's data: shape + dynamics behavior. */
    private final LiquidProfile profile;

    /**
     * Null until open, reshape, setEndpoints or morphTo sets it; while from or to is null, compute
     * yields no blobs and currentPrimary returns whichever endpoint is set.
     */
    private LiquidRect from;

    private LiquidRect to;
    /**
     * Moved toward target by update; readers clamp it to 0..1 before easing.
     */
    private float progress;
    /**
     * 1 while opening or reshaping, 0 while closing; isClosing treats anything under 0.5 as
     * closing.
     */
    private float target;
    private float openSpeed;
    /**
     * Rate constant of the exponential approach in update; the mutators switch it between
     * openSpeed and CLOSE_SPEED.
     */
    private float speed;

    /**
     * Set by reset so that the first update afterwards leaves progress untouched.
     */
    private boolean skipNextUpdate;
    /**
     * While true, value reports 1 whatever the progress; only reset, close and closeSymmetric
     * clear it, not open, expand or morphTo.
     */
    private boolean reshaping;

    public LiquidTransition(LiquidProfile profile, float openSpeed) {
        this.profile = profile;
        this.openSpeed = openSpeed;
        this.speed = openSpeed;
    }

    public LiquidProfile profile() {
        return profile;
    }

    /**
     * from and to are kept, so a later open reuses the old from instead of seeding a new one.
     */
    public void reset() {
        this.progress = 0.0f;
        this.target = 0.0f;
        this.speed = openSpeed;
        this.skipNextUpdate = true;
        this.reshaping = false;
    }

    /**
     * Expand to {@code panel}. From defaults to the profile's seed (fresh open); an existing
     * {@code from} is kept, so reopening a still-animating transition blends seamlessly.
     */
    public LiquidTransition open(LiquidRect panel) {
        this.to = panel;
        if (this.from == null) {
            this.from = LiquidRect.seed(panel, profile.seedSize);
        }
        this.target = 1.0f;
        this.speed = openSpeed;
        return this;
    }

    public void close() {
        this.target = 0.0f;
        this.speed = CLOSE_SPEED;
        this.reshaping = false;
    }

    public void closeSymmetric() {
        this.target = 0.0f;
        this.speed = openSpeed;
        this.reshaping = false;
    }

    /**
     * Re-shape the open blob in place: morph from {@code from} to {@code to}, starting again
     * from zero progress.
     */
    public void reshape(LiquidRect from, LiquidRect to) {
        this.from = from;
        this.to = to;
        this.progress = 0.0f;
        this.target = 1.0f;
        this.speed = openSpeed;
        this.reshaping = true;
    }

    /** Set both endpoints without changing progress or target. */
    public LiquidTransition setEndpoints(LiquidRect from, LiquidRect to) {
        this.from = from;
        this.to = to;
        return this;
    }

    public void expand() {
        this.target = 1.0f;
        this.speed = openSpeed;
    }

    public void collapse() {
        close();
    }

    public void morphTo(LiquidRect next) {
        // The current rectangle must be captured before progress is zeroed below, otherwise
        // currentPrimary would return from instead of the drawn shape.
        this.from = currentPrimary(); // start from where it is now
        this.to = next;
        this.progress = 0.0f;
        this.target = 1.0f;
        this.speed = openSpeed;
    }

    public void retarget(LiquidRect to) {
        this.to = to;
    }

    public boolean isClosing() {
        return target < 0.5f;
    }

    public boolean isDoneClosing() {
        // Example: after close with CLOSE_SPEED 1.5 and delta 1 per update, each step keeps about
        // exp(-1.5) ≈ 0.22 of the gap, so progress goes 0.22, 0.05, 0.011, 0.0025 and is done on
        // the fourth update.
        return isClosing() && progress < 0.01f;
    }

    public boolean isSettled() {
        return Math.abs(progress - target) < 0.001f;
    }

    public float value() {
        if (reshaping) return 1.0f; // a reshape reports itself as fully open
        return ScreenAnimation.ease(profile.easing, class_3532.method_15363(progress, 0.0f, 1.0f));
    }

    public void update(float delta) {
        // The Minecraft style has no animation: progress jumps to target and any pending skip is
        // cleared.
        if (UiStyle.minecraft()) { skipNextUpdate = false; progress = target; return; }
        if (skipNextUpdate) {
            skipNextUpdate = false;
            return;
        }
        // t = 1 - e^(-speed*delta) makes the approach independent of frame rate: two updates of
        // delta d move as far as one of 2d. Example: speed 10 and delta 0.05 give t ≈ 0.39, taking
        // progress from 0 to about 0.39 toward 1.
        float t = 1.0f - (float) Math.exp(-speed * delta);
        progress += (target - progress) * t;
    }

    /** Set raw progress directly, clamped to 0..1. */
    public void setProgress(float p) {
        this.progress = class_3532.method_15363(p, 0.0f, 1.0f);
    }

    public LiquidRect currentPrimary() {
        // With one endpoint missing the other is returned unchanged, which is null if both are.
        if (to == null) return from;
        if (from == null) return to;
        float t = ScreenAnimation.ease(profile.easing, class_3532.method_15363(progress, 0.0f, 1.0f));
        LiquidRect r = LiquidRect.lerp(from, to, t);
        return new LiquidRect(r.x(), r.y(), r.w(), r.h(), r.clampedRadius());
    }

    public LiquidShape compute() {
        if (to == null || from == null) {
            // An empty blob list means emit draws nothing.
            return new LiquidShape(List.of(), profile.restSmoothing);
        }

        float raw = class_3532.method_15363(progress, 0.0f, 1.0f);
        float t = ScreenAnimation.ease(profile.easing, raw);
        // melt peaks mid-flight and is 0 at both rest states, so each effect eases in and out.
        float melt = (float) Math.sin(raw * Math.PI);

        LiquidRect base = LiquidRect.lerp(from, to, t);

        float squash = 0.0f;
        // The squash runs wobbleCycles oscillations over the animation, and the (1 - raw) envelope
        // fades it to 0 at raw 1. Example: wobble 0.1, one cycle, raw 0.25 gives 0.1 * 1 * 0.75 =
        // 0.075, so width ×1.075 and height ×0.925.
        if (profile.wobble != 0.0f && profile.wobbleCycles > 0) {
            squash = profile.wobble
                    * (float) Math.sin(raw * TWO_PI * profile.wobbleCycles)
                    * (1.0f - raw);
        }

        float pcx = base.centerX();
        float pcy = base.centerY();
        // The floor of 1 keeps both sides positive even when squash reaches or passes 1.
        float pw = Math.max(1.0f, base.w() * (1.0f + squash));
        float ph = Math.max(1.0f, base.h() * (1.0f - squash));

        List<LiquidRect> blobs = new ArrayList<>(3 + profile.droplets);
        // Start from the interpolated corner (capped to the morphing size).
        float radius = Math.min(base.cornerRadius(), 0.5f * Math.min(pw, ph));
        if (profile.roundnessSwell > 0.0f) {
            // Example with roundnessSwell 1: the floor is half the short side (a capsule) at t 0,
            // a quarter at t 0.5 and zero at t 1, where the interpolated radius takes over.
            float floor = profile.roundnessSwell * (1.0f - t) * 0.5f * Math.min(pw, ph);
            // Swell the corner toward a capsule early in the morph, capped at half the short side.
            float swellMax = 0.5f * Math.min(pw, ph);
            radius = Math.max(radius, Math.min(floor, swellMax));
        }
        LiquidRect primary = new LiquidRect(pcx - 0.5f * pw, pcy - 0.5f * ph, pw, ph, radius);
        blobs.add(primary);

        // The Minecraft style stops here with only the primary blob and no blending.
        if (UiStyle.minecraft()) return new LiquidShape(blobs, 0.0f);

        if (profile.anchorResidue > 0.0f) {
            // The residue is a copy of from, centred on from, that shrinks along smoothstep
            // s*s*(3-2s) from full size at raw 0 to nothing once raw reaches anchorResidue. The >
            // 0 guard above avoids dividing by zero. Example: anchorResidue 0.65 and raw 0.325
            // give s 0.5, smoothed 0.5, so a half-size rectangle remains.
            float s = 1.0f - class_3532.method_15363(raw / profile.anchorResidue, 0.0f, 1.0f);
            s = s * s * (3.0f - 2.0f * s);
            float rw = from.w() * s;
            float rh = from.h() * s;
            // Residues 1.5 or smaller on either side are dropped.
            if (rw > 1.5f && rh > 1.5f) {
                blobs.add(new LiquidRect(from.centerX() - 0.5f * rw, from.centerY() - 0.5f * rh,
                        rw, rh, Math.min(from.clampedRadius(), 0.5f * Math.min(rw, rh))));
            }
        }

        if (profile.bridge > 0.0f && melt > 0.001f) {
            // The bridge circle's centre is derived from t and both endpoint centres. Its size is
            // bridge × short side × melt, so it vanishes at rest, and circles of 1.5 or less are
            // skipped.
            float bx = class_3532.method_16439(t, from.centerX(), to.centerX());
            float by = class_3532.method_16439(t, from.centerY(), to.centerY());
            float bs = profile.bridge * Math.min(pw, ph) * melt;
            if (bs > 1.5f) blobs.add(LiquidRect.circle(bx, by, bs));
        }

        if (profile.droplets > 0 && melt > 0.001f) {
            float targetMin = Math.min(to.w(), to.h());
            // Spread comes from to's short side and closes to zero as raw reaches 1, while droplet
            // size follows melt, so droplets appear mid-flight around the primary's centre.
            float spread = profile.dropletSpread * targetMin * (1.0f - raw);
            float dsize = profile.dropletSize * targetMin * melt;
            if (dsize > 1.5f) {
                for (int i = 0; i < profile.droplets; i++) {
                    // Angles are spaced evenly by 2π/droplets, and the whole ring turns 1.2 rad
                    // over the animation.
                    float ang = TWO_PI * i / profile.droplets + raw * 1.2f;
                    float dx = pcx + (float) Math.cos(ang) * spread;
                    float dy = pcy + (float) Math.sin(ang) * spread;
                    blobs.add(LiquidRect.circle(dx, dy, dsize));
                }
            }
        }

        float k = class_3532.method_16439(melt, profile.restSmoothing, profile.meltSmoothing);
        return new LiquidShape(blobs, k);
    }

    public void emit(WLGraphics2D ctx, GlassStyle baseStyle, int layer) {
        emit(ctx, baseStyle, layer, -1.0f);
    }

    /** As {@link #emit(WLGraphics2D, GlassStyle, int)} but with an explicit Minecraft-look amount per blob. */
    public void emit(WLGraphics2D ctx, GlassStyle baseStyle, int layer, float minecraftAmount) {
        LiquidShape shape = compute();
        List<LiquidRect> blobs = shape.blobs();
        for (int i = 0; i < blobs.size(); i++) {
            LiquidRect b = blobs.get(i);
            // Blobs under 0.5 on either side are skipped, but i still counts them, so the other
            // blobs keep the fade key of their list position.
            if (b.w() < 0.5f || b.h() < 0.5f) continue;
            // The fade key id*64 + i differs for each transition and blob index while a shape has
            // under 64 blobs (at most 3 plus droplets).
            GlassStyle s = baseStyle.copy()
                    .layer(layer)
                    .smoothing(shape.smoothing())
                    .fadeKey(id * 64L + i);
            ctx.glass()
                    .dimensions(b.x(), b.y(), b.w(), b.h())
                    .cornerRadius(b.clampedRadius())
                    .style(s)
                    .minecraftAmount(minecraftAmount)
                    .extract();
        }
    }

}
