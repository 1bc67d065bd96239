/*
 * Builds a textured rectangle with rounded corners and writes it to a WLVertexSink as four-vertex
 * quads. The convenience constructors fill in the segment count and precompute the clipped screen
 * bounds. emit clamps the radius and then chooses one of three layouts: a single plain quad, three
 * straight bands plus fan-shaped corner arcs, or (for ROUNDED_TEXTURED) three bands plus one
 * square quad per corner that carries distance-from-arc-centre values in its colour. Every vertex
 * goes through vertex(), which derives UVs from position and applies either the pose or the pose
 * followed by the optional ContentStretch.
 */
package main.walksy.lib.core.render.element;

import main.walksy.lib.core.render.ContentStretch;
import main.walksy.lib.core.render.gpu.WLTexture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_3532;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2fc;

@Environment(EnvType.CLIENT)
public record RoundedBlitRenderState(WLElementKind kind, WLTexture texture, Matrix3x2fc pose, float x0, float y0, float x1, float y1, float u0, float u1, float v0, float v1, int color, float radius, int segments, @Nullable ContentStretch stretch, @Nullable WLRect scissorArea, @Nullable WLRect bounds) implements WLElement {

    /**
     * Number of wedges per quarter-circle corner when a constructor does not supply a segment
     * count.
     */
    private static final int DEFAULT_SEGMENTS = 12;

    /**
     * Same as the stretch-taking constructor with stretch set to null, so bounds come from the
     * plain pose-and-scissor path.
     */
    public RoundedBlitRenderState(WLElementKind kind, WLTexture texture, Matrix3x2fc pose, float x0, float y0, float x1, float y1, float u0, float u1, float v0, float v1, int color, float radius, @Nullable WLRect scissorArea) {
        this(kind, texture, pose, x0, y0, x1, y1, u0, u1, v0, v1, color, radius, null, scissorArea);
    }

    public RoundedBlitRenderState(WLElementKind kind, WLTexture texture, Matrix3x2fc pose, float x0, float y0, float x1, float y1, float u0, float u1, float v0, float v1, int color, float radius, @Nullable ContentStretch stretch, @Nullable WLRect scissorArea) {
        // With a stretch, bounds come from StretchedBlitRenderState.stretchedBounds; otherwise the
        // corners pass through class_3532.method_15375 and method_15386 to get ints for getBounds.
        this(kind, texture, pose, x0, y0, x1, y1, u0, u1, v0, v1, color, radius, DEFAULT_SEGMENTS, stretch, scissorArea, stretch != null ? StretchedBlitRenderState.stretchedBounds(x0, y0, x1, y1, pose, stretch, scissorArea) : getBounds(class_3532.method_15375(x0), class_3532.method_15375(y0), class_3532.method_15386(x1), class_3532.method_15386(y1), pose, scissorArea));
    }

    @Override
    public void emit(WLVertexSink sink) {
        float halfW = Math.abs(this.x1 - this.x0) * 0.5f;
        float halfH = Math.abs(this.y1 - this.y0) * 0.5f;
        // Radius is clamped to [0, half the shorter side], e.g. a 100x20 rect with radius 15 gives
        // r = 10, so the corners never overlap.
        float r = Math.max(0.0f, Math.min(this.radius, Math.min(halfW, halfH)));
        if (r <= 0.01f) {
            this.rect(sink, this.x0, this.y0, this.x1, this.y1);
            return;
        }
        if (this.kind == WLElementKind.ROUNDED_TEXTURED) {
            this.emitSmooth(sink, r);
            return;
        }
        // Full-width middle band, then top and bottom strips between the corner squares; together
        // with the four corners they tile the shape without overlap.
        this.rect(sink, this.x0, this.y0 + r, this.x1, this.y1 - r);
        this.rect(sink, this.x0 + r, this.y0, this.x1 - r, this.y0 + r);
        this.rect(sink, this.x0 + r, this.y1 - r, this.x1 - r, this.y1);
        // Angles run clockwise in screen space: pi to 3pi/2 points toward negative x and y, i.e.
        // the x0/y0 corner, and each following call covers the next quadrant.
        this.corner(sink, this.x0 + r, this.y0 + r, r, 3.1415927f, 4.712389f);
        this.corner(sink, this.x1 - r, this.y0 + r, r, 4.712389f, 6.2831855f);
        this.corner(sink, this.x1 - r, this.y1 - r, r, 0.0f, 1.5707964f);
        this.corner(sink, this.x0 + r, this.y1 - r, r, 1.5707964f, 3.1415927f);
    }

