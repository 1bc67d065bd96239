package main.walksy.lib.core.render.gpu;

/** Fixed-function blend state of a pipeline (see {@link WLPass#pipeline}). */
public enum WLBlend {
    OPAQUE,
    TRANSLUCENT,
    PREMULTIPLIED
}
