/*
 * Draws a radial glow as a 48-segment triangle fan in the FLAT kind. Each triangle goes out as a
 * four-vertex quad with the centre repeated, and bounds reuse the checker disc's box.
 */
package main.walksy.lib.core.render.element;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2fc;

/** A soft radial bloom: {@code color} at the centre fading to transparent at {@code radius}, as a fan of quads. */
@Environment(EnvType.CLIENT)
public record RadialGlowRenderState(Matrix3x2fc pose, float cx, float cy, float radius, int color, @Nullable WLRect scissorArea) implements WLElement {

    private static final int SEGMENTS = 48;

    @Override
    public WLElementKind kind() {
        return WLElementKind.FLAT;
    }

    @Override
    public void emit(WLVertexSink sink) {
        // Nothing is emitted for a non-positive radius or for a colour whose top (alpha) byte is
        // zero.
        if (this.radius <= 0.0f || this.color >>> 24 == 0) return;
        // The rim keeps the centre's RGB with zero alpha, so across each triangle the colour fades
        // from opaque at the centre to clear at the edge.
        int rim = this.color & 0x00FFFFFF;
        // The fan starts at angle 0 and its last step, i = SEGMENTS, lands on 2π, which closes the
        // ring.
        float prevX = this.cx + this.radius;
        float prevY = this.cy;
        for (int i = 1; i <= SEGMENTS; ++i) {
            double t = Math.PI * 2.0 * i / SEGMENTS;
            float x = this.cx + this.radius * (float) Math.cos(t);
            float y = this.cy + this.radius * (float) Math.sin(t);
            // Degenerate quad (centre, p1, p0, centre) = one fan triangle.
            sink.posed(this.pose, this.cx, this.cy).color(this.color);
            sink.posed(this.pose, x, y).color(rim);
            sink.posed(this.pose, prevX, prevY).color(rim);
            sink.posed(this.pose, this.cx, this.cy).color(this.color);
            prevX = x;
            prevY = y;
        }
    }

    @Override
    @Nullable
    public WLRect bounds() {
        return CheckerCircleRenderState.discBounds(this.pose, this.cx, this.cy, this.radius, this.scissorArea);
    }
}
