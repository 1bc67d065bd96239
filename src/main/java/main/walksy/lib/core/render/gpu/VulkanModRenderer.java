/*
 * Runs a WL pipeline on VulkanMod. `compile` loads the two shader resources, converts them to
 * Vulkan GLSL, and builds a UBO for each uniform block, backed by a zeroed native staging buffer.
 * It also adds a sampler descriptor per sampler and creates the graphics pipeline. `draw` copies
 * the caller's uniform data into those staging buffers, sets blend, depth and scissor state, binds
 * the pipeline and textures, and uploads the UBOs, which read from staging. It then draws the
 * vertices and puts back vanilla's scissor.
 */
package main.walksy.lib.core.render.gpu;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.vulkanmod.vulkan.Renderer;
import net.vulkanmod.vulkan.VRenderSystem;
import net.vulkanmod.vulkan.shader.GraphicsPipeline;
import net.vulkanmod.vulkan.shader.Pipeline;
import net.vulkanmod.vulkan.shader.descriptor.ImageDescriptor;
import net.vulkanmod.vulkan.shader.descriptor.UBO;
import net.vulkanmod.vulkan.shader.layout.AlignedStruct;
import net.vulkanmod.vulkan.shader.layout.Uniform;
import net.vulkanmod.vulkan.texture.VTextureSelector;
import net.vulkanmod.vulkan.texture.VulkanImage;
import net.vulkanmod.vulkan.util.MappedBuffer;

import org.lwjgl.system.MemoryUtil;

/**
 * Draws on VulkanMod's API: VRenderSystem for the pipeline state, Renderer for pipelines/UBOs,
 * Renderer.getDrawer() for the vertices, VTextureSelector for the samplers.
 */
final class VulkanModRenderer {
    /**
     * Inserted right after the rewritten #version line, so shader code can test for the VulkanMod
     * path.
     */
    private static final String DEFINE = "#define WALKSYLIB_VULKANMOD";

    // VulkanMod takes GL-named constants.
    private static final int GL_TRIANGLES = 0x0004;
    /**
     * These are blend factors used by `applyState`.
     */
    private static final int GL_SRC_ALPHA = 0x0302;
    private static final int GL_ONE_MINUS_SRC_ALPHA = 0x0303;
    private static final int GL_ONE = 1;

    /**
     * Pairs the pipeline with one staging buffer per block name. `draw` looks staging buffers up
     * by the same keys the caller uses for its uniform blocks.
     */
    static final class Compiled {
        private final GraphicsPipeline pipeline;
        private final Map<String, ByteBuffer> staging;

        private Compiled(GraphicsPipeline pipeline, Map<String, ByteBuffer> staging) {
            this.pipeline = pipeline;
            this.staging = staging;
        }
    }

    private VulkanModRenderer() {}

    static Compiled compile(WLPipelineSpec spec) {
        class_293 format = vertexFormat(spec.format());
        VulkanShaderSource source = VulkanShaderSource.convert(
                source(spec.vertexShader(), "vsh"),
                source(spec.fragmentShader(), "fsh"),
                format.method_34445(),
                DEFINE);

        List<UBO> ubos = new ArrayList<>();
        Map<String, ByteBuffer> staging = new HashMap<>();
        for (Map.Entry<String, VulkanShaderSource.Block> block : source.blocks().entrySet()) {
            AlignedStruct.Builder builder = new AlignedStruct.Builder();
            for (String[] field : block.getValue().fields()) {
                builder.addUniformInfo(field[0], field[1]);
            }
            UBO ubo = builder.buildUBO(block.getValue().binding(), Integer.MAX_VALUE);
            // Each buffer is at least 16 bytes and starts zeroed. Uniform offsets and sizes count
            // 4-byte units: a uniform at offset 4 with size 4 covers bytes 16 to 31.
            ByteBuffer ram = MemoryUtil.memCalloc(Math.max(16, ubo.getSize()));
            for (Uniform uniform : ubo.getUniforms()) {
                MappedBuffer region = MappedBuffer.createFromBuffer(MemoryUtil.memByteBuffer(
                        MemoryUtil.memAddress0(ram) + uniform.getOffset() * 4L,
                        uniform.getSize() * 4));
                // The supplier always returns the same view into `ram`. As a result, whatever
                // `draw` copies into `ram` is what the UBO upload reads.
                uniform.setSupplier(() -> region);
            }
            ubos.add(ubo);
            staging.put(block.getKey(), ram);
        }

        List<ImageDescriptor> samplers = new ArrayList<>();
        for (Map.Entry<String, Integer> sampler : source.samplers().entrySet()) {
            // The binding comes from the converted source. The texture slot is the name's position
            // in spec.samplers(), and a name missing from that list falls back to slot 0.
            samplers.add(new ImageDescriptor(sampler.getValue(), "sampler2D", sampler.getKey(), Math.max(0, spec.samplers().indexOf(sampler.getKey()))));
        }

        Pipeline.Builder builder = new Pipeline.Builder(format, "walksylib/" + spec.name());
        builder.setUniforms(ubos, samplers);
        builder.compileShaders("walksylib/" + spec.name(), source.vertex(), source.fragment());
        GraphicsPipeline pipeline = builder.createGraphicsPipeline();
        return new Compiled(pipeline, staging);
    }

