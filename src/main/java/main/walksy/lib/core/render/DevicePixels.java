package main.walksy.lib.core.render;

import main.walksy.lib.core.render.element.WLRect;

import net.minecraft.class_1041;
import net.minecraft.class_310;
import net.minecraft.class_3532;

import org.joml.Matrix3x2f;

/**
 * Converts between logical GUI coordinates and physical device pixels across arbitrary (including
 * fractional) GUI scale, and snaps logical positions to device pixels when the pose is
 * axis-aligned.
 *
 * <p>A rotated or sheared pose is passed through unsnapped, still in logical coordinates.
 */
public final class DevicePixels {
    private static final float UNIT_EPSILON = 0.0005F;
    private static final float NEAR_UNIT_EPSILON = 0.04F;

    private DevicePixels() {}

    /** Device pixels per logical unit on the X axis. */
    public static float perLogicalX() {
        return scale();
    }

    /** Device pixels per logical unit on the Y axis. */
    public static float perLogicalY() {
        return scale();
    }

    private static float scale() {
        final class_1041 window = class_310.method_1551().method_22683();

        // clamped to at least 1
        return (float) Math.max(1.0, window.method_4495());
    }

    /** The logical GUI width (the framebuffer width divided by the scale). */
    public static float logicalWidth() {
        final class_1041 window = class_310.method_1551().method_22683();

        return window.method_4489() / scale();
    }

    /** The logical GUI height (the framebuffer height divided by the scale). */
    public static float logicalHeight() {
        final class_1041 window = class_310.method_1551().method_22683();

        return window.method_4506() / scale();
    }

    /**
     * Snaps a logical X position to the nearest device-pixel boundary, returning it in logical
     * units. Assumes the current pose is unscaled; for pose-aware snapping use {@link #snapX(float, Matrix3x2f)}.
     */
    public static float snapX(final float logicalX) {
        final float s = perLogicalX();

        return s <= 0f ? logicalX : Math.round(logicalX * s) / s;
    }

    /**
     * Snaps a logical Y position to the nearest device-pixel boundary, returning it in logical
     * units. Assumes the current pose is unscaled; for pose-aware snapping use {@link #snapY(float, Matrix3x2f)}.
     */
    public static float snapY(final float logicalY) {
        final float y = perLogicalY();

        return y <= 0f ? logicalY : Math.round(logicalY * y) / y;
    }

    /**
     * Snaps a logical {@code logicalSize} to a whole number of device pixels, returning it in
     * logical units. Differs from {@link #snapX(float)} in that the size never collapses to zero
     * (a sub-pixel extent snaps to at least one device pixel).
     */
    public static float snapSizeX(final float logicalSize) {
        final float s = perLogicalX();

        return s <= 0f ? logicalSize : Math.max(1, Math.round(logicalSize * s)) / s;
    }

    /**
     * Snaps a logical {@code logicalSize} to a whole number of device pixels, returning it in
     * logical units. Differs from {@link #snapY(float)} in that the size never collapses to zero
     * (a sub-pixel extent snaps to at least one device pixel).
     */
    public static float snapSizeY(final float logicalSize) {
        final float s = perLogicalY();

        return s <= 0f ? logicalSize : Math.max(1, Math.round(logicalSize * s)) / s;
    }

    /**
     * Snaps a logical X position so that, once {@code pose} maps it to device pixels, the result
     * falls on a whole device pixel, returning the snapped logical X. Snaps against the pose's X
     * scale/translation; when the pose has rotation or shear, or a zero X scale, the coordinate
     * passes through unchanged.
     */
    public static float snapX(final float logicalX, final Matrix3x2f pose) {
        if (pose == null) {
            return snapX(logicalX);
        }

        if (pose.m01() != 0f || pose.m10() != 0f || pose.m00() == 0f) {
            return logicalX;
        }

        final float s = perLogicalX();
        if (s <= 0f) {
            return logicalX;
        }

        final float device = pose.m00() * logicalX + pose.m20();
        final float snapped = Math.round(device * s) / s;

        return (snapped - pose.m20()) / pose.m00();
    }

    /**
     * Snaps a logical Y position so that, once {@code pose} maps it to device pixels, the result
     * falls on a whole device pixel, returning the snapped logical Y. Snaps against the pose's Y
     * scale/translation; when the pose has rotation or shear, or a zero Y scale, the coordinate
     * passes through unchanged.
     */
    public static float snapY(final float logicalY, final Matrix3x2f pose) {
        if (pose == null) {
            return snapY(logicalY);
        }

        if (pose.m01() != 0f || pose.m10() != 0f || pose.m11() == 0f) {
            return logicalY;
        }

        final float s = perLogicalY();
        if (s <= 0f) {
            return logicalY;
        }

        final float device = pose.m11() * logicalY + pose.m21();
        final float snapped = Math.round(device * s) / s;

        return (snapped - pose.m21()) / pose.m11();
    }

