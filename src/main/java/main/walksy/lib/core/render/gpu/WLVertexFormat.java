package main.walksy.lib.core.render.gpu;

/**
 * Vertex layouts a pipeline draws: position (3 floats), then uv (2 floats) and colour
 * (4 normalised bytes) where present.
 */
public enum WLVertexFormat {
    POSITION(false, false),
    POSITION_COLOR(false, true),
    POSITION_TEX_COLOR(true, true);

    private final boolean uv;
    private final boolean color;

    WLVertexFormat(boolean uv, boolean color) {
        this.uv = uv;
        this.color = color;
    }

    public boolean hasUv() {
        return this.uv;
    }

    public boolean hasColor() {
        return this.color;
    }

    /** Bytes per vertex. */
    public int stride() {
        return 12 + (this.uv ? 8 : 0) + (this.color ? 4 : 0);
    }
}
