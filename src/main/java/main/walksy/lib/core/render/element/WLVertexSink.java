package main.walksy.lib.core.render.element;

import org.joml.Matrix3x2fc;

/** Fluent vertex writer: a position, then uv where the kind samples, then the colour ends the vertex. */
public interface WLVertexSink {
    /** A local position mapped through {@code pose}. */
    WLVertexSink posed(Matrix3x2fc pose, float x, float y);

    /** A position already in screen space. */
    WLVertexSink vertex(float x, float y);

    WLVertexSink uv(float u, float v);

    WLVertexSink color(int argb);
}
