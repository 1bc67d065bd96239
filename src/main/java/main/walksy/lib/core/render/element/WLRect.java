/*
 * An integer rectangle used for element bounds and scissor clips, where right and bottom are
 * exclusive edges computed from left + width and top + height. transformMaxBounds grows it to
 * cover its posed corners, and clipped intersects it with a scissor.
 */
package main.walksy.lib.core.render.element;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2fc;

/** An integer GUI rectangle (the engine's twin of vanilla's ScreenRectangle). */
public record WLRect(int left, int top, int width, int height) {

    public int right() {
        return this.left + this.width;
    }

    public int bottom() {
        return this.top + this.height;
    }

    /** The whole-unit box around the four corners mapped through {@code pose}. */
    public WLRect transformMaxBounds(Matrix3x2fc pose) {
        float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
        // The corner bits pick left or right and top or bottom, so all four corners are mapped.
        // Under a rotation, the box around them is larger than the rect.
        for (int corner = 0; corner < 4; corner++) {
            float x = (corner & 1) == 0 ? this.left : right();
            float y = (corner & 2) == 0 ? this.top : bottom();
            float px = pose.m00() * x + pose.m10() * y + pose.m20();
            float py = pose.m01() * x + pose.m11() * y + pose.m21();
            minX = Math.min(minX, px);
            minY = Math.min(minY, py);
            maxX = Math.max(maxX, px);
            maxY = Math.max(maxY, py);
        }
        // Flooring the minimum and ceiling the maximum make the box cover fractional posed
        // coordinates.
        int x0 = (int) Math.floor(minX);
        int y0 = (int) Math.floor(minY);
        return new WLRect(x0, y0, (int) Math.ceil(maxX) - x0, (int) Math.ceil(maxY) - y0);
    }

    /** {@code rect} cut to {@code scissor}; null when nothing is left. */
    @Nullable
    public static WLRect clipped(WLRect rect, @Nullable WLRect scissor) {
        // A null scissor means no clip, so the rect is returned unchanged.
        if (scissor == null) {
            return rect;
        }
        int x0 = Math.max(rect.left, scissor.left);
        int y0 = Math.max(rect.top, scissor.top);
        int x1 = Math.min(rect.right(), scissor.right());
        int y1 = Math.min(rect.bottom(), scissor.bottom());
        // Rects that only touch or don't overlap leave zero or negative extent and yield null. For
        // example, (0,0,10,10) against (10,0,5,5) gives x0 = x1 = 10.
        return x1 > x0 && y1 > y0 ? new WLRect(x0, y0, x1 - x0, y1 - y0) : null;
    }
}
