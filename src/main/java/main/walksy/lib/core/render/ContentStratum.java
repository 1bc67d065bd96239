/*
 * Collects GUI elements into five buckets (content, popover, top, dev and direct) and draws one
 * bucket at a time when it is flushed. A flush encodes each element's vertices into one shared
 * native staging buffer and merges neighbours with the same kind, texture and scissor into runs.
 * It then uploads the bytes to one lazily created vertex buffer and draws each run with the
 * pipeline for its kind. The depth counters only report whether a stratum is open; the add methods
 * append whatever they are given. discardStale empties the buckets at frame start but leaves the
 * depths alone.
 */
package main.walksy.lib.core.render;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import main.walksy.lib.core.render.element.WLElement;
import main.walksy.lib.core.render.element.WLElementKind;
import main.walksy.lib.core.render.element.WLRect;
import main.walksy.lib.core.render.element.WLVertexSink;
import main.walksy.lib.core.render.gpu.WLBlend;
import main.walksy.lib.core.render.gpu.WLMapping;
import main.walksy.lib.core.render.gpu.WLPass;
import main.walksy.lib.core.render.gpu.WLPipelineSpec;
import main.walksy.lib.core.render.gpu.WLTexture;
import main.walksy.lib.core.render.gpu.WLTransform;
import main.walksy.lib.core.render.gpu.WLVertexBuffer;
import main.walksy.lib.core.render.gpu.WLVertexFormat;
import main.walksy.lib.core.render.perf.UiProfiler;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2fc;
import org.joml.Matrix4f;
import org.lwjgl.system.MemoryUtil;

/**
 * Retained buckets of GUI elements that the glass compositor layers between glass slots: content
 * (between {@link #begin()}/{@link #end()}), popover content and top, plus the direct bucket that
 * is drawn at once. Each bucket is drawn in submission order, batched into runs of one kind,
 * texture and scissor.
 */
public final class ContentStratum {
    /** The glass layer popover content sits under when the caller names none. */
    private static final int DEFAULT_POPOVER_BOUNDARY = 30;
    /**
     * The uniform block every pipeline declares; draw fills it through pass.transforms with
     * guiTransform.
     */
    private static final List<String> TRANSFORM_BLOCK = List.of("DynamicTransforms");
    /**
     * Every WLElementKind constant gets an entry below, so the lookup in draw always finds a spec.
     */
    private static final Map<WLElementKind, WLPipelineSpec> PIPELINES = new EnumMap<>(WLElementKind.class);

    static {
        // FLAT uses the colour-only format that WLElementKind.format returns for it, and samples
        // nothing.
        PIPELINES.put(WLElementKind.FLAT, spec("gui_color", "gui_color", "gui_color", WLVertexFormat.POSITION_COLOR, List.of()));
        PIPELINES.put(WLElementKind.TEXTURED, spec("gui_tex", "gui_tex", "gui_tex", WLVertexFormat.POSITION_TEX_COLOR, List.of("Sampler0")));
        PIPELINES.put(WLElementKind.ROUNDED_TEXTURED, spec("gui_rounded_tex", "gui_tex", "gui_rounded_tex", WLVertexFormat.POSITION_TEX_COLOR, List.of("Sampler0")));
        // CORNER uses the textured format without a sampler, because its uv carries the circle
        // offset over radius rather than a texture coordinate.
        PIPELINES.put(WLElementKind.CORNER, spec("gui_corner", "gui_tex", "gui_corner", WLVertexFormat.POSITION_TEX_COLOR, List.of()));
        PIPELINES.put(WLElementKind.GRAYSCALE, spec("gui_grayscale", "gui_tex", "gui_grayscale", WLVertexFormat.POSITION_TEX_COLOR, List.of("Sampler0")));
    }

    /**
     * Shared by every instance, and draw resets it with begin, so one flush has to finish before
     * the next starts.
     */
    private static final Sink SINK = new Sink();
    /**
     * Created on the first flush that produces bytes, then reused and remapped by every later
     * flush.
     */
    private static WLVertexBuffer vertices;

    private final List<WLElement> content = new ArrayList<>();
    private final List<WLElement> popover = new ArrayList<>();
    private final List<WLElement> top = new ArrayList<>();
    private final List<WLElement> dev = new ArrayList<>();
    private int devDepth;
    private final List<WLElement> direct = new ArrayList<>();
    private int depth;
    private int popoverDepth;
    /**
     * Negative infinity means no popover opened this frame, so any real layer wins the max.
     */
    private float popoverBoundary = Float.NEGATIVE_INFINITY;

    private static WLPipelineSpec spec(String name, String vsh, String fsh, WLVertexFormat format, List<String> samplers) {
        // Every kind blends translucently and binds the same transform block.
        return new WLPipelineSpec(name, vsh, fsh, format, WLBlend.TRANSLUCENT, samplers, TRANSFORM_BLOCK);
    }

