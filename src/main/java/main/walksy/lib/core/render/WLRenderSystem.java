/*
 * Acts as the per-frame hub of the renderer: static state here is advanced once per frame and read
 * by drawing code during it. beginFrame must run first each frame; it measures the frame delta,
 * drives the glass uniforms and animation with it, and resets the motion counter, the stale
 * content stratum and the three overlay bounds. Text from the MSDF and bitmap queues is tagged
 * into early, content, popover, dev or top groups by taking a TextQueueMark before drawing and
 * marking everything queued since, then each group is flushed on its own. The GPU helpers at the
 * end delegate to WLGpu.
 */
package main.walksy.lib.core.render;

import java.util.function.Supplier;

import main.walksy.lib.core.render.font.msdf.BitmapTextRenderQueue;
import main.walksy.lib.core.render.font.msdf.MsdfRenderQueue;
import main.walksy.lib.core.render.glass.LiquidGlassComposite;
import main.walksy.lib.core.render.glass.LiquidGlassPrecomputeRuntime;
import main.walksy.lib.core.render.glass.LiquidGlassUniforms;
import main.walksy.lib.core.render.glass.runtime.LiquidGlassAnim;
import main.walksy.lib.core.render.gpu.WLFilter;
import main.walksy.lib.core.render.gpu.WLGpu;
import main.walksy.lib.core.render.gpu.WLPass;
import main.walksy.lib.core.render.gpu.WLPipeline;
import main.walksy.lib.core.render.gpu.WLPipelineSpec;
import main.walksy.lib.core.render.gpu.WLTexture;
import main.walksy.lib.core.render.gpu.WLTransform;
import main.walksy.lib.core.render.gpu.WLUniformBuffer;
import main.walksy.lib.core.render.gpu.WLVertexBuffer;
import main.walksy.lib.core.render.perf.PerformanceMonitorWindow;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1041;
import net.minecraft.class_1044;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.joml.Matrix4f;

public final class WLRenderSystem {

    /**
     * Upper limit on the measured frame delta, so a long stall advances animations by at most 0.1
     * s in one frame.
     */
    private static final double MAX_FRAME_DELTA_SECONDS = 0.1;
    /**
     * Read once at class load; when a mod with id vulkanmod is loaded, supportsTextureCopy reports
     * false.
     */
    private static final boolean VULKANMOD = FabricLoader.getInstance().isModLoaded("vulkanmod");

    private static final float TICKS_PER_SECOND = 20.0f;

    private static final ContentStratum CONTENT_STRATUM = new ContentStratum();
    private static final ContentDefocus CONTENT_DEFOCUS = new ContentDefocus();
    private static final Cursors CURSORS = new Cursors();
    private static final LiquidGlassAnim GLASS_ANIM = new LiquidGlassAnim();
    private static final OverlayBounds EARLY_TEXT_BOUNDS = new OverlayBounds();
    private static final OverlayBounds CONTENT_BOUNDS = new OverlayBounds();
    private static final OverlayBounds POPOVER_CONTENT_BOUNDS = new OverlayBounds();

    private static LiquidGlassUniforms glassUniforms;
    private static LiquidGlassPrecomputeRuntime glassRuntime;

    private static float frameDeltaSeconds;
    /**
     * Negative until the first beginFrame, which then reports a zero delta instead of the time
     * since some earlier reference.
     */
    private static long lastFrameNanos = -1L;
    /**
     * Nesting count of beginMotion calls still open; reset to zero by every beginFrame.
     */
    private static int motionDepth;
    /**
     * Incremented once per beginFrame, so callers can tell whether cached work belongs to the
     * current frame.
     */
    private static long frameId;

    private WLRenderSystem() {
    }

    public static void beginFrame() {
        long now = System.nanoTime();
        // The gap is bounded to the range 0 to 0.1 s; for example a 250 ms gap yields 0.1 and a 16
        // ms gap yields 0.016.
        double deltaSeconds = lastFrameNanos < 0
                ? 0.0
                : Math.min(Math.max((now - lastFrameNanos) / 1_000_000_000.0, 0.0), MAX_FRAME_DELTA_SECONDS);
        lastFrameNanos = now;
        frameDeltaSeconds = (float) deltaSeconds;

        // The glass uniforms receive the delta as a double before the animation is updated with
        // the same value.
        glassUniforms().beginFrame(deltaSeconds);
        GLASS_ANIM.update(deltaSeconds);

        motionDepth = 0;
        frameId++;
        // Stratum cleanup and the bounds resets happen after the delta is taken, so every overlay
        // starts the frame with empty bounds.
        CONTENT_STRATUM.discardStale();
        EARLY_TEXT_BOUNDS.reset();
        CONTENT_BOUNDS.reset();
        POPOVER_CONTENT_BOUNDS.reset();
    }

