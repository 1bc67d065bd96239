/*
 * Draws one textured quad whose corners are mapped first through the pose and then through a
 * ContentStretch, so it deforms like the glass it sits in. The corners are written as screen-space
 * vertices, so the sink applies no pose of its own. stretchedBounds runs the same two mappings on
 * the four corners to get the clip box.
 */
package main.walksy.lib.core.render.element;

import main.walksy.lib.core.render.ContentStretch;
import main.walksy.lib.core.render.gpu.WLTexture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2fc;

/** A textured quad whose corners follow a {@link ContentStretch} after the pose, like the glass it sits in. */
@Environment(EnvType.CLIENT)
public record StretchedBlitRenderState(WLElementKind kind, WLTexture texture, Matrix3x2fc pose, float x0, float y0, float x1, float y1, float u0, float u1, float v0, float v1, int color, ContentStretch stretch, @Nullable WLRect scissorArea) implements WLElement {

    @Override
    public void emit(WLVertexSink sink) {
        // The order (x0,y0), (x0,y1), (x1,y1), (x1,y0) pairs each position with the matching uv
        // corner.
        this.vertex(sink, this.x0, this.y0, this.u0, this.v0);
        this.vertex(sink, this.x0, this.y1, this.u0, this.v1);
        this.vertex(sink, this.x1, this.y1, this.u1, this.v1);
        this.vertex(sink, this.x1, this.y0, this.u1, this.v0);
    }

    private void vertex(WLVertexSink sink, float x, float y, float u, float v) {
        // The affine pose is applied by hand (m00, m10, m20 for x; m01, m11, m21 for y) because
        // vertex() takes screen coordinates. Only the posed point is then stretched.
        float px = this.pose.m00() * x + this.pose.m10() * y + this.pose.m20();
        float py = this.pose.m01() * x + this.pose.m11() * y + this.pose.m21();
        sink.vertex(this.stretch.stretchedX(px, py), this.stretch.stretchedY(px, py)).uv(u, v).color(this.color);
    }

    @Override
    @Nullable
    public WLRect bounds() {
        return stretchedBounds(this.x0, this.y0, this.x1, this.y1, this.pose, this.stretch, this.scissorArea);
    }

    /** The whole-unit box around the four corners after pose and stretch, cut to the scissor. */
    @Nullable
    public static WLRect stretchedBounds(float x0, float y0, float x1, float y1, Matrix3x2fc pose, ContentStretch stretch, @Nullable WLRect scissorArea) {
        float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
        // Bit 0 of corner picks x1 over x0 and bit 1 picks y1 over y0, so the loop visits each of
        // the four corners once.
        for (int corner = 0; corner < 4; corner++) {
            float x = (corner & 1) == 0 ? x0 : x1;
            float y = (corner & 2) == 0 ? y0 : y1;
            float px = pose.m00() * x + pose.m10() * y + pose.m20();
            float py = pose.m01() * x + pose.m11() * y + pose.m21();
            float sx = stretch.stretchedX(px, py);
            float sy = stretch.stretchedY(px, py);
            minX = Math.min(minX, sx);
            minY = Math.min(minY, sy);
            maxX = Math.max(maxX, sx);
            maxY = Math.max(maxY, sy);
        }
        // Flooring the minimum and ceiling the maximum gives a whole-unit box that covers the
        // stretched quad. For example, minX 2.3 and maxX 7.1 give left 2 and width 6. The result
        // is null if the scissor removes it.
        int left = (int) Math.floor(minX), top = (int) Math.floor(minY);
        return WLRect.clipped(new WLRect(left, top, (int) Math.ceil(maxX) - left, (int) Math.ceil(maxY) - top), scissorArea);
    }
}
