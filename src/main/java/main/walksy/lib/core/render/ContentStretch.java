package main.walksy.lib.core.render;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2fc;

/**
 * The deformation a pressed glass button applies, for the content drawn inside it: screen points grow
 * about the rect's centre by {@code scale}, then the rect stretches toward the pull, its far edge
 * fixed, as {@code liquid_glass_gui.fsh} stretches the glass shape.
 */
public final class ContentStretch {
    @Nullable
    private static ContentStretch current;

    private final float left;
    private final float top;
    private final float right;
    private final float bottom;
    private final float pullX;
    private final float pullY;
    private final float scale;

    private ContentStretch(float left, float top, float right, float bottom, float pullX, float pullY, float scale) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.pullX = pullX;
        this.pullY = pullY;
        this.scale = scale;
    }

    /** The mapping for the local rect and pull under {@code pose}. */
    public static ContentStretch of(Matrix3x2fc pose, float x, float y, float w, float h, float warpX, float warpY, float scale) {
        float ax = pose.m00() * x + pose.m10() * y + pose.m20();
        float ay = pose.m01() * x + pose.m11() * y + pose.m21();
        float bx = pose.m00() * (x + w) + pose.m10() * (y + h) + pose.m20();
        float by = pose.m01() * (x + w) + pose.m11() * (y + h) + pose.m21();
        return new ContentStretch(Math.min(ax, bx), Math.min(ay, by), Math.max(ax, bx), Math.max(ay, by),
                pose.m00() * warpX + pose.m10() * warpY, pose.m01() * warpX + pose.m11() * warpY, scale);
    }

    /** Runs {@code body} with {@code stretch} (if any) as {@link #current()}, restoring the previous one after. */
    public static void run(@Nullable ContentStretch stretch, Runnable body) {
        ContentStretch previous = current;
        if (stretch != null) current = stretch;
        try {
            body.run();
        } finally {
            current = previous;
        }
    }

    @Nullable
    public static ContentStretch current() {
        return current;
    }

    public float stretchedX(float px, float py) {
        return map(px, this.left, this.right, this.pullX);
    }

    public float stretchedY(float px, float py) {
        return map(py, this.top, this.bottom, this.pullY);
    }

    private float map(float p, float lo, float hi, float pull) {
        float centre = (lo + hi) * 0.5f;
        float grown = centre + (p - centre) * this.scale;
        float size = hi - lo;
        if (size <= 0f || pull == 0f) return grown;
        float factor = (size + Math.abs(pull)) / size;
        return pull > 0f ? lo + (grown - lo) * factor : hi + (grown - hi) * factor;
    }
}
