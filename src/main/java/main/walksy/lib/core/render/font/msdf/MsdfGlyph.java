package main.walksy.lib.core.render.font.msdf;

import java.nio.ByteBuffer;

import main.walksy.lib.core.render.ContentStretch;
import main.walksy.lib.core.render.OverlayBounds;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;

/**
 * One distance-field glyph: its advance and plane box per em (y up from the baseline) and its
 * normalised atlas box. A glyph without ink (a space) still advances the pen and writes a
 * zero-size quad, so vertex counts match {@link MsdfFont#countRenderable}.
 */
final class MsdfGlyph {
    /** Bytes one text vertex takes: position (3 floats), uv (2 floats), RGBA bytes. */
    static final int VERTEX_BYTES = 24;

    private final float advance;
    private final float planeLeft;
    private final float planeTop;
    private final float planeRight;
    private final float planeBottom;
    private final float u0;
    private final float v0;
    private final float u1;
    private final float v1;

    private MsdfGlyph(float advance, float planeLeft, float planeTop, float planeRight, float planeBottom,
                      float u0, float v0, float u1, float v1) {
        this.advance = advance;
        this.planeLeft = planeLeft;
        this.planeTop = planeTop;
        this.planeRight = planeRight;
        this.planeBottom = planeBottom;
        this.u0 = u0;
        this.v0 = v0;
        this.u1 = u1;
        this.v1 = v1;
    }

    /** From msdf-atlas-gen data, whose atlas y runs up from the bottom of the image. */
    MsdfGlyph(FontData.GlyphData gd, float atlasWidth, float atlasHeight) {
        this(gd.advance(),
                gd.planeBounds() == null ? 0f : gd.planeBounds().left(),
                gd.planeBounds() == null ? 0f : gd.planeBounds().top(),
                gd.planeBounds() == null ? 0f : gd.planeBounds().right(),
                gd.planeBounds() == null ? 0f : gd.planeBounds().bottom(),
                gd.atlasBounds() == null ? 0f : gd.atlasBounds().left() / atlasWidth,
                gd.atlasBounds() == null ? 0f : 1f - gd.atlasBounds().top() / atlasHeight,
                gd.atlasBounds() == null ? 0f : gd.atlasBounds().right() / atlasWidth,
                gd.atlasBounds() == null ? 0f : 1f - gd.atlasBounds().bottom() / atlasHeight);
    }

    /** Plane metrics per em (y up); atlas bounds in pixels, image rows top-down. */
    static MsdfGlyph fromRaw(int codepoint, float advance, float planeLeft, float planeTop, float planeRight, float planeBottom,
                             float atlasLeft, float atlasTop, float atlasRight, float atlasBottom, int atlasWidth, int atlasHeight) {
        return new MsdfGlyph(advance, planeLeft, planeTop, planeRight, planeBottom,
                atlasLeft / atlasWidth, atlasTop / atlasHeight, atlasRight / atlasWidth, atlasBottom / atlasHeight);
    }

    /** Whether it takes part in layout: it has ink or moves the pen. */
    boolean isRenderable() {
        return this.advance > 0f || this.planeRight > this.planeLeft;
    }

    float getAdvance() {
        return this.advance;
    }

    /** Writes the glyph quad with its pen at {@code x} on {@code baselineY}; returns the pen advance. */
    float emitRaw(ByteBuffer buf, Matrix3x2f pose, float size, float x, float baselineY, int color,
                  @Nullable OverlayBounds bounds, @Nullable ContentStretch stretch) {
        float left = x + this.planeLeft * size;
        float right = x + this.planeRight * size;
        float top = baselineY - this.planeTop * size;
        float bottom = baselineY - this.planeBottom * size;
        writeVertex(buf, pose, left, top, this.u0, this.v0, color, bounds, stretch);
        writeVertex(buf, pose, left, bottom, this.u0, this.v1, color, bounds, stretch);
        writeVertex(buf, pose, right, bottom, this.u1, this.v1, color, bounds, stretch);
        writeVertex(buf, pose, right, top, this.u1, this.v0, color, bounds, stretch);
        return this.advance * size;
    }

    /** One vertex: through the pose, then the stretch if any, recorded in the bounds if any. */
    static void writeVertex(ByteBuffer buf, Matrix3x2f pose, float x, float y, float u, float v, int color,
                            @Nullable OverlayBounds bounds, @Nullable ContentStretch stretch) {
        float px = pose.m00() * x + pose.m10() * y + pose.m20();
        float py = pose.m01() * x + pose.m11() * y + pose.m21();
        if (stretch != null) {
            float sx = stretch.stretchedX(px, py);
            py = stretch.stretchedY(px, py);
            px = sx;
        }
        if (bounds != null) {
            bounds.include(px, py);
        }
        buf.putFloat(px).putFloat(py).putFloat(0f).putFloat(u).putFloat(v)
                .put((byte) (color >> 16)).put((byte) (color >> 8)).put((byte) color).put((byte) (color >>> 24));
    }
}
