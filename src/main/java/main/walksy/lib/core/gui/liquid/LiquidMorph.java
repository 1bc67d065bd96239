/*
 * Animates a glass panel that grows out of an anchor rectangle and shrinks back into it, driving
 * each of its four edges and its corner radius with a damped spring. The open, close, retarget and
 * reanchor calls set spring targets and tunings; update then advances the springs and moves
 * through the phases (swell, release, collapse, contract) on clocks counted in update's delta
 * units. compute turns the spring state into up to three blobs: the body, a residue left at the
 * anchor, and a bridge between them, along with a smoothing value that rises with edge speed. emit
 * draws those blobs as glass shapes. open must be called before update, close, compute or emit
 * does useful work.
 */
package main.walksy.lib.core.gui.liquid;

import java.util.ArrayList;
import java.util.List;

import main.walksy.lib.core.gui.style.UiStyle;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.glass.api.GlassStyle;

import net.minecraft.class_3532;

public final class LiquidMorph {

    /**
     * Each instance takes the next value in its constructor; emit folds it into every fade key, so
     * two morphs never share one.
     */
    private static long NEXT_ID = 1L;

    /**
     * Longest time slice one spring step may take; update splits larger deltas into slices of this
     * size.
     */
    private static final float MAX_STEP = 0.25F;
    private static final float SWELL_TICKS = 1.2F;
    private static final float SWELL_FACTOR = 2.0F;
    private static final float SWELL_BIAS = 0.25F;
    private static final float SWELL_OMEGA = 1.3F, SWELL_ZETA = 0.95F;
    private static final float FLIGHT_OMEGA_X = 1.0F, FLIGHT_ZETA_X = 0.78F;
    private static final float FLIGHT_OMEGA_Y = 0.86F, FLIGHT_ZETA_Y = 0.68F;
    private static final float DAMPED_OMEGA = 0.95F, DAMPED_ZETA = 1.0F;
    private static final float UNFOLD_LEAD_OMEGA = 0.95F, UNFOLD_LEAD_ZETA = 0.62F;
    private static final float COLLAPSE_OMEGA_X = 1.05F, COLLAPSE_ZETA_X = 0.74F;
    private static final float COLLAPSE_OMEGA_Y = 0.92F, COLLAPSE_ZETA_Y = 0.66F;
    private static final float COLLAPSE_TICKS = 2.4F;
    private static final float CONTRACT_OMEGA = 1.0F, CONTRACT_ZETA = 0.95F;
    private static final float RADIUS_OMEGA = 0.9F;
    private static final float ROUND_LAND_SPAN = 0.30F;
    private static final float REST_SMOOTHING = 0.003F;
    private static final float MELT_GAIN = 0.04F;
    private static final float MELT_CAP = 0.045F;

    /**
     * Unique per instance and fixed for its lifetime.
     */
    private final long id = NEXT_ID++;

    /**
     * Left, top, right and bottom edges are driven on their own, so the rectangle can stretch
     * unevenly while it moves.
     */
    private final Spring x0 = new Spring();
    private final Spring y0 = new Spring();
    private final Spring x1 = new Spring();
    private final Spring y1 = new Spring();

    private final Spring radius = new Spring();

    private LiquidRect anchor;
    private LiquidRect panel;

    private boolean closing;

    private boolean swelling;
    private float swellClock;

    private boolean springy;
    private boolean contracting;
    private float collapseClock;

    /**
     * Extra rounding on the body, from 1 (fully round) down to 0. Opening decays it once progress
     * passes profile.roundSetAt; closing raises it again.
     */
    private float roundness;

    private MorphProfile profile = MorphProfile.apple();
    private boolean bridged = true;

    /**
     * Damped spring with stiffness omega squared and damping 2·zeta·omega; zeta below 1 overshoots
     * the target and zeta 1 settles without overshoot.
     */
    private static final class Spring {
        float value;
        float velocity;
        float target;
        float omega;
        float zeta;

        void configure(float omega, float zeta) {
            this.omega = omega;
            this.zeta = zeta;
        }

        void reset(float at) {
            this.value = at;
            this.velocity = 0;
            this.target = at;
        }

