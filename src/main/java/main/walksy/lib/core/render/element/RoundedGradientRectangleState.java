/*
 * Describes one rounded rectangle with four corner colours as a GUI element and emits it as quads.
 * emit splits the shape into three straight bands and four corner squares; each piece is cut into
 * a grid of cells at most 10 units wide when the corner colours differ, and each vertex takes its
 * colour from GradientColor over the whole rectangle, so the gradient runs on across pieces.
 * Corner vertices carry their offset from the corner centre divided by the radius as UV, while
 * band vertices carry zero UV. Bounds are computed once at construction.
 */
package main.walksy.lib.core.render.element;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_3532;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2fc;

@Environment(EnvType.CLIENT)
public record RoundedGradientRectangleState(Matrix3x2fc pose, float x0, float y0, float x1, float y1, int colTL, int colTR, int colBR, int colBL, float radius, @Nullable WLRect scissorArea, @Nullable WLRect bounds) implements WLElement {

    /**
     * Largest cell size when the colours differ; a band 35 units wide is split into ceil(3.5) = 4
     * columns of 8.75.
     */
    private static final float GRID_CELL = 10.0f;

    public RoundedGradientRectangleState(Matrix3x2fc pose, float x0, float y0, float x1, float y1, int colTL, int colTR, int colBR, int colBL, float radius, @Nullable WLRect scissorArea) {
        // Converts the extents to integers, pads them by one unit on each side, maps the result
        // through the pose with transformMaxBounds and passes it to WLRect.clipped with the
        // scissor area.
        this(pose, x0, y0, x1, y1, colTL, colTR, colBR, colBL, radius, scissorArea, getBounds(class_3532.method_15375(x0) - 1, class_3532.method_15375(y0) - 1, class_3532.method_15386(x1) + 1, class_3532.method_15386(y1) + 1, pose, scissorArea));
    }

    @Override
    public WLElementKind kind() {
        return WLElementKind.CORNER;
    }

    @Override
    public void emit(WLVertexSink sink) {
        float halfW = Math.abs(this.x1 - this.x0) * 0.5f;
        float halfH = Math.abs(this.y1 - this.y0) * 0.5f;
        // The radius is limited to half the shorter side; a 40 by 20 rectangle with radius 15 gets
        // r = 10.
        float r = Math.max(0.0f, Math.min(this.radius, Math.min(halfW, halfH)));
        if (r <= 0.01f) {
            // With a negligible radius the whole rectangle is one band with no corner pieces.
            this.band(sink, this.x0, this.y0, this.x1, this.y1);
            return;
        }
        // Middle band spans the full width between the corner rows; the two following bands fill
        // the gaps between the corners at top and bottom.
        this.band(sink, this.x0, this.y0 + r, this.x1, this.y1 - r);
        this.band(sink, this.x0 + r, this.y0, this.x1 - r, this.y0 + r);
        this.band(sink, this.x0 + r, this.y1 - r, this.x1 - r, this.y1);
        // The sign arguments choose which quarter square around each centre is filled: top-left,
        // top-right, bottom-right, bottom-left.
        this.corner(sink, this.x0 + r, this.y0 + r, r, -1.0f, -1.0f);
        this.corner(sink, this.x1 - r, this.y0 + r, r, 1.0f, -1.0f);
        this.corner(sink, this.x1 - r, this.y1 - r, r, 1.0f, 1.0f);
        this.corner(sink, this.x0 + r, this.y1 - r, r, -1.0f, 1.0f);
    }

    private void band(WLVertexSink sink, float ax, float ay, float bx, float by) {
        float w = bx - ax;
        float h = by - ay;
        // Skips empty bands, such as the middle band of a 40 by 20 rectangle with r = 10, whose
        // height is zero.
        if (w <= 0.0f || h <= 0.0f) return;
        boolean uniform = this.uniformColor();
        // A single colour needs no inner vertices, so the whole band is one quad.
        int cols = uniform ? 1 : Math.max(1, (int) Math.ceil(w / GRID_CELL));
        int rows = uniform ? 1 : Math.max(1, (int) Math.ceil(h / GRID_CELL));
        for (int row = 0; row < rows; ++row) {
            float y0 = ay + h * (float) row / (float) rows;
            float y1 = ay + h * (float) (row + 1) / (float) rows;
            for (int col = 0; col < cols; ++col) {
                float x0 = ax + w * (float) col / (float) cols;
                float x1 = ax + w * (float) (col + 1) / (float) cols;
                // Each cell is emitted as four vertices in the same order as corner cells:
                // top-left, bottom-left, bottom-right, top-right.
                this.flatVertex(sink, x0, y0);
                this.flatVertex(sink, x0, y1);
                this.flatVertex(sink, x1, y1);
                this.flatVertex(sink, x1, y0);
            }
        }
    }

    private void corner(WLVertexSink sink, float cx, float cy, float r, float signX, float signY) {
        // The square side r is split into equal cells; r = 15 with differing colours gives 2 by 2
        // cells of 7.5.
        int cells = this.uniformColor() ? 1 : Math.max(1, (int) Math.ceil(r / GRID_CELL));
        float step = r / (float) cells;
        // The square starts r before the centre on a negative sign and at the centre otherwise, so
        // it always reaches away from the rectangle's inside.
        float qx0 = signX < 0.0f ? cx - r : cx;
        float qy0 = signY < 0.0f ? cy - r : cy;
        for (int row = 0; row < cells; ++row) {
            float y0 = qy0 + step * (float) row;
            float y1 = qy0 + step * (float) (row + 1);
            for (int col = 0; col < cells; ++col) {
                float x0 = qx0 + step * (float) col;
                float x1 = qx0 + step * (float) (col + 1);
                this.cornerVertex(sink, x0, y0, cx, cy, r);
                this.cornerVertex(sink, x0, y1, cx, cy, r);
                this.cornerVertex(sink, x1, y1, cx, cy, r);
                this.cornerVertex(sink, x1, y0, cx, cy, r);
            }
        }
    }

    private void flatVertex(WLVertexSink sink, float x, float y) {
        sink.posed(this.pose, x, y).uv(0.0f, 0.0f).color(this.colorAt(x, y));
    }

    private void cornerVertex(WLVertexSink sink, float x, float y, float cx, float cy, float r) {
        // UV is (0, 0) at the corner centre and reaches magnitude 1 on each axis at the outer
        // edges of the corner square.
        sink.posed(this.pose, x, y).uv((x - cx) / r, (y - cy) / r).color(this.colorAt(x, y));
    }

    private boolean uniformColor() {
        return this.colTL == this.colTR && this.colTR == this.colBR && this.colBR == this.colBL;
    }

    private int colorAt(float x, float y) {
        // Uses the whole rectangle's extents rather than the piece's, so neighbouring pieces agree
        // on colour where they meet.
        return GradientColor.at(x, y, this.x0, this.y0, this.x1, this.y1, this.colTL, this.colTR, this.colBR, this.colBL);
    }

    @Nullable
    private static WLRect getBounds(int x0, int y0, int x1, int y1, Matrix3x2fc pose, @Nullable WLRect scissorArea) {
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