    /**
     * Pose-aware snapped X grid edges for a measure where every advance uses the same
     * {@code cellSize}: logical edge {@code i} is placed where {@code origin + i * cellSize} snaps
     * to a whole device pixel under {@code pose}. Each edge is snapped independently from the
     * un-accumulated {@code origin + i * cellSize}, so adjacent cell boundaries share one exact
     * device pixel and never drift into a gap or overlap. Returned edges are in logical units;
     * {@code count} cells yield {@code count + 1} edges.
     */
    public static float[] snapEdgesX(final float origin, final float cellSize, final int count, final Matrix3x2f pose) {
        final float[] edges = new float[Math.max(0, count) + 1];

        for (int i = 0; i < edges.length; i++) {
            edges[i] = snapX(origin + i * cellSize, pose);
        }

        return edges;
    }

    /**
     * Pose-aware snapped Y grid edges for a measure where every advance uses the same
     * {@code cellSize}: logical edge {@code i} is placed where {@code origin + i * cellSize} snaps
     * to a whole device pixel under {@code pose}. Each edge is snapped independently from the
     * un-accumulated {@code origin + i * cellSize}, so adjacent cell boundaries share one exact
     * device pixel and never drift into a gap or overlap. Returned edges are in logical units;
     * {@code count} cells yield {@code count + 1} edges.
     */
    public static float[] snapEdgesY(final float origin, final float cellSize, final int count, final Matrix3x2f pose) {
        final float[] edges = new float[Math.max(0, count) + 1];

        for (int i = 0; i < edges.length; i++) {
            edges[i] = snapY(origin + i * cellSize, pose);
        }

        return edges;
    }

    /**
     * Whether a pose has no rotation or shear and X/Y scales of 1 (within a small tolerance).
     * A {@code null} pose counts as unscaled.
     */
    public static boolean isUnscaled(final Matrix3x2f pose) {
        if (pose == null) {
            return true;
        }

        if (pose.m01() != 0f || pose.m10() != 0f) {
            return false;
        }

        return Math.abs(pose.m00() - 1f) <= UNIT_EPSILON
                && Math.abs(pose.m11() - 1f) <= UNIT_EPSILON;
    }

    /**
     * Whether a pose is axis-aligned: it carries no rotation or shear (scale and translation are fine).
     * A {@code null} pose counts as axis-aligned.
     */
    public static boolean isAxisAligned(final Matrix3x2f pose) {
        return pose == null || (pose.m01() == 0f && pose.m10() == 0f);
    }

    /**
     * Like {@link #isUnscaled}, but with a looser tolerance on the scale.
     */
    public static boolean isNearlyUnscaled(final Matrix3x2f pose) {
        if (pose == null) {
            return true;
        }

        if (pose.m01() != 0f || pose.m10() != 0f) {
            return false;
        }

        return Math.abs(pose.m00() - 1f) <= NEAR_UNIT_EPSILON
                && Math.abs(pose.m11() - 1f) <= NEAR_UNIT_EPSILON;
    }

    /**
     * Converts a logical scissor to device pixels, flooring the near edges and ceiling the far edges,
     * clamped to the framebuffer. Returns {@code {x, y, width, height}}, or {@code null} for no scissor.
     */
    public static int[] scissorToDevice(final WLRect scissor) {
        if (scissor == null) {
            return null;
        }

        final class_1041 window = class_310.method_1551().method_22683();

        // guard the upper clamp against a negative target size
        final int maxX = Math.max(0, window.method_4489());
        final int maxY = Math.max(0, window.method_4506());

        final float sx = perLogicalX();
        final float sy = perLogicalY();

        final int x = class_3532.method_15340((int) Math.floor(scissor.left() * sx), 0, maxX);
        final int y = class_3532.method_15340((int) Math.floor(scissor.top() * sy), 0, maxY);
        final int right = class_3532.method_15340((int) Math.ceil((scissor.left() + scissor.width()) * sx), x, maxX);
        final int bottom = class_3532.method_15340((int) Math.ceil((scissor.top() + scissor.height()) * sy), y, maxY);

        return new int[]{x, y, right - x, bottom - y};
    }

    /**
     * The logical rect as it sits inside a render pass whose target is {@code targetHeightPx} tall, as
     * {@code {x, y, w, h}} in device pixels with a bottom-left origin, or {@code null} when empty or
     * outside the target.
     */
    public static int[] scissorToRenderPass(final WLRect scissor, final int targetHeightPx) {
        final int[] rect = scissorToDevice(scissor);
        if (rect == null || rect[2] <= 0 || rect[3] <= 0 || targetHeightPx <= 0) {
            return null;
        }

        final int y = rect[1];
        if (y >= targetHeightPx) {
            return null;
        }

        final int h = Math.min(rect[3], targetHeightPx - y);
        final int renderY = targetHeightPx - y - h;

        return h > 0 && renderY >= 0 ? new int[]{rect[0], renderY, rect[2], h} : null;
    }
}
