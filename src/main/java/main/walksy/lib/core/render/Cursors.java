package main.walksy.lib.core.render;

import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;

/**
 * Engine-owned cursor management that multiple overlays can request at once.
 *
 * <p>The engine collects a <i>request</i> per frame and applies a single winner, so co-existing
 * overlays always agree on one cursor.
 */
public final class Cursors {
    /** The cursor shapes the engine manages. {@link #DEFAULT} is the reset shape. */
    public enum Cursor {
        /** The plain arrow. */
        DEFAULT(GLFW.GLFW_ARROW_CURSOR),
        /** The click hand (links and overlay controls). */
        POINTER(GLFW.GLFW_POINTING_HAND_CURSOR),
        /** The `I` bar (text fields).*/
        TEXT(GLFW.GLFW_IBEAM_CURSOR),
        /** The vertical two-headed arrow (vertical resizing). */
        RESIZE_NS(GLFW.GLFW_RESIZE_NS_CURSOR),
        /** The four-headed move arrow (dragging/relocating an element). */
        MOVE(GLFW.GLFW_RESIZE_ALL_CURSOR),
        /** The crossed circle (an action not valid at the current target). */
        NOT_ALLOWED(GLFW.GLFW_NOT_ALLOWED_CURSOR);

        private final int glfwShape;

        Cursor(final int glfwShape) {
            this.glfwShape = glfwShape;
        }
    }

    // Indexed by ordinal.
    private final long[] handles = new long[Cursor.values().length];
    // ordinal -> whether the handle has been resolved
    private final boolean[] resolved = new boolean[Cursor.values().length];

    private Cursor requested = Cursor.DEFAULT;
    private Cursor applied;

    /**
     * Resets the per-frame request so this frame dictates the cursor fresh — a cursor anything stops
     * requesting reverts to the default.
     */
    public void beginFrame() {
        this.requested = Cursor.DEFAULT;
    }

    /**
     * Records a cursor request for this frame. If several requests are made during the same frame, the
     * last one wins. A {@code null} cursor is ignored.
     */
    public void request(final Cursor cursor) {
        if (cursor != null) {
            this.requested = cursor;
        }
    }

    /** Records {@code cursor} only when {@code when} holds, else nothing — keeps call chains flat. */
    public void requestIf(final boolean when, final Cursor cursor) {
        if (when) {
            this.request(cursor);
        }
    }

    /**
     * The common case: a hovered control's cursor — the click hand when {@code active}, else a crossed-out
     * {@link Cursor#NOT_ALLOWED} for one that is hovered but does not respond at the moment.
     */
    public void requestControl(final boolean hovered, final boolean active) {
        if (hovered) {
            this.request(active ? Cursor.POINTER : Cursor.NOT_ALLOWED);
        }
    }

    /** Applies this frame's winning cursor to the window, skipping the call when it is unchanged. */
    public void apply(final WLGraphics2D context) {
        if (this.requested == this.applied) {
            return;
        }
        this.applied = this.requested;
        this.set(this.requested);
    }

    /**
     * Forgets the applied cursor and resets the window cursor to the arrow.
     */
    public void reset() {
        this.applied = null;
        this.requested = Cursor.DEFAULT;
        this.set(Cursor.DEFAULT);
    }

    private void set(final Cursor cursor) {
        final long window = class_310.method_1551().method_22683().method_4490();
        if (window == 0) {
            return;
        }

        // glfwSetCursor(window, 0) restores the arrow; otherwise pass the cached standard cursor handle
        GLFW.glfwSetCursor(window, cursor == Cursor.DEFAULT ? 0L : this.handle(cursor));
    }

    // Creates each standard cursor once, lazily, and caches its handle by ordinal.
    private long handle(final Cursor cursor) {
        final int index = cursor.ordinal();
        if (!this.resolved[index]) {
            this.resolved[index] = true;
            this.handles[index] = GLFW.glfwCreateStandardCursor(cursor.glfwShape);
        }

        return this.handles[index];
    }
}