        /**
         * Velocity is updated first and position then moves with the new velocity. Example: omega
         * 1, zeta 0.95, value 0, target 10, dt 0.25 gives velocity 2.5 and value 0.625.
         */
        void step(float dt) {
            final float k = omega * omega;
            final float c = 2f * zeta * omega;
            velocity += (k * (target - value) - c * velocity) * dt;
            value += velocity * dt;
        }

        /**
         * Both the distance and the speed must be under eps, so a spring passing through its
         * target quickly does not count as settled.
         */
        boolean settled(float eps) {
            return Math.abs(target - value) < eps && Math.abs(velocity) < eps;
        }

        void snap() {
            this.value = this.target;
            this.velocity = 0;
        }
    }

    public LiquidMorph profile(MorphProfile v) {
        // A null profile falls back to the default, so later reads of profile never see null.
        this.profile = v == null ? MorphProfile.apple() : v;
        return this;
    }

    public MorphProfile profile() {
        return profile;
    }

    public LiquidMorph bridged(boolean v) {
        this.bridged = v;
        return this;
    }

    /**
     * Every spring restarts at rest on the anchor edges, so a call that interrupts a close starts
     * over from the anchor, not from the current shape.
     */
    public void open(LiquidRect anchor, LiquidRect panel, boolean springy) {
        this.anchor = anchor;
        this.panel = panel;

        this.closing = false;
        this.contracting = false;
        this.roundness = 1f;
        x0.reset(anchor.x());
        y0.reset(anchor.y());
        x1.reset(anchor.x() + anchor.w());
        y1.reset(anchor.y() + anchor.h());
        radius.reset(anchor.clampedRadius());
        radius.configure(RADIUS_OMEGA, DAMPED_ZETA);

        // Springy opening is never used in minecraft style.
        this.springy = springy && !UiStyle.minecraft();
        if (this.springy) {
            this.swelling = true;
            this.swellClock = 0f;
            configureAll(SWELL_OMEGA, SWELL_ZETA, SWELL_OMEGA, SWELL_ZETA);
            // While swelling, the springs first head for an enlarged anchor and only aim at the
            // panel after release.
            targetRect(swollenAnchor());
        } else {
            this.swelling = false;
            configureUnfold();
            targetRect(this.panel);
        }
    }

    /**
     * Runs from update once swellClock reaches SWELL_TICKS; swapping in the flight tunings moves x
     * and y with different speeds and overshoot.
     */
    private void release() {
        swelling = false;
        configureAll(FLIGHT_OMEGA_X, FLIGHT_ZETA_X, FLIGHT_OMEGA_Y, FLIGHT_ZETA_Y);
        targetRect(panel);
    }

    /**
     * Calling close while already closing restarts the current close path.
     */
    public void close() {
        this.closing = true;
        this.swelling = false;
        final float k = profile.closeSpeed;
        radius.configure(RADIUS_OMEGA * k, DAMPED_ZETA);

        // Non-springy panels head straight back to the anchor with critically damped springs. The
        // lead spring is given the same tuning, so every edge moves alike.
        if (!springy) {

            contracting = true;
            configureAll(DAMPED_OMEGA * k, DAMPED_ZETA,
                    DAMPED_OMEGA * k, DAMPED_ZETA);
            Spring lead = leadingEdgeIsBottom() ? y1 : y0;
            lead.configure(DAMPED_OMEGA * k, DAMPED_ZETA);
            targetRect(anchorRect());
            return;
        }

        final LiquidRect swollen = swollenAnchor();
        final LiquidRect cur = current();
        // A shape already no bigger than the swollen anchor (width plus height) contracts at once;
        // a larger one first shrinks to the swollen size and contracts later, once update's
        // collapse clock runs out.
        if (cur.w() + cur.h() <= swollen.w() + swollen.h()) {
            contract();
        } else {

            contracting = false;
            collapseClock = 0f;
            configureAll(COLLAPSE_OMEGA_X * k, COLLAPSE_ZETA_X,
                    COLLAPSE_OMEGA_Y * k, COLLAPSE_ZETA_Y);
            targetRect(swollen);
        }
    }

    private void contract() {
        contracting = true;
        final float k = profile.closeSpeed;
        configureAll(CONTRACT_OMEGA * k, CONTRACT_ZETA,
                CONTRACT_OMEGA * k, CONTRACT_ZETA);
        targetRect(anchorRect());
    }