    static void draw(Compiled program, Map<String, WLUniformBuffer> blocks, int[] textures, ByteBuffer vertices, WLVertexFormat format,
                     int vertexCount, WLBlend blend, int[] scissor) {
        // Blocks with no staging buffer are ignored. The copy stops at the smaller capacity, so a
        // short caller buffer leaves the rest of staging unchanged from earlier draws.
        for (Map.Entry<String, WLUniformBuffer> block : blocks.entrySet()) {
            ByteBuffer ram = program.staging.get(block.getKey());
            if (ram != null) {
                ByteBuffer gpu = block.getValue().data();
                MemoryUtil.memCopy(MemoryUtil.memAddress0(gpu), MemoryUtil.memAddress0(ram), Math.min(gpu.capacity(), ram.capacity()));
            }
        }

        applyState(blend, scissor);

        Renderer renderer = Renderer.getInstance();
        VRenderSystem.setPrimitiveTopologyGL(GL_TRIANGLES);
        renderer.bindGraphicsPipeline(program.pipeline);
        // Slot i of `textures` becomes texture unit i. Ids that are zero or negative, or that have
        // no VulkanImage, leave that unit as it was.
        for (int i = 0; i < textures.length; i++) {
            if (textures[i] <= 0) {
                continue;
            }
            VulkanImage image = VulkanModTextures.image(textures[i]);
            if (image != null) {
                VTextureSelector.bindTexture(i, image);
            }
        }
        // This must come after the staging copy above, because the UBOs read staging when they are
        // uploaded here.
        renderer.uploadAndBindUBOs(program.pipeline);
        Renderer.getDrawer().draw(vertices, class_293.class_5596.field_27382, vertexFormat(format), vertexCount);
        // The draw's scissor is undone so that later vanilla rendering sees its own box again.
        restoreScissor();
    }

    static void restoreScissor() {
        // Put back the scissor vanilla last set, or reset it when none is active.
        int[] box = VanillaScissor.box();
        if (box == null) {
            Renderer.resetScissor();
        } else {
            Renderer.setScissor(box[0], box[1], box[2], box[3]);
        }
    }

    /**
     * Makes a GL-shimmed texture sampleable: ends the current render pass and moves the
     * texture's image to a read-only layout.
     */
    static void makeReadable(int id) {
        VulkanImage image = VulkanModTextures.image(id);
        if (image == null) {
            return;
        }
        Renderer.getInstance().endRenderPass();
        image.readOnlyLayout();
    }

    static int textureWidth(int id) {
        VulkanImage image = VulkanModTextures.image(id);
        return image == null ? 0 : image.width;
    }

    static int textureHeight(int id) {
        VulkanImage image = VulkanModTextures.image(id);
        return image == null ? 0 : image.height;
    }

    /**
     * Every draw turns off depth test, depth writes and culling, and writes all four color
     * channels. Blending depends on the WLBlend mode.
     */
    private static void applyState(WLBlend blend, int[] scissor) {
        VRenderSystem.disableDepthTest();
        VRenderSystem.depthMask(false);
        VRenderSystem.disableCull();
        VRenderSystem.colorMask(true, true, true, true);
        switch (blend) {
            case OPAQUE -> VRenderSystem.disableBlend();
            case TRANSLUCENT -> {
                VRenderSystem.enableBlend();
                // The alpha channel uses ONE, ONE_MINUS_SRC_ALPHA. For example, a source alpha of
                // 0.5 over a destination alpha of 0.5 gives 0.5 + 0.5×0.5 = 0.75.
                VRenderSystem.blendFuncSeparate(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA, GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
            }
            case PREMULTIPLIED -> {
                VRenderSystem.enableBlend();
                // The color is taken as already multiplied by alpha, so the source factor is ONE
                // and not SRC_ALPHA.
                VRenderSystem.blendFuncSeparate(GL_ONE, GL_ONE_MINUS_SRC_ALPHA, GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
            }
        }
        // A null scissor clears any scissor. Otherwise the array's first four values are passed in
        // order.
        if (scissor == null) {
            Renderer.resetScissor();
        } else {
            Renderer.setScissor(scissor[0], scissor[1], scissor[2], scissor[3]);
        }
    }

    /**
     * The switch expression has no default, so a new WLVertexFormat constant will not compile
     * until it is mapped here.
     */
    private static class_293 vertexFormat(WLVertexFormat format) {
        return switch (format) {
            case POSITION -> class_290.field_1592;
            case POSITION_COLOR -> class_290.field_1576;
            case POSITION_TEX_COLOR -> class_290.field_1575;
        };
    }

    /**
     * Loads walksylib:shaders/<path>.<extension>. Joining with a trailing "\n" means the last line
     * always ends in a newline, which the VERSION pattern needs even in a one-line file. Read
     * failures are rethrown as UncheckedIOException.
     */
    private static String source(String path, String extension) {
        class_2960 location = class_2960.method_60655("walksylib", "shaders/" + path + "." + extension);
        try (BufferedReader reader = class_310.method_1551().method_1478().getResourceOrThrow(location).method_43039()) {
            return reader.lines().collect(Collectors.joining("\n", "", "\n"));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
