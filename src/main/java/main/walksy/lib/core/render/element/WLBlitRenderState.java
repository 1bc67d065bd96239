/*
 * Holds one textured, axis-aligned quad with a single colour and writes it to a WLVertexSink. The
 * convenience constructor precomputes screen bounds from the corners, transformed by the pose and
 * clipped to the optional scissor area. emit then writes the four corners through the pose, each
 * with its matching UV pair.
 */
package main.walksy.lib.core.render.element;

import main.walksy.lib.core.render.gpu.WLTexture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_3532;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2fc;

@Environment(EnvType.CLIENT)
public record WLBlitRenderState(WLElementKind kind, WLTexture texture, Matrix3x2fc pose, float x0, float y0, float x1, float y1, float u0, float u1, float v0, float v1, int color, @Nullable WLRect scissorArea, @Nullable WLRect bounds) implements WLElement {

    public WLBlitRenderState(WLElementKind kind, WLTexture texture, Matrix3x2fc pose, float x0, float y0, float x1, float y1, float u0, float u1, float v0, float v1, int color, @Nullable WLRect scissorArea) {
        // Corners pass through class_3532.method_15375 and method_15386 so getBounds works on
        // integer coordinates.
        this(kind, texture, pose, x0, y0, x1, y1, u0, u1, v0, v1, color, scissorArea, getBounds(class_3532.method_15375(x0), class_3532.method_15375(y0), class_3532.method_15386(x1), class_3532.method_15386(y1), pose, scissorArea));
    }

    @Override
    public void emit(WLVertexSink sink) {
        // Corner order is x0y0, x0y1, x1y1, x1y0 with u0/u1 tied to x0/x1 and v0/v1 to y0/y1;
        // swapping u or v values flips the image rather than the quad.
        sink.posed(this.pose, this.x0, this.y0).uv(this.u0, this.v0).color(this.color);
        sink.posed(this.pose, this.x0, this.y1).uv(this.u0, this.v1).color(this.color);
        sink.posed(this.pose, this.x1, this.y1).uv(this.u1, this.v1).color(this.color);
        sink.posed(this.pose, this.x1, this.y0).uv(this.u1, this.v0).color(this.color);
    }

    @Nullable
    private static WLRect getBounds(int x0, int y0, int x1, int y1, Matrix3x2fc pose, @Nullable WLRect scissorArea) {
        // The pose-transformed bounding box of the integer rect, intersected with scissorArea when
        // one is set.
        return WLRect.clipped(new WLRect(x0, y0, x1 - x0, y1 - y0).transformMaxBounds(pose), scissorArea);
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
