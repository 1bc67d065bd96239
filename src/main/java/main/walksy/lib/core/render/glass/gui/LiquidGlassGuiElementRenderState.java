/*
 * Describes one glass GUI element as a flat quad, drawn in the pose's space. `emit` writes its
 * four corners through the pose. `bounds` rounds the float rectangle to whole units, grows it by
 * the pose, and then clips it against the optional scissor area.
 */
package main.walksy.lib.core.render.glass.gui;

import main.walksy.lib.core.render.element.WLElement;
import main.walksy.lib.core.render.element.WLElementKind;
import main.walksy.lib.core.render.element.WLRect;
import main.walksy.lib.core.render.element.WLVertexSink;
import main.walksy.lib.core.render.glass.api.GlassStyle;

import net.minecraft.class_2561;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;

public record LiquidGlassGuiElementRenderState(
        float x1,
        float y1,
        float x2,
        float y2,
        float cornerRadius,
        @Nullable class_2561 text,
        GlassStyle style,
        Matrix3x2f pose,
        @Nullable WLRect scissorArea,
        float hover,
        float focus,
        float stretchX,
        float stretchY
) implements WLElement {

    @Override
    public WLElementKind kind() {
        return WLElementKind.FLAT;
    }

    @Override
    public void emit(WLVertexSink sink) {
        // The corners go (x1,y1), (x1,y2), (x2,y2), (x2,y1), so each corner shares an edge with
        // the one before it. Every corner gets color 0.
        sink.posed(pose, x1, y1).color(0);
        sink.posed(pose, x1, y2).color(0);
        sink.posed(pose, x2, y2).color(0);
        sink.posed(pose, x2, y1).color(0);
    }

    @Override
    public @Nullable WLRect bounds() {
        // Example: x1=10.4, y1=5.6, x2=30.5, y2=20 gives the rectangle (10, 6, 20, 14). The last
        // two values are the rounded differences, 20.1 and 14.4, not the rounded corners.
        WLRect ownBounds = new WLRect(
                Math.round(this.x1),
                Math.round(this.y1),
                Math.round(this.x2 - this.x1),
                Math.round(this.y2 - this.y1)
        ).transformMaxBounds(this.pose);
        return WLRect.clipped(ownBounds, this.scissorArea);
    }

    @Override
    public @Nullable WLRect scissorArea() {
        return this.scissorArea;
    }
}
