/*
 * Collects the frame's bitmap-atlas text runs in a shared TextQueue and tags slots with a stratum
 * through the mark methods, each passing a starting index from queuedCount(). Each flush draws one
 * stratum into its target. flushTop and flush also prune the slot list after drawing, so the order
 * of these calls decides which slots are still there for later passes.
 */
package main.walksy.lib.core.render.font.msdf;

import java.nio.ByteBuffer;
import java.util.List;

import main.walksy.lib.core.render.ContentStretch;
import main.walksy.lib.core.render.OverlayBounds;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.element.WLRect;
import main.walksy.lib.core.render.gpu.WLBlend;
import main.walksy.lib.core.render.gpu.WLFilter;
import main.walksy.lib.core.render.gpu.WLPass;
import main.walksy.lib.core.render.gpu.WLPipelineSpec;
import main.walksy.lib.core.render.gpu.WLTexture;
import main.walksy.lib.core.render.gpu.WLVertexFormat;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;

/**
 * Retained bitmap-atlas text of the frame (small TTF text and the Minecraft-style pixel font),
 * tagged with strata exactly like {@link MsdfRenderQueue}.
 */
public final class BitmapTextRenderQueue {
    /**
     * One pipeline spec serves all bitmap text: the gui_tex and gui_grayscale shader pair with
     * position-texture-colour vertices and translucent blending. Sampler0 is bound per entry in
     * bind.
     */
    private static final WLPipelineSpec PIPELINE = new WLPipelineSpec("bitmap_text", "gui_tex", "gui_grayscale",
            WLVertexFormat.POSITION_TEX_COLOR, WLBlend.TRANSLUCENT, List.of("Sampler0"), List.of("DynamicTransforms"));

    /**
     * Each entry holds a copy of the pose taken at enqueue time and the stretch that was current
     * then. Later changes to the caller's matrix or to ContentStretch.current() therefore leave a
     * queued run unchanged.
     */
    private record Entry(BitmapFontAtlas atlas, float layoutScale, String text, Matrix3x2f pose, float x, float y,
                         int color, @Nullable WLRect scissor, @Nullable ContentStretch stretch) implements MsdfRenderQueue.Queued {
        @Override
        public Object batchKey() {
            // The atlas is the key because the atlas texture and its filter are the only per-entry
            // state that bind sets.
            return this.atlas;
        }
    }

    private static final MsdfRenderQueue.TextQueue<Entry> QUEUE = new MsdfRenderQueue.TextQueue<>("bitmap") {
        @Override
        int glyphs(Entry e) {
            // The glyph count is the atlas's count of renderable characters, which can differ from
            // the string length.
            return e.atlas.countRenderable(e.text);
        }

        @Override
        void write(ByteBuffer buf, Entry e, @Nullable OverlayBounds bounds) {
            // Snapped to device pixels unless a stretch deforms the run anyway.
            e.atlas.buildVerticesRaw(buf, e.pose, e.text, e.x, e.y, e.color, bounds, e.layoutScale, e.stretch, e.stretch == null);
        }

        @Override
        void bind(WLPass pass, Entry e) {
            pass.pipeline(WLRenderSystem.pipeline(PIPELINE));
            // Pixel-art atlases sample with NEAREST so glyph pixels stay sharp; the others use
            // LINEAR.
            pass.texture("Sampler0", WLRenderSystem.texture(e.atlas.texture()),
                    e.atlas.pixelArt() ? WLFilter.NEAREST : WLFilter.LINEAR);
        }
    };

    private BitmapTextRenderQueue() {
    }

    static void enqueue(BitmapFontAtlas atlas, float layoutScale, String text, Matrix3x2f pose, float x, float y, int color, @Nullable WLRect scissor) {
        // While MsdfRenderQueue reports text as bypassed, nothing is queued.
        if (MsdfRenderQueue.textBypassed()) return;
        QUEUE.add(new Entry(atlas, layoutScale, text, new Matrix3x2f(pose), x, y, color, scissor, ContentStretch.current()));
    }

    public static int queuedCount() {
        return QUEUE.slots.size();
    }

    public static void markEarlySince(int from) {
        QUEUE.mark(from, MsdfRenderQueue.EARLY);
    }

    public static void markContentSince(int from) {
        QUEUE.mark(from, MsdfRenderQueue.CONTENT);
    }

    public static void markPopoverContentSince(int from) {
        QUEUE.mark(from, MsdfRenderQueue.POPOVER);
    }

    public static void markDevSince(int from) {
        // Dev text is tagged TOP, the same stratum as markTopSince, so flushTop draws it with the
        // top text.
        QUEUE.mark(from, MsdfRenderQueue.TOP);
    }

    public static void markTopSince(int from) {
        QUEUE.mark(from, MsdfRenderQueue.TOP);
    }

    public static boolean hasEarly() {
        return QUEUE.has(MsdfRenderQueue.EARLY);
    }

    public static boolean hasContent() {
        return QUEUE.has(MsdfRenderQueue.CONTENT);
    }

    public static boolean hasPopoverContent() {
        return QUEUE.has(MsdfRenderQueue.POPOVER);
    }

    /**
     * The three layer flushes draw into the caller's target and pass the matching bounds from
     * WLRenderSystem. The top and unmarked passes draw to the main target with null bounds.
     */
    public static void flushEarly(WLTexture target) {
        QUEUE.draw(MsdfRenderQueue.EARLY, target, WLRenderSystem.earlyTextBounds());
    }

    public static void flushContent(WLTexture target) {
        QUEUE.draw(MsdfRenderQueue.CONTENT, target, WLRenderSystem.contentBounds());
    }

    public static void flushPopoverContent(WLTexture target) {
        QUEUE.draw(MsdfRenderQueue.POPOVER, target, WLRenderSystem.popoverContentBounds());
    }

    public static void flushTop() {
        QUEUE.draw(MsdfRenderQueue.TOP, WLRenderSystem.mainTarget(), null);
        // After the top pass, only slots in the DONE stratum are removed; slots in any other
        // stratum stay queued.
        QUEUE.slots.removeIf(slot -> slot.stratum == MsdfRenderQueue.DONE);
    }

    public static void flush() {
        QUEUE.draw(MsdfRenderQueue.UNMARKED, WLRenderSystem.mainTarget(), null);
        // After the unmarked slots are drawn, every slot except those in TOP is dropped, so top
        // text survives until flushTop.
        QUEUE.slots.removeIf(slot -> slot.stratum != MsdfRenderQueue.TOP);
    }
}
