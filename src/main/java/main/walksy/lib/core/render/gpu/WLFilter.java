package main.walksy.lib.core.render.gpu;

/** Texture sampling filter a pass sets before drawing. */
public enum WLFilter {
    NEAREST,
    LINEAR
}