    public static long frameId() {
        return frameId;
    }

    public static void beginMotion() {
        motionDepth++;
    }

    public static void endMotion() {
        // Bounded at zero, so an extra endMotion cannot push the counter negative and hide a later
        // beginMotion.
        motionDepth = Math.max(0, motionDepth - 1);
    }

    public static boolean inMotion() {
        return motionDepth > 0;
    }

    /**
     * Moves the reference time to now, so the next beginFrame measures only the time after this
     * call and skips the time before it.
     */
    public static void discardFrameTime() {
        lastFrameNanos = System.nanoTime();
    }

    public static void beginScreenFrame() {
        CURSORS.beginFrame();
    }

    public static void endScreenFrame(WLGraphics2D graphics) {
        CURSORS.apply(graphics);
    }

    public static void renderGlass() {
        LiquidGlassComposite.renderMain();
    }

    public static void renderGlassTop() {
        LiquidGlassComposite.renderTop();
    }

    public static void flushText() {
        MsdfRenderQueue.flush();
        BitmapTextRenderQueue.flush();
    }

    // Frame end, after the top strata: the open Performance Monitor, extracted into the dev stratum and drawn above all.
    public static void flushDev() {
        // Does nothing unless the monitor window is open and a current graphics context exists.
        WLGraphics2D graphics = GuiContext.current();
        if (!PerformanceMonitorWindow.get().isOpen() || graphics == null) return;
        class_310 client = class_310.method_1551();
        class_1041 window = client.method_22683();
        // The mark is taken before extraction so that markDevText tags exactly the text queued by
        // the monitor.
        TextQueueMark mark = textMark();
        CONTENT_STRATUM.beginDev();
        try {
            // The last two arguments scale values read from field_1729 by window.method_4486()
            // over method_4489() and by method_4502() over method_4506(), then truncate them to
            // int.
            PerformanceMonitorWindow.get().extract(graphics, window.method_4486(), window.method_4502(),
                    (int) (client.field_1729.method_1603() * window.method_4486() / window.method_4489()),
                    (int) (client.field_1729.method_1604() * window.method_4502() / window.method_4506()));
        } finally {
            // Run in finally so the dev stratum is closed and its text tagged even when extraction
            // throws.
            CONTENT_STRATUM.endDev();
            markDevText(mark);
        }
        // The dev stratum is flushed into the main target before the top text queue is flushed.
        CONTENT_STRATUM.flushDev(mainTarget());
        flushTopText();
    }

    public static TextQueueMark textMark() {
        // Records how many entries each text queue holds now; the mark methods below tag every
        // entry queued after these counts.
        return new TextQueueMark(MsdfRenderQueue.queuedCount(), BitmapTextRenderQueue.queuedCount());
    }

    public static void markEarlyText(TextQueueMark mark) {
        MsdfRenderQueue.markEarlySince(mark.msdf());
        BitmapTextRenderQueue.markEarlySince(mark.bitmap());
    }

    public static void markContentText(TextQueueMark mark) {
        MsdfRenderQueue.markContentSince(mark.msdf());
        BitmapTextRenderQueue.markContentSince(mark.bitmap());
    }

    public static void markPopoverText(TextQueueMark mark) {
        MsdfRenderQueue.markPopoverContentSince(mark.msdf());
        BitmapTextRenderQueue.markPopoverContentSince(mark.bitmap());
    }

    public static void markDevText(TextQueueMark mark) {
        MsdfRenderQueue.markDevSince(mark.msdf());
        BitmapTextRenderQueue.markDevSince(mark.bitmap());
    }

    public static void markTopText(TextQueueMark mark) {
        MsdfRenderQueue.markTopSince(mark.msdf());
        BitmapTextRenderQueue.markTopSince(mark.bitmap());
    }

    public static boolean hasEarlyText() {
        return MsdfRenderQueue.hasEarly() || BitmapTextRenderQueue.hasEarly();
    }

