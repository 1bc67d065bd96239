package main.walksy.lib.core.render.glass;

import java.util.List;

import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.gpu.WLBlend;
import main.walksy.lib.core.render.gpu.WLFilter;
import main.walksy.lib.core.render.gpu.WLPass;
import main.walksy.lib.core.render.gpu.WLPipelineSpec;
import main.walksy.lib.core.render.gpu.WLTexture;
import main.walksy.lib.core.render.gpu.WLVertexFormat;
import main.walksy.lib.core.render.perf.UiProfiler;

/**
 * Composites the frame's liquid glass onto the main target, one pass of {@code liquid_glass_gui}
 * per layer slot, bottom layer first. Before each slot the main target is copied as the backdrop and
 * blurred once per distinct blur radius of the slot. The strata of retained content land between
 * slots where {@link LiquidGlassUniforms} schedules them: content and popover content are drawn
 * straight onto the main target before the first slot or after their slot, early text goes into its
 * own target that the slot's shader puts under (TextAtStart) or over (TextAtEnd) its glass.
 */
public final class LiquidGlassComposite {
    /** Radius, in device pixels, of the screen blur taken over from vanilla's menu background. */
    private static final int SCREEN_BLUR_RADIUS = 10;

    private static final WLPipelineSpec GLASS = new WLPipelineSpec("liquid_glass_gui", "fullscreen", "liquid_glass_gui",
            WLVertexFormat.POSITION, WLBlend.OPAQUE,
            List.of("Sampler0", "Blur0", "Blur1", "Blur2", "Blur3", "TextSampler"),
            List.of("CustomUniforms", "WidgetInfo", "SamplerInfo", "BgConfig"));

    private LiquidGlassComposite() {
    }

    /** The glass of the main pass: slots {@code [0, mainSlotCount)}, with the strata scheduled among them. */
    public static void renderMain() {
        long start = System.nanoTime();
        LiquidGlassUniforms uniforms = WLRenderSystem.glassUniforms();
        LiquidGlassPrecomputeRuntime runtime = WLRenderSystem.glassRuntime();
        WLTexture main = WLRenderSystem.mainTarget();
        int fbW = main.width();
        int fbH = main.height();
        uniforms.upload();
        runtime.resize(fbW, fbH);

        if (uniforms.wantsVanillaBlur()) {
            runtime.capture();
            runtime.blur(0, SCREEN_BLUR_RADIUS, null);
            runtime.composite(runtime.blurred(0), main, null);
        }

        int slots = uniforms.getMainSlotCount();
        boolean text = slots > 0 && WLRenderSystem.hasEarlyText();
        // Cleared even without text: every slot's shader samples it where the schedule puts text.
        WLRenderSystem.clear(runtime.text());
        if (text) {
            WLRenderSystem.flushEarlyText(runtime.text());
        }
        uniforms.setStratumBounds(text ? WLRenderSystem.earlyTextBounds().toDeviceBox(fbH) : null, null, null);

        boolean contentAfterSlot = false;
        boolean popoverAfterSlot = false;
        for (int slot = 0; slot < slots; slot++) {
            contentAfterSlot |= uniforms.contentCompositesAfter(slot);
            popoverAfterSlot |= uniforms.popoverCompositesAfter(slot);
        }
        // Not after any slot: under every glass slot (or there is no glass).
        if (!contentAfterSlot) flushContent(main);
        if (!popoverAfterSlot) flushPopover(main);

        for (int slot = 0; slot < slots; slot++) {
            drawSlot(uniforms, runtime, slot, main);
            if (uniforms.contentCompositesAfter(slot)) flushContent(main);
            if (uniforms.popoverCompositesAfter(slot)) flushPopover(main);
        }
        if (!text && WLRenderSystem.hasEarlyText()) {
            WLRenderSystem.flushEarlyText(main);
        }
        UiProfiler.count(UiProfiler.Counter.GLASS_SHAPES, uniforms.getCount());
        UiProfiler.count(UiProfiler.Counter.GLASS_LAYERS, slots);
        UiProfiler.time(UiProfiler.Section.GLASS, start);
    }