    /**
     * Twice the anchor's size, centred between the anchor and panel centres as blended by
     * class_3532.method_16439 with SWELL_BIAS; the corner radius is half the shorter side, so the
     * shape is a pill or circle.
     */
    private LiquidRect swollenAnchor() {
        final float cx = class_3532.method_16439(SWELL_BIAS, anchor.centerX(), panel.centerX());
        final float cy = class_3532.method_16439(SWELL_BIAS, anchor.centerY(), panel.centerY());
        final float hw = 0.5F * anchor.w() * SWELL_FACTOR;
        final float hh = 0.5F * anchor.h() * SWELL_FACTOR;
        return new LiquidRect(cx - hw, cy - hh, 2f * hw, 2f * hh, Math.min(hw, hh));
    }

    private LiquidRect anchorRect() {
        return new LiquidRect(anchor.x(), anchor.y(), anchor.w(), anchor.h(), anchor.clampedRadius());
    }

    /**
     * Only the edge with the longer trip gets a zeta below 1, so that edge overshoots while the
     * others land without overshoot.
     */
    private void configureUnfold() {
        configureAll(UNFOLD_LEAD_OMEGA, DAMPED_ZETA, UNFOLD_LEAD_OMEGA, DAMPED_ZETA);
        Spring lead = leadingEdgeIsBottom() ? y1 : y0;
        lead.configure(UNFOLD_LEAD_OMEGA, UNFOLD_LEAD_ZETA);
    }

    private boolean leadingEdgeIsBottom() {
        final float topTravel = Math.abs(panel.y() - anchor.y());
        final float bottomTravel = Math.abs((panel.y() + panel.h()) - (anchor.y() + anchor.h()));
        // Ties pick the bottom edge.
        return bottomTravel >= topTravel;
    }

    private void configureAll(float omegaX, float zetaX, float omegaY, float zetaY) {
        x0.configure(omegaX, zetaX);
        x1.configure(omegaX, zetaX);
        y0.configure(omegaY, zetaY);
        y1.configure(omegaY, zetaY);
    }

    private void targetRect(LiquidRect r) {
        x0.target = r.x();
        y0.target = r.y();
        x1.target = r.x() + r.w();
        y1.target = r.y() + r.h();
        radius.target = r.cornerRadius();
    }

    public LiquidMorph reanchor(LiquidRect anchor) {
        if (anchor != null && !closing) this.anchor = anchor;
        return this;
    }

    /**
     * While swelling, the new panel is only stored; release aims the springs at it later.
     */
    public void retarget(LiquidRect next) {
        if (closing) return;
        this.panel = next;
        if (!swelling) targetRect(panel);
    }

    public void update(float delta) {
        // Minecraft style drops all animation: every spring jumps to its target each update. A
        // pending collapse is turned into a contract first, so the shape lands on the anchor and
        // isDone can become true.
        if (UiStyle.minecraft()) {

            this.swelling = false;
            this.roundness = 0f;
            if (closing && !contracting) contract();
            x0.snap();
            y0.snap();
            x1.snap();
            y1.snap();
            radius.snap();
            return;
        }
        if (swelling && !closing) {
            swellClock += Math.max(0f, delta);
            if (swellClock >= SWELL_TICKS) release();
        }
        if (closing && !contracting) {

            collapseClock += Math.max(0f, delta);
            // Higher closeSpeed shortens the collapse phase; with closeSpeed 2 it lasts 1.2 delta
            // units.
            if (collapseClock >= COLLAPSE_TICKS / profile.closeSpeed) contract();
        }

        // Substeps keep each spring step at MAX_STEP or less; a delta of 0.6 runs steps of 0.25,
        // 0.25 and 0.1.
        float remaining = Math.max(0f, delta);
        while (remaining > 0f) {
            final float h = Math.min(MAX_STEP, remaining);
            x0.step(h);
            y0.step(h);
            x1.step(h);
            y1.step(h);
            radius.step(h);
            remaining -= h;
        }

        if (closing) {
            // Closing only ever raises roundness, tracking how far the shape has moved back toward
            // the anchor.
            roundness = Math.max(roundness, 1F - value());
        } else if (value() >= profile.roundSetAt) {
            // The 0.01 floor keeps a zero or negative profile value from dividing by zero.
            final float ticks = Math.max(0.01F, profile.roundSetTicks);
            roundness = Math.max(0F, roundness - Math.max(0F, delta) / ticks);
        }
    }