    public void begin() {
        this.depth++;
    }

    public void end() {
        this.depth--;
    }

    public void beginPopover() {
        beginPopover(DEFAULT_POPOVER_BOUNDARY);
    }

    /** Opens popover content that composites above glass layer {@code boundaryLayer}. */
    public void beginPopover(int boundaryLayer) {
        this.popoverDepth++;
        // The frame's highest wins: a nested popover draws before its parent's body, and one composite serves both.
        this.popoverBoundary = Math.max(this.popoverBoundary, boundaryLayer);
    }

    public void endPopover() {
        this.popoverDepth--;
    }

    public boolean isActive() {
        return this.depth > 0;
    }

    public boolean isPopoverActive() {
        return this.popoverDepth > 0;
    }

    // Nothing opens the top stratum; its bucket only fills if something does.
    public boolean isTopActive() {
        return false;
    }

    /** Opens the dev stratum: what is submitted until {@link #endDev()} draws above everything, in flushDev. */
    public void beginDev() {
        this.devDepth++;
    }

    public void endDev() {
        this.devDepth--;
    }

    public boolean isDevActive() {
        return this.devDepth > 0;
    }

    /**
     * Appends whether or not begin was called.
     */
    public void add(WLElement element) {
        this.content.add(element);
    }

    public void addPopover(WLElement element) {
        this.popover.add(element);
    }

    public void addTop(WLElement element) {
        this.top.add(element);
    }

    public void addDev(WLElement element) {
        this.dev.add(element);
    }

    public void addDirect(WLElement element) {
        this.direct.add(element);
    }

    public boolean hasDirect() {
        return !this.direct.isEmpty();
    }

    public void flushDirect(WLTexture target) {
        drawAndClear(this.direct, target, null);
    }

    public void flushContent(WLTexture target, @Nullable OverlayBounds bounds) {
        drawAndClear(this.content, target, bounds);
    }

    public void flushPopover(WLTexture target, @Nullable OverlayBounds bounds) {
        drawAndClear(this.popover, target, bounds);
    }

    public void flushTop(WLTexture target) {
        drawAndClear(this.top, target, null);
    }

    public void flushDev(WLTexture target) {
        drawAndClear(this.dev, target, null);
    }

    /** Frame start: drops whatever the last frame never flushed. */
    public void discardStale() {
        // Only the boundary and the buckets reset; unbalanced begin/end calls carry their depth
        // into the next frame.
        this.popoverBoundary = Float.NEGATIVE_INFINITY;
        this.content.clear();
        this.popover.clear();
        this.top.clear();
        this.dev.clear();
        this.direct.clear();
    }

    /** The highest glass layer popover content named this frame. */
    public float popoverContentBoundary() {
        // With no popover opened this frame the default of 30 is reported.
        return this.popoverBoundary == Float.NEGATIVE_INFINITY ? DEFAULT_POPOVER_BOUNDARY : this.popoverBoundary;
    }

    /** The GUI-space projection onto {@code target}: logical units, y down. */
    public static WLTransform guiTransform(WLTexture target) {
        // The top edge maps to the height, which flips y so it grows downward. A 1920-pixel-wide
        // target at 2 device pixels per logical unit spans 960 units.
        return WLRenderSystem.transform(new Matrix4f().setOrtho(
                0f, target.width() / DevicePixels.perLogicalX(), target.height() / DevicePixels.perLogicalY(), 0f, -1f, 1f));
    }

    /** Applies an element scissor (or none) to a pass; false when it leaves nothing to draw. */
    public static boolean scissor(WLPass pass, @Nullable WLRect scissor, WLTexture target) {
        if (scissor == null) {
            pass.noScissor();
            return true;
        }
        // A null box means the scissor covers no device pixels.
        int[] box = DevicePixels.scissorToRenderPass(scissor, target.height());
        if (box == null) return false;
        pass.scissor(box[0], box[1], box[2], box[3]);
        return true;
    }

    private static void drawAndClear(List<WLElement> elements, WLTexture target, @Nullable OverlayBounds bounds) {
        draw(elements, target, bounds);
        // The bucket is emptied even when nothing was drawn.
        elements.clear();
    }

    private record Run(WLElementKind kind, @Nullable WLTexture texture, @Nullable WLRect scissor, int offset, int bytes) {}

