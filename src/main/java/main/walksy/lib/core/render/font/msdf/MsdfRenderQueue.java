package main.walksy.lib.core.render.font.msdf;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import main.walksy.lib.core.render.ContentStratum;
import main.walksy.lib.core.render.ContentStretch;
import main.walksy.lib.core.render.OverlayBounds;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.element.WLRect;
import main.walksy.lib.core.render.gpu.WLBlend;
import main.walksy.lib.core.render.gpu.WLFilter;
import main.walksy.lib.core.render.gpu.WLMapping;
import main.walksy.lib.core.render.gpu.WLPass;
import main.walksy.lib.core.render.gpu.WLPipelineSpec;
import main.walksy.lib.core.render.gpu.WLTexture;
import main.walksy.lib.core.render.gpu.WLVertexBuffer;
import main.walksy.lib.core.render.gpu.WLVertexFormat;
import main.walksy.lib.core.render.perf.UiProfiler;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;
import org.lwjgl.system.MemoryUtil;

/**
 * Retained distance-field text of the frame. Runs queued between a {@link main.walksy.lib.core.render.TextQueueMark}
 * and a mark call belong to a stratum (early text, content, popover content, top) that the glass
 * compositor draws at its place; the rest draws at frame end.
 */
public final class MsdfRenderQueue {
    static final int UNMARKED = 0;
    static final int EARLY = 1;
    static final int CONTENT = 2;
    static final int POPOVER = 3;
    static final int TOP = 4;
    static final int DONE = 5;

    private static final WLPipelineSpec PIPELINE = new WLPipelineSpec("msdf_text", "gui_tex", "msdf_text",
            WLVertexFormat.POSITION_TEX_COLOR, WLBlend.TRANSLUCENT, List.of("Sampler0"), List.of("DynamicTransforms", "MsdfParams"));

    private record Entry(MsdfFont font, String text, Matrix3x2f pose, float x, float y, float size, int color,
                         @Nullable WLRect scissor, @Nullable ContentStretch stretch) implements Queued {
        @Override
        public Object batchKey() {
            return this.font;
        }
    }

    private static final TextQueue<Entry> QUEUE = new TextQueue<>("msdf") {
        @Override
        int glyphs(Entry e) {
            return e.font.countRenderable(e.text);
        }

        @Override
        void write(ByteBuffer buf, Entry e, @Nullable OverlayBounds bounds) {
            e.font.buildVerticesRaw(buf, e.pose, e.text, e.size, e.x, e.y, e.color, bounds, e.stretch);
        }

        @Override
        void bind(WLPass pass, Entry e) {
            pass.pipeline(WLRenderSystem.pipeline(PIPELINE));
            pass.uniform("MsdfParams", e.font.getParamsUbo());
            pass.texture("Sampler0", WLRenderSystem.texture(e.font.getTexture()), WLFilter.LINEAR);
        }
    };

    private MsdfRenderQueue() {
    }

    static void enqueue(MsdfFont font, String text, Matrix3x2f pose, float x, float y, float size, int color, @Nullable WLRect scissor) {
        if (textBypassed()) return;
        QUEUE.add(new Entry(font, text, new Matrix3x2f(pose), x, y, size, color, scissor, ContentStretch.current()));
    }

    /** The Performance Monitor's Text switch drops every text run but the monitor's own (the dev stratum's). */
    static boolean textBypassed() {
        return UiProfiler.bypassFlipped(UiProfiler.Bypass.TEXT) && !WLRenderSystem.contentStratum().isDevActive();
    }

    public static int queuedCount() {
        return QUEUE.slots.size();
    }

    public static void markEarlySince(int from) {
        QUEUE.mark(from, EARLY);
    }

    public static void markContentSince(int from) {
        QUEUE.mark(from, CONTENT);
    }

    public static void markPopoverContentSince(int from) {
        QUEUE.mark(from, POPOVER);
    }

    // Dev text is marked top: flushDev extracts it after the top stratum has drawn, then draws it.
    public static void markDevSince(int from) {
        QUEUE.mark(from, TOP);
    }

    public static void markTopSince(int from) {
        QUEUE.mark(from, TOP);
    }

    public static boolean hasEarly() {
        return QUEUE.has(EARLY);
    }

    public static boolean hasContent() {
        return QUEUE.has(CONTENT);
    }

    public static boolean hasPopoverContent() {
        return QUEUE.has(POPOVER);
    }

    public static void flushEarly(WLTexture target) {
        QUEUE.draw(EARLY, target, WLRenderSystem.earlyTextBounds());
    }

    public static void flushContent(WLTexture target) {
        QUEUE.draw(CONTENT, target, WLRenderSystem.contentBounds());
    }

    public static void flushPopoverContent(WLTexture target) {
        QUEUE.draw(POPOVER, target, WLRenderSystem.popoverContentBounds());
    }

