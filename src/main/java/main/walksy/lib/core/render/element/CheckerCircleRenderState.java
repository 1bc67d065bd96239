/*
 * Emits an alpha-checkerboard disc as four CORNER quads, one per quadrant around (cx, cy). Each
 * quad carries uv from 0 at the centre to ±1 at its outer edges, so the CORNER shading cuts the
 * round rim. discBounds gives the posed, scissored box for this element and for
 * RadialGlowRenderState.
 */
package main.walksy.lib.core.render.element;

import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.utils.ColorUtils;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2fc;

/**
 * An alpha-checkerboard disc: four quadrants alternating the theme's checker colours (top-left
 * light unless {@code flip}), each a CORNER quad so the rim is anti-aliased.
 */
@Environment(EnvType.CLIENT)
public record CheckerCircleRenderState(Matrix3x2fc pose, float cx, float cy, float radius, float alpha, boolean flip, @Nullable WLRect scissorArea) implements WLElement {

    @Override
    public WLElementKind kind() {
        return WLElementKind.CORNER;
    }

    @Override
    public void emit(WLVertexSink sink) {
        // A zero or negative radius emits no vertices at all.
        if (this.radius <= 0.0f) return;
        int light = ColorUtils.withAlpha(Theme.get().checkerLight(), this.alpha);
        int dark = ColorUtils.withAlpha(Theme.get().checkerDark(), this.alpha);
        // Quadrants (-1,-1) and (1,1) take the first colour and the other two take the second, so
        // diagonally opposite quadrants match; flip only swaps which colour is light.
        int first = this.flip ? dark : light;
        int second = this.flip ? light : dark;
        this.quadrant(sink, -1.0f, -1.0f, first);
        this.quadrant(sink, 1.0f, -1.0f, second);
        this.quadrant(sink, 1.0f, 1.0f, first);
        this.quadrant(sink, -1.0f, 1.0f, second);
    }

    private void quadrant(WLVertexSink sink, float signX, float signY, int color) {
        // Each quadrant is the square between the centre and the corner (cx ± radius, cy ±
        // radius). For example, with cx = cy = 10, radius = 4, signX = -1 and signY = 1, it spans
        // x 6..10 and y 10..14.
        float ex = this.cx + signX * this.radius;
        float ey = this.cy + signY * this.radius;
        // uv is the offset from the centre divided by radius, so the far corner gets (±1, ±1).
        // That corner lies outside the circle, where the CORNER edge trims it.
        sink.posed(this.pose, this.cx, this.cy).uv(0.0f, 0.0f).color(color);
        sink.posed(this.pose, this.cx, ey).uv(0.0f, signY).color(color);
        sink.posed(this.pose, ex, ey).uv(signX, signY).color(color);
        sink.posed(this.pose, ex, this.cy).uv(signX, 0.0f).color(color);
    }

    @Override
    @Nullable
    public WLRect bounds() {
        return discBounds(this.pose, this.cx, this.cy, this.radius, this.scissorArea);
    }

    /** The box around a posed disc, cut to the scissor (shared with {@link RadialGlowRenderState}). */
    @Nullable
    static WLRect discBounds(Matrix3x2fc pose, float cx, float cy, float radius, @Nullable WLRect scissorArea) {
        // The unposed square is widened to whole units before the pose maps it, so fractional
        // centres and radii stay inside the box. The result is null when the scissor leaves
        // nothing.
        int x0 = (int) Math.floor(cx - radius), y0 = (int) Math.floor(cy - radius);
        int x1 = (int) Math.ceil(cx + radius), y1 = (int) Math.ceil(cy + radius);
        return WLRect.clipped(new WLRect(x0, y0, x1 - x0, y1 - y0).transformMaxBounds(pose), scissorArea);
    }
}
