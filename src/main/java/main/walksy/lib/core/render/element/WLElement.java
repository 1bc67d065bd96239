package main.walksy.lib.core.render.element;

import main.walksy.lib.core.render.gpu.WLTexture;

import org.jetbrains.annotations.Nullable;

/** One retained GUI draw: its shading kind, its vertices (four per quad) and its clip. */
public interface WLElement {
    WLElementKind kind();

    void emit(WLVertexSink sink);

    @Nullable
    WLRect scissorArea();

    @Nullable
    WLRect bounds();

    /** The sampled texture; null for the untextured kinds. */
    @Nullable
    default WLTexture texture() {
        return null;
    }
}