    private static void draw(List<WLElement> elements, WLTexture target, @Nullable OverlayBounds bounds) {
        long start = System.nanoTime();
        List<Run> runs = new ArrayList<>();
        SINK.begin(bounds);
        for (WLElement element : elements) {
            // Each element's bytes are measured as the growth of the buffer position across its
            // emit.
            int from = SINK.buffer.position();
            // This must be set before emit, because color decides from it whether to write uv.
            SINK.format = element.kind().format();
            element.emit(SINK);
            int bytes = SINK.buffer.position() - from;
            // An element that writes nothing makes no run, so the elements on either side of it
            // can still merge.
            if (bytes == 0) continue;
            Run last = runs.isEmpty() ? null : runs.get(runs.size() - 1);
            // Only a consecutive element with the same kind, texture and scissor extends the last
            // run. A different texture or clip in between splits the run even when the kinds
            // match.
            if (last != null && last.kind == element.kind() && Objects.equals(last.texture, element.texture())
                    && Objects.equals(last.scissor, element.scissorArea())) {
                runs.set(runs.size() - 1, new Run(last.kind, last.texture, last.scissor, last.offset, last.bytes + bytes));
            } else {
                runs.add(new Run(element.kind(), element.texture(), element.scissorArea(), from, bytes));
            }
        }
        int total = SINK.buffer.position();
        // An empty bucket skips the upload, the pass and the profiler counts.
        if (total == 0) return;
        if (vertices == null) {
            vertices = WLRenderSystem.vertexBuffer("walksylib stratum vertices");
        }
        try (WLMapping mapping = vertices.map(total)) {
            // flip sets the limit to the written position and the position to zero, so exactly
            // total bytes are copied. begin clears the buffer again on the next flush.
            mapping.data().put(SINK.buffer.flip());
        }
        try (WLPass pass = WLRenderSystem.pass(() -> "walksylib stratum", target)) {
            pass.transforms(guiTransform(target));
            for (Run run : runs) {
                WLPipelineSpec spec = PIPELINES.get(run.kind);
                pass.pipeline(WLRenderSystem.pipeline(spec));
                if (run.texture != null) {
                    pass.texture("Sampler0", run.texture, null);
                }
                // A run whose scissor is empty is skipped after its pipeline and texture are
                // already bound.
                if (!scissor(pass, run.scissor, target)) continue;
                // The vertex count is the run's bytes over the format stride. A textured quad from
                // Sink is 4 vertices of 24 bytes, which is 96 bytes.
                pass.drawQuads(vertices, run.offset, run.bytes, run.bytes / spec.format().stride());
            }
        }
        UiProfiler.count(UiProfiler.Counter.RENDER_PASSES, 1);
        // This counts elements, including any that emitted no bytes.
        UiProfiler.count(UiProfiler.Counter.STRATUM_SHAPES, elements.size());
        UiProfiler.time(UiProfiler.Section.SHAPES, start);
    }

    /** Writes the pass vertex layout: position (3 floats), uv (2 floats) where the format has one, RGBA bytes. */
    private static final class Sink implements WLVertexSink {
        /**
         * 64 KiB of off-heap memory in native byte order, grown by color when needed.
         */
        private ByteBuffer buffer = MemoryUtil.memAlloc(64 * 1024).order(ByteOrder.nativeOrder());
        private WLVertexFormat format = WLVertexFormat.POSITION_COLOR;
        @Nullable
        private OverlayBounds bounds;
        private float x;
        private float y;
        private float u;
        private float v;

        void begin(@Nullable OverlayBounds bounds) {
            this.buffer.clear();
            this.bounds = bounds;
        }

        @Override
        public WLVertexSink posed(Matrix3x2fc pose, float x, float y) {
            // Applies the 2x3 affine pose, with m20 and m21 as the translation.
            return vertex(pose.m00() * x + pose.m10() * y + pose.m20(), pose.m01() * x + pose.m11() * y + pose.m21());
        }

        @Override
        public WLVertexSink vertex(float x, float y) {
            this.x = x;
            this.y = y;
            // uv resets with each vertex, so a vertex that never calls uv writes zeros instead of
            // the previous vertex's coordinates.
            this.u = 0f;
            this.v = 0f;
            return this;
        }

        @Override
        public WLVertexSink uv(float u, float v) {
            this.u = u;
            this.v = v;
            return this;
        }

        @Override
        public WLVertexSink color(int argb) {
            // A vertex takes at most 24 bytes (12 for position, 8 for uv, 4 for colour), so
            // checking for 24 free bytes before each vertex always leaves room. When the check
            // fails, the buffer doubles its capacity.
            if (this.buffer.remaining() < 24) {
                this.buffer = MemoryUtil.memRealloc(this.buffer, this.buffer.capacity() * 2).order(ByteOrder.nativeOrder());
            }
            this.buffer.putFloat(this.x).putFloat(this.y).putFloat(0f);
            if (this.format.hasUv()) {
                this.buffer.putFloat(this.u).putFloat(this.v);
            }
            // The ARGB int is written as R, G, B, A bytes: the shifts pick each channel, and the
            // unsigned shift takes alpha from the top byte.
            this.buffer.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) (argb >>> 24));
            if (this.bounds != null) {
                // Bounds grow with the screen-space position, so a flush with bounds records the
                // box of everything it drew.
                this.bounds.include(this.x, this.y);
            }
            return this;
        }
    }
}
