package main.walksy.lib.core.render;

import org.jetbrains.annotations.Nullable;

/** The GUI-space box around every vertex a stratum drew this frame. */
public final class OverlayBounds {
    private float minX;
    private float minY;
    private float maxX;
    private float maxY;

    public OverlayBounds() {
        reset();
    }

    public void reset() {
        this.minX = Float.POSITIVE_INFINITY;
        this.minY = Float.POSITIVE_INFINITY;
        this.maxX = Float.NEGATIVE_INFINITY;
        this.maxY = Float.NEGATIVE_INFINITY;
    }

    public void include(float x, float y) {
        this.minX = Math.min(this.minX, x);
        this.minY = Math.min(this.minY, y);
        this.maxX = Math.max(this.maxX, x);
        this.maxY = Math.max(this.maxY, y);
    }

    public boolean isEmpty() {
        return this.maxX < this.minX || this.maxY < this.minY;
    }

    /** {x0, y0, x1, y1} in device pixels with a bottom-left origin, or null when nothing was drawn. */
    public float @Nullable [] toDeviceBox(int fbHeight) {
        if (isEmpty()) return null;
        float sx = DevicePixels.perLogicalX();
        float sy = DevicePixels.perLogicalY();
        // A pixel of slack for anti-aliased edges.
        return new float[]{this.minX * sx - 1f, fbHeight - this.maxY * sy - 1f, this.maxX * sx + 1f, fbHeight - this.minY * sy + 1f};
    }
}