    public boolean isClosing() {
        return closing;
    }

    /**
     * Only the final contract phase can finish; during the collapse toward the swollen anchor,
     * isDone stays false even when the springs are at rest.
     */
    public boolean isDone() {
        return closing && contracting
                && x0.settled(0.35F) && y0.settled(0.35F)
                && x1.settled(0.35F) && y1.settled(0.35F)
                && radius.settled(0.35F);
    }

    /**
     * Progress from anchor (0) to panel (1), measured as the summed edge distance still left over
     * the total edge distance. Example: the right edge moves from 10 to 100 and sits at 55, so
     * remaining is 45, total is 90, and the result is 0.5.
     */
    public float value() {
        if (anchor == null || panel == null) return 0f;
        final float total = Math.abs(panel.x() - anchor.x())
                + Math.abs(panel.y() - anchor.y())
                + Math.abs((panel.x() + panel.w()) - anchor.x() - anchor.w())
                + Math.abs((panel.y() + panel.h()) - anchor.y() - anchor.h());
        // When the anchor and panel nearly coincide, the ratio would be unstable, so the phase
        // decides the answer.
        if (total < 1f) return closing ? 0f : 1f;
        final float remaining = Math.abs(panel.x() - x0.value)
                + Math.abs(panel.y() - y0.value)
                + Math.abs((panel.x() + panel.w()) - x1.value)
                + Math.abs((panel.y() + panel.h()) - y1.value);
        return class_3532.method_15363(1f - remaining / total, 0f, 1f);
    }