    public static void flushTop() {
        QUEUE.draw(TOP, WLRenderSystem.mainTarget(), null);
        QUEUE.slots.removeIf(slot -> slot.stratum == DONE);
    }

    /** Frame end: everything not yet drawn except the top stratum, onto the main target. */
    public static void flush() {
        QUEUE.draw(UNMARKED, WLRenderSystem.mainTarget(), null);
        QUEUE.slots.removeIf(slot -> slot.stratum != TOP);
    }

    /** A queued text run: entries of one batch key and scissor draw as one run. */
    interface Queued {
        Object batchKey();

        @Nullable
        WLRect scissor();
    }

    /**
     * A retained text queue: entries in submission order, each tagged with a stratum, drawn in runs
     * of one batch key and scissor through one vertex upload and one pass per flush.
     */
    abstract static class TextQueue<E extends Queued> {
        final List<Slot<E>> slots = new ArrayList<>();
        private final String label;
        private ByteBuffer staging = MemoryUtil.memAlloc(64 * 1024).order(ByteOrder.nativeOrder());
        private WLVertexBuffer vertices;

        TextQueue(String label) {
            this.label = label;
        }

        abstract int glyphs(E entry);

        abstract void write(ByteBuffer buf, E entry, @Nullable OverlayBounds bounds);

        /** Binds pipeline, texture and uniforms for a run starting with {@code entry}. */
        abstract void bind(WLPass pass, E entry);

        void add(E entry) {
            this.slots.add(new Slot<>(entry));
        }

        void mark(int from, int stratum) {
            for (int i = from; i < this.slots.size(); i++) {
                if (this.slots.get(i).stratum != DONE) this.slots.get(i).stratum = stratum;
            }
        }

        boolean has(int stratum) {
            for (Slot<E> slot : this.slots) {
                if (slot.stratum == stratum) return true;
            }
            return false;
        }

        /**
         * Draws the entries of {@code stratum} onto {@code target} and marks them done; UNMARKED takes
         * every entry not yet drawn except the top stratum.
         */
        void draw(int stratum, WLTexture target, @Nullable OverlayBounds bounds) {
            long start = System.nanoTime();
            List<E> picked = new ArrayList<>();
            int glyphs = 0;
            for (Slot<E> slot : this.slots) {
                int s = slot.stratum;
                if (s == DONE || (stratum == UNMARKED ? s == TOP : s != stratum)) continue;
                slot.stratum = DONE;
                picked.add(slot.entry);
                glyphs += glyphs(slot.entry);
            }
            int capacity = glyphs * 4 * MsdfGlyph.VERTEX_BYTES;
            if (this.staging.capacity() < capacity) {
                MemoryUtil.memFree(this.staging);
                this.staging = MemoryUtil.memAlloc(capacity * 2).order(ByteOrder.nativeOrder());
            }
            this.staging.clear();
            List<int[]> runs = new ArrayList<>();
            List<E> firsts = new ArrayList<>();
            E previous = null;
            for (E entry : picked) {
                int from = this.staging.position();
                write(this.staging, entry, bounds);
                int bytes = this.staging.position() - from;
                if (bytes == 0) continue;
                if (previous != null && previous.batchKey() == entry.batchKey() && Objects.equals(previous.scissor(), entry.scissor())) {
                    runs.get(runs.size() - 1)[1] += bytes;
                } else {
                    runs.add(new int[]{from, bytes});
                    firsts.add(entry);
                }
                previous = entry;
            }
            int total = this.staging.position();
            if (total == 0) return;
            if (this.vertices == null) {
                this.vertices = WLRenderSystem.vertexBuffer("walksylib " + this.label + " text");
            }
            try (WLMapping mapping = this.vertices.map(total)) {
                mapping.data().put(this.staging.flip());
            }
            try (WLPass pass = WLRenderSystem.pass(() -> "walksylib " + this.label + " text", target)) {
                pass.transforms(ContentStratum.guiTransform(target));
                for (int r = 0; r < runs.size(); r++) {
                    E first = firsts.get(r);
                    bind(pass, first);
                    if (!ContentStratum.scissor(pass, first.scissor(), target)) continue;
                    int[] run = runs.get(r);
                    pass.drawQuads(this.vertices, run[0], run[1], run[1] / MsdfGlyph.VERTEX_BYTES);
                }
            }
            UiProfiler.count(UiProfiler.Counter.RENDER_PASSES, 1);
            UiProfiler.count(UiProfiler.Counter.GLYPHS, total / (4.0 * MsdfGlyph.VERTEX_BYTES));
            UiProfiler.time(UiProfiler.Section.TEXT, start);
        }
    }

    /** A queued entry and the stratum it is tagged with. */
    static final class Slot<E> {
        final E entry;
        int stratum = UNMARKED;

        Slot(E entry) {
            this.entry = entry;
        }
    }
}
