package main.walksy.lib.core.gui.widget;

import main.walksy.lib.core.render.DevicePixels;

/**
 * Glides a scroller's live position toward its target as a critically damped spring: the quickest settle
 * without overshoot, and a retarget mid-glide keeps the current velocity instead of jerking.
 */
public final class ScrollGlide {

    /** Below this distance (px) and speed (px/s) the glide lands on the target. */
    private static final float REST = 0.01f;

    private float velocity;

    /** The next live position, {@code dtSeconds} on from {@code current}; {@code speed} is the spring's rate. */
    public float step(float current, float target, float speed, float dtSeconds) {
        // Exact solution of x'' = -speed² x - 2 speed x' over dt, with x the offset from the target.
        float x = current - target;
        float decay = (float) Math.exp(-speed * dtSeconds);
        float k = (this.velocity + speed * x) * dtSeconds;
        float next = (x + k) * decay;
        this.velocity = (this.velocity - speed * k) * decay;
        if (Math.abs(next) < REST && Math.abs(this.velocity) < REST * speed) {
            this.velocity = 0f;
            return target;
        }
        return target + next;
    }

    /** The offset the content is drawn at for a live scroll position: snapped to whole device pixels. */
    public static float shown(float scrollY) {
        return DevicePixels.snapY(scrollY);
    }
}