    /**
     * Summed edge distance from the anchor, scaled by the anchor's mean side and eased with t·t·(3
     * − 2t), so the result runs from 0 at the anchor to 1 once the gap reaches that size.
     */
    private float anchorSeparation() {
        final float gap = Math.abs(x0.value - anchor.x()) + Math.abs(y0.value - anchor.y())
                + Math.abs(x1.value - (anchor.x() + anchor.w()))
                + Math.abs(y1.value - (anchor.y() + anchor.h()));
        final float span = Math.max(1f, 0.5f * (anchor.w() + anchor.h()));
        final float t = class_3532.method_15363(gap / span, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /**
     * The largest single edge distance from the anchor; with no anchor it reports the largest
     * float so no caller treats the shape as near it.
     */
    public float anchorDeviation() {
        if (anchor == null) return Float.MAX_VALUE;
        final float left = Math.abs(x0.value - anchor.x());
        final float top = Math.abs(y0.value - anchor.y());
        final float right = Math.abs(x1.value - (anchor.x() + anchor.w()));
        final float bottom = Math.abs(y1.value - (anchor.y() + anchor.h()));
        return Math.max(Math.max(left, top), Math.max(right, bottom));
    }

    public float anchorSize() {
        return anchor == null ? 0f : Math.min(anchor.w(), anchor.h());
    }

    /**
     * Width and height never drop below 1, even when the springs overshoot past each other.
     */
    public LiquidRect current() {
        final float w = Math.max(1f, x1.value - x0.value);
        final float h = Math.max(1f, y1.value - y0.value);
        return new LiquidRect(x0.value, y0.value, w, h, bodyRadius(Math.min(w, h)));
    }

    /**
     * Takes the radius spring's value, raises it by the roundness swell as a share of half the
     * shorter side, and always caps it at half the shorter side.
     */
    private float bodyRadius(float minDim) {
        float r = Math.max(0f, radius.value);
        final float swell = profile.roundnessSwell * roundness * landingRelease();
        if (swell > 0f) r = Math.max(r, swell * 0.5f * minDim);
        return Math.min(r, 0.5f * minDim);
    }

    /**
     * While closing, the swell fades in smoothly over the first ROUND_LAND_SPAN of progress, so
     * the rounding is gone as the shape lands on the anchor.
     */
    private float landingRelease() {
        if (!closing) return 1f;
        final float t = class_3532.method_15363(value() / ROUND_LAND_SPAN, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    public LiquidShape compute() {
        if (anchor == null || panel == null)
            return new LiquidShape(List.of(), REST_SMOOTHING);

        final float w = Math.max(1f, x1.value - x0.value);
        final float h = Math.max(1f, y1.value - y0.value);
        final float minDim = Math.min(w, h);
        final float g = value();

        final List<LiquidRect> blobs = new ArrayList<>(3);

        final LiquidRect body = new LiquidRect(x0.value, y0.value, w, h, bodyRadius(minDim));
        blobs.add(body);

        if (UiStyle.minecraft()) {

            return new LiquidShape(blobs, 0f);
        }

        // The residue shrinks as progress reaches profile.anchorResidue and grows with the
        // distance from the anchor, so it shows only once the body has moved away but has not gone
        // far.
        if (profile.anchorResidue > 0f) {
            float s = 1f - class_3532.method_15363(g / profile.anchorResidue, 0f, 1f);
            s = s * s * (3f - 2f * s);
            s *= anchorSeparation();
            final float rw = anchor.w() * s;
            final float rh = anchor.h() * s;
            if (rw > 1.5F && rh > 1.5F) {
                blobs.add(new LiquidRect(anchor.centerX() - 0.5f * rw, anchor.centerY() - 0.5f * rh, rw, rh,
                        Math.min(anchor.clampedRadius(), 0.5f * Math.min(rw, rh))));
            }
        }

        if (bridged && profile.bridge > 0f) {
            // The envelope is 0 at both ends and peaks at progress 0.5. Example: bridge 0.2,
            // minDim 50 and g 0.5 give a circle of size 10 placed halfway between the anchor and
            // panel centres.
            final float envelope = (float) Math.sin(g * Math.PI);
            final float bs = profile.bridge * minDim * envelope;
            if (bs > 1.5F) {
                final float bx = class_3532.method_16439(g, anchor.centerX(), panel.centerX());
                final float by = class_3532.method_16439(g, anchor.centerY(), panel.centerY());
                blobs.add(LiquidRect.circle(bx, by, bs));
            }
        }

        final float speed = Math.abs(x0.velocity) + Math.abs(y0.velocity)
                + Math.abs(x1.velocity) + Math.abs(y1.velocity);

        // Summed edge speed per body size, with the size floored at 8. Example: speed 40 on a body
        // of minDim 100 gives 0.4, so k is 0.003 + 0.016 = 0.019; MELT_CAP limits the added part
        // once speedNorm reaches 1.125.
        final float speedNorm = speed / Math.max(8f, minDim);
        final float k = REST_SMOOTHING + Math.min(MELT_CAP, MELT_GAIN * speedNorm);
        return new LiquidShape(blobs, k);
    }

    /**
     * Rounds the edges, not the size, so neighbouring blobs share pixel borders; the size is at
     * least 1 and the corners are square.
     */
    private static LiquidRect snapped(LiquidRect r) {

        final int x0 = Math.round(r.x());
        final int y0 = Math.round(r.y());
        final int x1 = Math.round(r.x() + r.w());
        final int y1 = Math.round(r.y() + r.h());
        return new LiquidRect(x0, y0, Math.max(1, x1 - x0), Math.max(1, y1 - y0), 0f);
    }

    public void emit(WLGraphics2D ctx, GlassStyle baseStyle, int layer) {
        final LiquidShape shape = compute();
        final List<LiquidRect> blobs = shape.blobs();
        for (int i = 0; i < blobs.size(); i++) {
            final LiquidRect b = UiStyle.minecraft() ? snapped(blobs.get(i)) : blobs.get(i);
            // Blobs under half a unit on either side are skipped rather than drawn.
            if (b.w() < 0.5F || b.h() < 0.5F) continue;
            // Each blob gets its own copy of the base style, so the caller's style is left
            // unchanged. The fade key combines the morph id with the blob index, which stays under
            // 64 because compute adds at most three blobs.
            final GlassStyle s = baseStyle.copy()
                    .layer(layer)
                    .smoothing(shape.smoothing())

                    .fadeKey(id * 64L + i);
            ctx.glass()
                    .dimensions(b.x(), b.y(), b.w(), b.h())
                    .cornerRadius(b.clampedRadius())
                    .style(s)
                    .extract();
        }
    }
}