    private void emitSmooth(WLVertexSink sink, float r) {
        this.rect(sink, this.x0, this.y0 + r, this.x1, this.y1 - r);
        this.rect(sink, this.x0 + r, this.y0, this.x1 - r, this.y0 + r);
        this.rect(sink, this.x0 + r, this.y1 - r, this.x1 - r, this.y1);
        this.smoothCorner(sink, this.x0, this.y0, this.x0 + r, this.y0 + r, r);
        this.smoothCorner(sink, this.x1 - r, this.y0, this.x1, this.y0 + r, r);
        this.smoothCorner(sink, this.x1 - r, this.y1 - r, this.x1, this.y1, r);
        this.smoothCorner(sink, this.x0, this.y1 - r, this.x0 + r, this.y1, r);
    }

    private void smoothCorner(WLVertexSink sink, float ax, float ay, float bx, float by, float r) {
        // Picks the arc centre, the inner corner of the square: for left corners ax equals x0 so
        // the centre x is bx (x0 + r), for right corners it is ax (x1 - r); cy works the same way
        // against y0.
        float cx = ax == this.x0 ? bx : ax;
        float cy = ay == this.y0 ? by : ay;
        this.vertex(sink, ax, ay, this.localColor(ax, ay, cx, cy, r));
        this.vertex(sink, ax, by, this.localColor(ax, by, cx, cy, r));
        this.vertex(sink, bx, by, this.localColor(bx, by, cx, cy, r));
        this.vertex(sink, bx, ay, this.localColor(bx, ay, cx, cy, r));
    }

    private int localColor(float x, float y, float cx, float cy, float r) {
        // Red and green hold the vertex's offset from the arc centre divided by r, scaled to
        // 0..255: the outer corner vertex gets 255/255, the centre vertex 0/0. Alpha is kept and
        // blue is zero.
        int lx = Math.round(Math.min(1.0f, Math.abs(x - cx) / r) * 255.0f);
        int ly = Math.round(Math.min(1.0f, Math.abs(y - cy) / r) * 255.0f);
        return this.color & 0xFF000000 | lx << 16 | ly << 8;
    }

    private void rect(WLVertexSink sink, float ax, float ay, float bx, float by) {
        // For ROUNDED_TEXTURED the bands keep only alpha, so their red/green read as zero offset,
        // matching the centre value used by localColor.
        int color = this.kind == WLElementKind.ROUNDED_TEXTURED ? this.color & 0xFF000000 : this.color;
        this.vertex(sink, ax, ay, color);
        this.vertex(sink, ax, by, color);
        this.vertex(sink, bx, by, color);
        this.vertex(sink, bx, ay, color);
    }

    private void corner(WLVertexSink sink, float cx, float cy, float r, float angleStart, float angleEnd) {
        float prevX = cx + r * (float) Math.cos(angleStart);
        float prevY = cy + r * (float) Math.sin(angleStart);
        // Each step emits one quad whose first and last vertices both sit on the centre, so it
        // covers a single triangular wedge from prev to the new arc point.
        for (int i = 1; i <= this.segments; ++i) {
            float t = angleStart + (angleEnd - angleStart) * (float) i / (float) this.segments;
            float x = cx + r * (float) Math.cos(t);
            float y = cy + r * (float) Math.sin(t);
            this.vertex(sink, cx, cy, this.color);
            this.vertex(sink, x, y, this.color);
            this.vertex(sink, prevX, prevY, this.color);
            this.vertex(sink, cx, cy, this.color);
            prevX = x;
            prevY = y;
        }
    }

    private void vertex(WLVertexSink sink, float x, float y, int color) {
        // UV is linear in position across the full rectangle, so arc and band vertices sample the
        // texture where they lie inside it.
        float u = this.u0 + (x - this.x0) / (this.x1 - this.x0) * (this.u1 - this.u0);
        float v = this.v0 + (y - this.y0) / (this.y1 - this.y0) * (this.v1 - this.v0);
        if (this.stretch == null) {
            sink.posed(this.pose, x, y).uv(u, v).color(color);
            return;
        }
        // Applies the affine pose by hand (m20/m21 are the translation) so the stretch can map the
        // posed point before it reaches the sink.
        float px = this.pose.m00() * x + this.pose.m10() * y + this.pose.m20();
        float py = this.pose.m01() * x + this.pose.m11() * y + this.pose.m21();
        sink.vertex(this.stretch.stretchedX(px, py), this.stretch.stretchedY(px, py)).uv(u, v).color(color);
    }

    @Nullable
    private static WLRect getBounds(int x0, int y0, int x1, int y1, Matrix3x2fc pose, @Nullable WLRect scissorArea) {
        // Builds an int rect from the corners, takes its bounding box under the pose, then clips
        // it to the scissor area.
        return WLRect.clipped(new WLRect(x0, y0, x1 - x0, y1 - y0).transformMaxBounds(pose), scissorArea);
    }

    @Nullable
    public ContentStretch stretch() {
        return this.stretch;
    }

    @Override
    @Nullable
    public WLRect scissorArea() {
        return this.scissorArea;
    }

    @Override
    @Nullable
    public WLRect bounds() {
        return this.bounds;
    }
}
