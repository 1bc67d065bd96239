/*
 * Holds one rectangle drawn as a vertical two-colour gradient under a 2D pose, with an optional
 * scissor area and precomputed bounds. The short constructor orders and converts the corners to
 * integers through class_3532, maps that box through the pose and clips it to the scissor area;
 * emit writes four posed vertices.
 */
package main.walksy.lib.core.render.element;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_3532;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2fc;

@Environment(EnvType.CLIENT)
public record WLColoredRectangleRenderState(Matrix3x2fc pose, float x0, float y0, float x1, float y1, int col1, int col2,
                                            @Nullable WLRect scissorArea,
                                            @Nullable WLRect bounds) implements WLElement {
    public WLColoredRectangleRenderState(Matrix3x2fc pose, float x0, float y0, float x1, float y1, int col1, int col2, @Nullable WLRect scissorArea) {
        // Min/max order the corners, so swapped input such as x0=10, x1=2 still yields a box from
        // 2 to 10, width 8.
        this(pose, x0, y0, x1, y1, col1, col2, scissorArea, getBounds(class_3532.method_15375(Math.min(x0, x1)), class_3532.method_15375(Math.min(y0, y1)), class_3532.method_15386(Math.max(x0, x1)), class_3532.method_15386(Math.max(y0, y1)), pose, scissorArea));
    }

    @Override
    public WLElementKind kind() {
        return WLElementKind.FLAT;
    }

    @Override
    public void emit(WLVertexSink sink) {
        // Vertices loop around the quad; col1 colours the y0 edge and col2 the y1 edge.
        sink.posed(this.pose, this.x0, this.y0).color(this.col1);
        sink.posed(this.pose, this.x0, this.y1).color(this.col2);
        sink.posed(this.pose, this.x1, this.y1).color(this.col2);
        sink.posed(this.pose, this.x1, this.y0).color(this.col1);
    }

    @Nullable
    private static WLRect getBounds(int x0, int y0, int x1, int y1, Matrix3x2fc pose, @Nullable WLRect scissorArea) {
        return WLRect.clipped(new WLRect(x0, y0, x1 - x0, y1 - y0).transformMaxBounds(pose), scissorArea);
    }

    @Override
    @Nullable
    public WLRect scissorArea() {
        return scissorArea;
    }

    @Override
    @Nullable
    public WLRect bounds() {
        return bounds;
    }
}
