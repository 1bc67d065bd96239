package main.walksy.lib.core.render.gpu;

/**
 * A transform uniform block. A pass binds it as {@code DynamicTransforms}.
 */
public final class WLTransform {

    private final WLUniformBuffer buffer;

    public WLTransform(WLUniformBuffer buffer) {
        this.buffer = buffer;
    }

    WLUniformBuffer buffer() {
        return this.buffer;
    }
}