    public static boolean hasContentText() {
        return MsdfRenderQueue.hasContent() || BitmapTextRenderQueue.hasContent();
    }

    public static boolean hasPopoverText() {
        return MsdfRenderQueue.hasPopoverContent() || BitmapTextRenderQueue.hasPopoverContent();
    }

    public static void flushEarlyText(WLTexture target) {
        MsdfRenderQueue.flushEarly(target);
        BitmapTextRenderQueue.flushEarly(target);
    }

    public static void flushContentText(WLTexture target) {
        MsdfRenderQueue.flushContent(target);
        BitmapTextRenderQueue.flushContent(target);
    }

    public static void flushPopoverText(WLTexture target) {
        MsdfRenderQueue.flushPopoverContent(target);
        BitmapTextRenderQueue.flushPopoverContent(target);
    }

    public static void flushTopText() {
        MsdfRenderQueue.flushTop();
        BitmapTextRenderQueue.flushTop();
    }

    public static ContentStratum contentStratum() {
        return CONTENT_STRATUM;
    }

    public static ContentDefocus contentDefocus() {
        return CONTENT_DEFOCUS;
    }

    public static Cursors cursors() {
        return CURSORS;
    }

    public static float frameDeltaSeconds() {
        return frameDeltaSeconds;
    }

    public static float frameDeltaTicks() {
        // Converts seconds to game ticks at 20 per second; a 0.05 s frame gives 1.0 tick.
        return frameDeltaSeconds * TICKS_PER_SECOND;
    }

    public static LiquidGlassAnim glassAnim() {
        return GLASS_ANIM;
    }

    /**
     * Created on first use; beginFrame calls this, so the instance exists after the first frame at
     * the latest.
     */
    public static LiquidGlassUniforms glassUniforms() {
        if (glassUniforms == null) {
            glassUniforms = new LiquidGlassUniforms();
        }
        return glassUniforms;
    }

    /**
     * Created on first call and reused after that.
     */
    public static LiquidGlassPrecomputeRuntime glassRuntime() {
        if (glassRuntime == null) {
            glassRuntime = new LiquidGlassPrecomputeRuntime();
        }
        return glassRuntime;
    }

    public static OverlayBounds earlyTextBounds() {
        return EARLY_TEXT_BOUNDS;
    }

    public static OverlayBounds contentBounds() {
        return CONTENT_BOUNDS;
    }

    public static OverlayBounds popoverContentBounds() {
        return POPOVER_CONTENT_BOUNDS;
    }

    /**
     * This method and those below forward their arguments to the matching WLGpu call and return
     * its result.
     */
    public static WLPipeline pipeline(WLPipelineSpec spec) {
        return WLGpu.pipeline(spec);
    }

    public static WLUniformBuffer uniformBuffer(String label, int size) {
        return WLGpu.uniformBuffer(label, size);
    }

    public static WLVertexBuffer vertexBuffer(String label) {
        return WLGpu.vertexBuffer(label);
    }

    public static WLTexture colorTexture(String label, int width, int height) {
        return WLGpu.colorTexture(label, width, height);
    }

    public static WLTexture texture(class_1044 texture) {
        return WLGpu.texture(texture);
    }

    public static WLTexture texture(class_2960 id) {
        return WLGpu.texture(id);
    }

    public static WLTexture withFilter(WLTexture texture, WLFilter filter) {
        return WLGpu.withFilter(texture, filter);
    }

    public static WLTexture mainTarget() {
        return WLGpu.mainTarget();
    }

    public static int targetWidth() {
        return WLGpu.targetWidth();
    }

    public static int targetHeight() {
        return WLGpu.targetHeight();
    }

    public static void clear(WLTexture texture) {
        WLGpu.clear(texture);
    }

    public static void copyMainTo(WLTexture destination) {
        WLGpu.copyMainTo(destination);
    }

    public static boolean supportsTextureCopy() {
        return !VULKANMOD;
    }

    public static boolean renderTargetsBottomUp() {
        return WLGpu.renderTargetsBottomUp();
    }

    public static WLTransform transform(Matrix4f modelView) {
        return WLGpu.transform(modelView);
    }

    public static WLPass pass(Supplier<String> label, WLTexture target) {
        return WLGpu.pass(label, target);
    }
}
