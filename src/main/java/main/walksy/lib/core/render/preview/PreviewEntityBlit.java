/*
 * Builds one textured quad that draws the uv range u0..u1, v0..v1 of a texture over the screen
 * rectangle x0..x1, y0..y1, with every vertex given the same colour derived from the alpha. The
 * caller sets the texture through the fluent texture(WLTexture) setter before the element is
 * emitted. The corners, uv range, colour and scissor are fixed in the constructor, and emit,
 * bounds and scissorArea only read them.
 */
package main.walksy.lib.core.render.preview;

import main.walksy.lib.core.render.element.WLElement;
import main.walksy.lib.core.render.element.WLElementKind;
import main.walksy.lib.core.render.element.WLRect;
import main.walksy.lib.core.render.element.WLVertexSink;
import main.walksy.lib.core.render.gpu.WLTexture;
import main.walksy.lib.core.utils.ColorUtils;

import org.jetbrains.annotations.Nullable;

/**
 * A screen-space quad sampling a preview's offscreen target. The target is shared and refilled
 * every frame, so the element must be flushed within the frame it was made in.
 */
public final class PreviewEntityBlit implements WLElement {
    private final float x0;
    private final float y0;
    private final float x1;
    private final float y1;
    private final float u0;
    private final float v0;
    private final float u1;
    private final float v1;
    private final int color;
    @Nullable
    private final WLRect scissor;
    /**
     * Not final and not set by the constructor, so it stays null until texture(WLTexture) is
     * called.
     */
    private WLTexture texture;

    public PreviewEntityBlit(float x0, float y0, float x1, float y1, float u0, float v0, float u1, float v1,
                             float alpha, @Nullable WLRect scissor) {
        this.x0 = x0;
        this.y0 = y0;
        this.x1 = x1;
        this.y1 = y1;
        this.u0 = u0;
        this.v0 = v0;
        this.u1 = u1;
        this.v1 = v1;
        this.color = ColorUtils.withAlpha(0xFFFFFFFF, alpha);
        this.scissor = scissor;
    }

    public PreviewEntityBlit texture(WLTexture texture) {
        this.texture = texture;
        return this;
    }

    @Override
    public WLTexture texture() {
        return this.texture;
    }

    @Override
    public WLElementKind kind() {
        return WLElementKind.TEXTURED;
    }

    @Override
    public void emit(WLVertexSink sink) {
        // Corners go (x0, y0), (x0, y1), (x1, y1), (x1, y0), each with the matching end of the uv
        // range, so u0/v0 lands on x0/y0 and u1/v1 on x1/y1.
        sink.vertex(this.x0, this.y0).uv(this.u0, this.v0).color(this.color);
        sink.vertex(this.x0, this.y1).uv(this.u0, this.v1).color(this.color);
        sink.vertex(this.x1, this.y1).uv(this.u1, this.v1).color(this.color);
        sink.vertex(this.x1, this.y0).uv(this.u1, this.v0).color(this.color);
    }

    @Override
    @Nullable
    public WLRect scissorArea() {
        return this.scissor;
    }

    @Override
    @Nullable
    public WLRect bounds() {
        // Floors the start and ceils the end so the integer box covers every partly touched pixel:
        // x0 = 10.4 and x1 = 20.2 give left 10 and width 21 - 10 = 11. The box is then passed
        // through WLRect.clipped with the scissor.
        int left = (int) Math.floor(this.x0), top = (int) Math.floor(this.y0);
        return WLRect.clipped(new WLRect(left, top, (int) Math.ceil(this.x1) - left, (int) Math.ceil(this.y1) - top), this.scissor);
    }
}
