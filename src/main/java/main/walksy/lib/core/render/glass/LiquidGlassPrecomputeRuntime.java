package main.walksy.lib.core.render.glass;

import java.util.List;

import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.gpu.WLBlend;
import main.walksy.lib.core.render.gpu.WLFilter;
import main.walksy.lib.core.render.gpu.WLMapping;
import main.walksy.lib.core.render.gpu.WLPass;
import main.walksy.lib.core.render.gpu.WLPipelineSpec;
import main.walksy.lib.core.render.gpu.WLTexture;
import main.walksy.lib.core.render.gpu.WLUniformBuffer;
import main.walksy.lib.core.render.gpu.WLVertexFormat;
import main.walksy.lib.core.render.perf.UiProfiler;

import org.jetbrains.annotations.Nullable;

/**
 * The GPU state a glass pass reads, rebuilt per slot: a copy of the main target (the backdrop),
 * its blurred levels (one per distinct blur radius of the slot), and the early-text stratum target.
 * Targets follow the main target's size.
 */
public final class LiquidGlassPrecomputeRuntime {
    public static final int BLUR_LEVELS = LiquidGlassUniforms.MAX_BLUR_LEVELS - 1;
    /** Taps per blur direction stay near this count; wider radii skip texels (linear filtering fills in). */
    private static final float BLUR_TAPS_PER_SIDE = 12f;

    private static final WLPipelineSpec BLUR = new WLPipelineSpec("liquid_glass_blur", "fullscreen", "liquid_glass_blur",
            WLVertexFormat.POSITION, WLBlend.OPAQUE, List.of("Sampler0"), List.of("BlurConfig", "SamplerInfo"));
    private static final WLPipelineSpec COMPOSITE = new WLPipelineSpec("liquid_glass_composite", "fullscreen", "liquid_glass_composite",
            WLVertexFormat.POSITION, WLBlend.PREMULTIPLIED, List.of("Sampler0"), List.of("SamplerInfo"));

    private final WLTexture[] blurred = new WLTexture[BLUR_LEVELS];
    private final WLUniformBuffer blurConfig = WLRenderSystem.uniformBuffer("walksylib BlurConfig", 16);
    private final WLUniformBuffer samplerInfo = WLRenderSystem.uniformBuffer("walksylib runtime SamplerInfo", 16);
    private WLTexture backdrop;
    private WLTexture scratch;
    private WLTexture text;
    private int width;
    private int height;

    /** Matches every target to {@code width} x {@code height}, recreating them when it changed. */
    void resize(int width, int height) {
        if (this.backdrop != null && this.width == width && this.height == height) return;
        close();
        this.width = width;
        this.height = height;
        this.backdrop = WLRenderSystem.colorTexture("walksylib glass backdrop", width, height);
        this.scratch = WLRenderSystem.colorTexture("walksylib glass blur scratch", width, height);
        this.text = WLRenderSystem.colorTexture("walksylib early text", width, height);
        for (int i = 0; i < BLUR_LEVELS; i++) {
            this.blurred[i] = WLRenderSystem.colorTexture("walksylib glass blur " + i, width, height);
        }
        try (WLMapping mapping = this.samplerInfo.map()) {
            mapping.writer().putVec2(width, height).putVec2(width, height);
        }
    }

    WLTexture backdrop() {
        return this.backdrop;
    }

    WLTexture blurred(int level) {
        return this.blurred[level];
    }

    WLTexture text() {
        return this.text;
    }

    /** Copies what the main target shows into the backdrop. */
    void capture() {
        WLRenderSystem.copyMainTo(this.backdrop);
        UiProfiler.count(UiProfiler.Counter.CAPTURE_PIXELS, (double) this.width * this.height);
    }

    /**
     * Blurs the backdrop into {@code level} with a Gaussian of {@code radius} device pixels, inside
     * {@code region} ({x, y, w, h}, bottom-left origin; null = the whole target).
     */
    void blur(int level, int radius, int @Nullable [] region) {
        int pad = radius + 1;
        int[] wide = region == null ? null : new int[]{region[0], Math.max(0, region[1] - pad), region[2],
                Math.min(this.height, region[1] + region[3] + pad) - Math.max(0, region[1] - pad)};
        blurPass(this.backdrop, this.scratch, 1f, 0f, radius, wide);
        blurPass(this.scratch, this.blurred[level], 0f, 1f, radius, region);
    }

    private void blurPass(WLTexture source, WLTexture target, float dx, float dy, int radius, int @Nullable [] region) {
        try (WLMapping mapping = this.blurConfig.map()) {
            mapping.writer().putVec4(dx, dy, radius, Math.max(1f, radius / BLUR_TAPS_PER_SIDE));
        }
        try (WLPass pass = WLRenderSystem.pass(() -> "walksylib glass blur", target)) {
            pass.pipeline(WLRenderSystem.pipeline(BLUR))
                    .uniform("BlurConfig", this.blurConfig)
                    .uniform("SamplerInfo", this.samplerInfo)
                    .texture("Sampler0", source, WLFilter.LINEAR);
            if (region != null) {
                pass.scissor(region[0], region[1], region[2], region[3]);
            }
            pass.drawFullscreenQuad();
        }
        double pixels = region == null ? (double) this.width * this.height : (double) region[2] * region[3];
        UiProfiler.count(UiProfiler.Counter.BLUR_PASSES, 1);
        UiProfiler.count(UiProfiler.Counter.BLUR_PIXELS, pixels);
        UiProfiler.count(UiProfiler.Counter.BLUR_TAPS, pixels * (2 * Math.min(radius, BLUR_TAPS_PER_SIDE) + 1));
    }

    /** Draws a premultiplied {@code source} over {@code target} inside {@code box} (null = everywhere). */
    void composite(WLTexture source, WLTexture target, int @Nullable [] box) {
        try (WLPass pass = WLRenderSystem.pass(() -> "walksylib glass composite", target)) {
            pass.pipeline(WLRenderSystem.pipeline(COMPOSITE))
                    .uniform("SamplerInfo", this.samplerInfo)
                    .texture("Sampler0", source, WLFilter.NEAREST);
            if (box != null) {
                pass.scissor(box[0], box[1], box[2], box[3]);
            }
            pass.drawFullscreenQuad();
        }
        UiProfiler.count(UiProfiler.Counter.OVERLAY_PIXELS, box == null ? (double) this.width * this.height : (double) box[2] * box[3]);
    }

    private void close() {
        if (this.backdrop == null) return;
        this.backdrop.close();
        this.scratch.close();
        this.text.close();
        for (WLTexture level : this.blurred) {
            level.close();
        }
        this.backdrop = null;
    }
}
