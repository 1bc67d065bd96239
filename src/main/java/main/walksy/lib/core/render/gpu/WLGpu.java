package main.walksy.lib.core.render.gpu;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.class_1044;
import net.minecraft.class_276;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_6367;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public final class WLGpu {
    private static final Map<String, WLPipeline> PIPELINES = new HashMap<>();
    private static final List<WLUniformBuffer> TRANSFORMS = new ArrayList<>();
    private static int transformCursor;
    private static WLUniformBuffer defaultProjection;

    private WLGpu() {}

    /** Pipelines are cached by name. */
    public static synchronized WLPipeline pipeline(WLPipelineSpec spec) {
        return PIPELINES.computeIfAbsent(spec.name(), name -> new WLPipeline(spec));
    }

    /** Call once per frame before reusing transforms so buffers can be recycled. */
    public static void beginFrame() {
        transformCursor = 0;
    }

    public static WLUniformBuffer uniformBuffer(String label, int size) {
        return new WLUniformBuffer(label, size);
    }

    public static WLVertexBuffer vertexBuffer(String label) {
        return new WLVertexBuffer(label);
    }

    /** An owned offscreen color target, cleared to transparent. */
    public static WLTexture colorTexture(String label, int width, int height) {
        class_6367 target = new class_6367(width, height, false);
        target.method_58226(GL11.GL_LINEAR);
        WLTexture texture = new WLTexture(target.method_30277(), target, null, true);
        clear(texture);
        return texture;
    }

    /** Wraps a vanilla texture for sampling. */
    public static WLTexture texture(class_1044 texture) {
        return WLTexture.wrap(texture.method_4624());
    }

    public static WLTexture texture(class_2960 id) {
        return texture(class_310.method_1551().method_1531().method_4619(id));
    }

    /** A non-owning view of a wrapped texture with the given filter. */
    public static WLTexture withFilter(WLTexture texture, WLFilter filter) {
        return new WLTexture(texture.glId(), texture.target(), filter, false);
    }

    /** Whether a render target's pixel buffer reads bottom-to-top. */
    public static boolean renderTargetsBottomUp() {
        return true;
    }

    /** The vanilla main render target, wrapped non-owning for read-back by pass samplers. */
    public static WLTexture mainTarget() {
        class_276 target = class_310.method_1551().method_1522();
        return new WLTexture(target.method_30277(), target, null, false);
    }

    /** The live main-target dimensions. */
    public static int targetWidth() {
        return class_310.method_1551().method_1522().field_1482;
    }

    public static int targetHeight() {
        return class_310.method_1551().method_1522().field_1481;
    }

    /** Clears the texture to transparent; does nothing when it has no render target. */
    public static void clear(WLTexture texture) {
        class_276 target = texture.target();
        if (target == null) {
            return;
        }
        if (VulkanBackend.active()) {
            VulkanBackend.clear(target);
            return;
        }
        boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        GlStateManager._disableScissorTest();
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, target.field_1476);
        GlStateManager._colorMask(true, true, true, true);
        GlStateManager._clearColor(0f, 0f, 0f, 0f);
        GlStateManager._clear(GL11.GL_COLOR_BUFFER_BIT);
        class_310.method_1551().method_1522().method_1235(true);
        if (scissor) {
            GlStateManager._enableScissorTest();
        }
    }

    /** Copies the main render target into {@code destination} (color, nearest) for backdrop-reading passes. */
    public static void copyMainTo(WLTexture destination) {
        if (VulkanBackend.active()) {
            return;
        }
        class_276 target = destination.target();
        if (target == null) {
            return;
        }
        class_276 main = class_310.method_1551().method_1522();
        boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        GlStateManager._disableScissorTest();
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.field_1476);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, target.field_1476);
        GlStateManager._glBlitFrameBuffer(0, 0, main.field_1482, main.field_1481, 0, 0, main.field_1482, main.field_1481, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        main.method_1235(true);
        if (scissor) {
            GlStateManager._enableScissorTest();
        }
    }

    /** Pushes the backdrop {@code source} back into vanilla's main target. */
    public static void copyToMain(WLTexture source) {
        if (VulkanBackend.active()) {
            return;
        }
        class_276 target = source.target();
        if (target == null) {
            return;
        }
        class_276 main = class_310.method_1551().method_1522();
        boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        GlStateManager._disableScissorTest();
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, target.field_1476);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, main.field_1476);
        GlStateManager._glBlitFrameBuffer(0, 0, main.field_1482, main.field_1481, 0, 0, main.field_1482, main.field_1481, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        main.method_1235(true);
        if (scissor) {
            GlStateManager._enableScissorTest();
        }
    }

    /** Clears the main target depth so GUI elements emitted at every z draw. */
    public static void clearMainDepth() {
        if (VulkanBackend.active()) {
            return;
        }
        // The scissor test is suspended for the full-target clear and restored afterwards.
        boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        GlStateManager._disableScissorTest();
        class_310.method_1551().method_1522().method_1235(true);
        GlStateManager._depthMask(true);
        GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
        if (scissor) {
            GlStateManager._enableScissorTest();
        }
    }

    /**
     * Reusable, filled transform. Buffers are pooled and recycled in call order each frame, so
     * steady state allocates nothing.
     */
    public static WLTransform transform(Matrix4f modelView) {
        if (transformCursor == TRANSFORMS.size()) {
            TRANSFORMS.add(new WLUniformBuffer("walksylib DynamicTransforms " + transformCursor, 64));
        }
        WLUniformBuffer buffer = TRANSFORMS.get(transformCursor++);
        try (WLMapping mapping = buffer.map()) {
            mapping.writer().putMat4f(modelView);
        }
        return new WLTransform(buffer);
    }

    public static WLPass pass(Supplier<String> label, WLTexture target) {
        return new WLPass(target);
    }

    /** The shared projection block, filled from the current projection matrix. */
    static WLUniformBuffer defaultProjection() {
        if (defaultProjection == null) {
            defaultProjection = new WLUniformBuffer("walksylib default projection", 64);
        }
        try (WLMapping mapping = defaultProjection.map()) {
            mapping.writer().putMat4f(RenderSystem.getProjectionMatrix());
        }
        return defaultProjection;
    }
}