    /** The top glass (slots from {@code mainSlotCount}) over the finished frame, then the top strata; closes the frame. */
    public static void renderTop() {
        long start = System.nanoTime();
        LiquidGlassUniforms uniforms = WLRenderSystem.glassUniforms();
        WLTexture main = WLRenderSystem.mainTarget();
        // Strata no glass pass placed this frame still show.
        flushContent(main);
        flushPopover(main);
        if (uniforms.getTopCount() > 0) {
            LiquidGlassPrecomputeRuntime runtime = WLRenderSystem.glassRuntime();
            uniforms.upload();
            runtime.resize(main.width(), main.height());
            for (int slot = uniforms.getMainSlotCount(); slot < uniforms.getSlotCount(); slot++) {
                drawSlot(uniforms, runtime, slot, main);
            }
        }
        WLRenderSystem.contentStratum().flushTop(main);
        WLRenderSystem.flushTopText();
        UiProfiler.time(UiProfiler.Section.GLASS, start);
        UiProfiler.endFrame();
    }

    private static void flushContent(WLTexture main) {
        WLRenderSystem.contentStratum().flushContent(main, WLRenderSystem.contentBounds());
        WLRenderSystem.flushContentText(main);
    }

    private static void flushPopover(WLTexture main) {
        WLRenderSystem.contentStratum().flushPopover(main, WLRenderSystem.popoverContentBounds());
        WLRenderSystem.flushPopoverText(main);
    }

    private static void drawSlot(LiquidGlassUniforms uniforms, LiquidGlassPrecomputeRuntime runtime, int slot,
                                 WLTexture main) {
        int fbW = main.width();
        int fbH = main.height();
        int[][] boxes = uniforms.getPassScissors(slot, fbW, fbH);
        if (boxes != null && boxes.length == 0 || UiProfiler.bypassFlipped(UiProfiler.Bypass.GLASS)) return;

        runtime.capture();
        List<Integer> radii = uniforms.getBlurRadiiForSlot(slot);
        int[] region = uniforms.getBlurRegion(slot, fbW, fbH);
        boolean blurs = (region == null || region[2] > 0 && region[3] > 0) && !UiProfiler.bypassFlipped(UiProfiler.Bypass.BLUR);
        for (int level = 0; blurs && level < Math.min(radii.size(), LiquidGlassPrecomputeRuntime.BLUR_LEVELS); level++) {
            runtime.blur(level, radii.get(level), region);
        }

        try (WLPass pass = WLRenderSystem.pass(() -> "walksylib liquid glass slot " + slot, main)) {
            pass.pipeline(WLRenderSystem.pipeline(GLASS))
                    .uniform("CustomUniforms", uniforms.getCustomUniformsBuffer(slot))
                    .uniform("WidgetInfo", uniforms.getWidgetInfoBuffer(slot))
                    .uniform("SamplerInfo", uniforms.getSamplerInfoBuffer())
                    .uniform("BgConfig", uniforms.getBgConfigBuffer())
                    .texture("Sampler0", runtime.backdrop(), WLFilter.LINEAR);
            for (int level = 0; level < LiquidGlassPrecomputeRuntime.BLUR_LEVELS; level++) {
                pass.texture("Blur" + level, runtime.blurred(level), WLFilter.LINEAR);
            }
            pass.texture("TextSampler", runtime.text(), WLFilter.NEAREST);
            if (boxes == null) {
                pass.noScissor().drawFullscreenQuad();
                UiProfiler.count(UiProfiler.Counter.COMPOSITE_PIXELS, (double) fbW * fbH);
            } else {
                for (int[] box : boxes) {
                    pass.scissor(box[0], box[1], box[2], box[3]).drawFullscreenQuad();
                    UiProfiler.count(UiProfiler.Counter.COMPOSITE_PIXELS, (double) box[2] * box[3]);
                }
            }
        }
        UiProfiler.count(UiProfiler.Counter.COMPOSITE_PASSES, 1);
    }
}
