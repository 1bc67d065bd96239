package main.walksy.lib.api.render;

import main.walksy.lib.core.render.WLGeometry;

import net.minecraft.class_1921;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_9779;

/**
 * An immediate-mode handle for drawing {@link WLGeometry} into buffered render layers. Submit geometry with a
 * matrix stack and a render layer, then call {@link #finish()} to flush the buffers.
 */
public final class WLGraphics3D {

    private final class_4587 pose;
    private final class_4597.class_4598 source;
    private final class_9779 deltaTracker;

    public WLGraphics3D(class_4587 pose, class_4597.class_4598 source, class_9779 deltaTracker) {
        this.pose = pose;
        this.source = source;
        this.deltaTracker = deltaTracker;
    }

    /** The matrix stack this handle was created with. */
    public class_4587 pose() { return pose; }

    public class_4597.class_4598 source() { return source; }

    public class_9779 deltaTracker() { return deltaTracker; }

    /** The partial-tick used for render interpolation. */
    public float partialTick() { return deltaTracker.method_60637(true); }

    /** Emits {@code geometry} with {@code matrices} into {@code type}'s buffered layer. */
    public void submit(class_4587 matrices, class_1921 type, WLGeometry geometry) {
        geometry.emit(matrices, source.getBuffer(type));
    }

    /** Flushes every buffered layer; call once after all {@link #submit} calls. */
    public void finish() {
        source.method_22993();
    }
}
