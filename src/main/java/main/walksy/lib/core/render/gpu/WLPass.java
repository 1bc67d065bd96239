/*
 * Runs one scoped draw pass into a WLTexture's framebuffer, on either GL or the Vulkan backend;
 * the constructor picks the backend once. The constructor binds the target and resets depth, cull,
 * scissor and color-mask state. pipeline must be called before texture or any draw, because
 * sampler units and both draw paths come from it. Uniform blocks and textures are collected or
 * bound by the builder methods and consumed by drawQuads or drawFullscreenQuad. GL objects for the
 * vertex array, index buffer and full-screen quad are static, created lazily and shared by every
 * pass. close undoes sampler changes in reverse order and resets blend, depth mask, framebuffer
 * and scissor.
 */
package main.walksy.lib.core.render.gpu;

import com.mojang.blaze3d.platform.GlStateManager;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_276;
import net.minecraft.class_286;
import net.minecraft.class_310;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/**
 * A scoped render pass: binds a target, a {@link WLPipeline}, its uniforms and sampled
 * textures, issues draws, and restores the changed state on close.
 */
public final class WLPass implements AutoCloseable {

    /**
     * Bytes in one position: three floats of four bytes each. It is the stride of the full-screen
     * quad and the offset where UV data begins in attributes.
     */
    private static final int POSITION_STRIDE = 12;

    /**
     * Shared by every GL pass; it stays 0 until vertexArray() first creates it.
     */
    private static int vertexArray;

    /**
     * Insertion-ordered, so GL binds blocks in the order they were given; putting the same name
     * again replaces the earlier buffer.
     */
    private final Map<String, WLUniformBuffer> blocks = new LinkedHashMap<>();
    /**
     * Undo actions for sampler changes made by texture, run last-first by close.
     */
    private final List<Runnable> restores = new ArrayList<>();
    /**
     * Whether scissor testing was on when the GL pass began; always false on Vulkan, where the
     * backend restores scissor state itself.
     */
    private final boolean restoreScissor;
    private final int[] savedScissor = new int[4];
    private final boolean vulkan;
    /**
     * Vulkan only: texture ids indexed by sampler unit, handed to each backend draw; units from 12
     * on are dropped.
     */
    private final int[] textures = new int[12];
    /**
     * Vulkan only: x, y, width and height for the next draws, or null for no clipping.
     */
    private int @Nullable [] scissorBox;
    private @Nullable WLPipeline pipeline;

    private static int indexBuffer;
    /**
     * Number of indices the shared index buffer holds; 0 until the first upload.
     */
    private static int indexCapacity;
    private static int quadBuffer;
    /**
     * Vulkan full-screen quad positions in native memory, allocated once and kept for all later
     * passes.
     */
    private static ByteBuffer quadVertices;

    public WLPass(WLTexture target) {
        this.vulkan = VulkanBackend.active();

        // The Vulkan path saves no scissor box and sets no viewport; the framebuffer is bound
        // through method_1235 rather than a raw GL call.
        if (this.vulkan) {
            this.restoreScissor = false;
            class_276 framebuffer = target.target();

            if (framebuffer == null) {
                throw new IllegalStateException("walksylib render pass target has no framebuffer");
            }

            framebuffer.method_1235(true);

            GlStateManager._disableScissorTest();
            GlStateManager._disableDepthTest();
            GlStateManager._depthMask(false);
            GlStateManager._disableCull();
            GlStateManager._colorMask(true, true, true, true);
            return;
        }

        // The old scissor box must be read before the test is disabled below, so that close can
        // put it back exactly.
        this.restoreScissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);

        if (this.restoreScissor) {
            GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, this.savedScissor);
        }

        class_276 framebuffer = target.target();

        if (framebuffer == null) {
            throw new IllegalStateException("walksylib render pass target has no framebuffer");
        }

        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer.field_1476);
        // The viewport spans the whole target, with field_1482 as width and field_1481 as height.
        GlStateManager._viewport(0, 0, framebuffer.field_1482, framebuffer.field_1481);

        // Depth, culling and scissor are turned off so every fragment reaches the target; clipping
        // happens only through scissor.
        GlStateManager._disableScissorTest();
        GlStateManager._disableDepthTest();
        GlStateManager._depthMask(false);
        GlStateManager._disableCull();
        GlStateManager._colorMask(true, true, true, true);
    }

    /** Binds a pipeline: its program and fixed-function blend state. */
    public WLPass pipeline(WLPipeline pipeline) {
        this.pipeline = pipeline;

        // Vulkan has no GL program to bind. On GL, program() also links on first use, which fills
        // the sampler units that texture relies on.
        if (!this.vulkan) {
            GlStateManager._glUseProgram(pipeline.program());
        }

        // Blend state is set on both backends; any other blend mode leaves the current blend state
        // untouched.
        switch (pipeline.spec().blend()) {
            case OPAQUE -> GlStateManager._disableBlend();
            case TRANSLUCENT -> {
                GlStateManager._enableBlend();
                // Color is weighted by source alpha, while alpha adds the source to the
                // destination's remaining share: alpha 0.5 drawn over 0.5 gives 0.5 + 0.5 × 0.5 =
                // 0.75.
                GlStateManager._blendFuncSeparate(
                        GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA,
                        GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA
                );
            }
            case PREMULTIPLIED -> {
                GlStateManager._enableBlend();
                // For colors already multiplied by their alpha, so the source color is taken
                // unscaled.
                GlStateManager._blendFuncSeparate(
                        GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA,
                        GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA
                );
            }
            default -> {
            }
        }

        return this;
    }

    /** Binds a uniform block. Only the blocks the pipeline names are consumed. */
    public WLPass uniform(String name, WLUniformBuffer buffer) {
        // Nothing is bound yet: GL binds every stored block at draw time, and Vulkan hands the
        // whole map to the backend.
        this.blocks.put(name, buffer);
        return this;
    }

    /** Binds a {@link WLTransform}. */
    public WLPass transforms(WLTransform transform) {
        this.blocks.put("DynamicTransforms", transform.buffer());
        return this;
    }

    /** Binds the standard orthographic projection. */
    public WLPass defaultUniforms() {
        this.blocks.put("Projection", WLGpu.defaultProjection());
        return this;
    }

    /**
     * Binds a texture to a sampler unit, resolved from the pipeline.
     *
     * @param name the sampler name declared by the pipeline's shaders
     * @param filter overrides the texture's own filter for this call; whichever filter applies
     *               is set with clamped wrapping and the previous sampler state is restored on
     *               close. If neither is set the sampler is left as it is
     */
    public WLPass texture(String name, WLTexture texture, @Nullable WLFilter filter) {
        // With no pipeline, or a name the pipeline does not declare, the unit is -1 and the call
        // does nothing, so pipeline must come first.
        int unit = this.pipeline == null ? -1 : this.pipeline.samplerUnit(name);

        if (unit < 0) {
            return this;
        }

        // Vulkan only records the texture id; filter and wrapping are not applied on this path.
        if (this.vulkan) {
            if (unit < this.textures.length) {
                this.textures[unit] = texture.glId();
            }
            return this;
        }

        // Binding on the sampler's own unit makes the parameter reads and writes below act on this
        // texture.
        GlStateManager._activeTexture(GL13.GL_TEXTURE0 + unit);
        GlStateManager._bindTexture(texture.glId());

        WLFilter effective = filter != null ? filter : texture.filter();

        if (effective != null) {
            int id = texture.glId();
            // The current parameters are captured before they are overwritten, so close can put
            // them back.
            int minFilter = GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER);
            int magFilter = GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER);
            int wrapS = GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S);
            int wrapT = GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T);
            // Rebinds by id because close runs this with unit 0 active, after other textures may
            // have been bound.
            this.restores.add(() -> {
                GlStateManager._bindTexture(id);
                GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, minFilter);
                GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, magFilter);
                GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, wrapS);
                GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, wrapT);
            });
            // Any filter other than LINEAR falls back to nearest sampling.
            int sampler = effective == WLFilter.LINEAR ? GL11.GL_LINEAR : GL11.GL_NEAREST;
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, sampler);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, sampler);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        }

        // Unit 0 is left active, so later binds that do not choose a unit land there.
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        return this;
    }

    /** Clips drawing to the given screen-space rectangle. */
    public WLPass scissor(int x, int y, int width, int height) {
        if (this.vulkan) {
            // Recorded for the backend's draws; the GL scissor test is not touched on Vulkan.
            this.scissorBox = new int[] {x, y, width, height};
            return this;
        }

        // Coordinates go straight to the GL scissor box, which counts y from the bottom of the
        // target.
        GlStateManager._enableScissorTest();
        GlStateManager._scissorBox(x, y, width, height);
        return this;
    }

    /** Stops clipping. */
    public WLPass noScissor() {
        if (this.vulkan) {
            this.scissorBox = null;
            return this;
        }

        GlStateManager._disableScissorTest();
        return this;
    }

    /**
     * Issues the indexed draw for a region of vertices, four per quad.
     *
     * @param byteOffset where the region starts in the buffer
     * @param byteLength the region's size in bytes
     * @param vertexCount the number of vertices the region holds
     */
    public void drawQuads(WLVertexBuffer vertexBuffer, int byteOffset, int byteLength, int vertexCount) {
        // An empty region or a missing pipeline draws nothing; this check also keeps the stride
        // division below from dividing by zero.
        if (vertexCount <= 0 || this.pipeline == null) {
            return;
        }

        if (this.vulkan) {
            // A view over the staging memory starting at the region's offset, not a copy, so the
            // staging data must stay valid until the backend draw is issued.
            ByteBuffer region = MemoryUtil.memByteBuffer(
                    MemoryUtil.memAddress0(vertexBuffer.staging()) + byteOffset, byteLength
            );
            VulkanBackend.draw(this.pipeline.vulkan(), this.blocks, this.textures, region,
                    this.pipeline.spec().format(), vertexCount, this.pipeline.spec().blend(), this.scissorBox
            );
            return;
        }

        WLVertexFormat format = this.pipeline.spec().format();
        // Stride comes from the region: 96 bytes for 4 vertices gives 24, which is 12 position, 8
        // UV and 4 color bytes.
        int stride = byteLength / vertexCount;
        // Six indices per whole quad: 8 vertices give 12 indices, and 10 vertices also give 12,
        // leaving the 2 extra vertices undrawn.
        int indexCount = (vertexCount / 4) * 6;

        this.bindBlocks();

        // The shared vertex array holds the attribute pointers, so they are set again on every
        // draw for the current buffer and format.
        GlStateManager._glBindVertexArray(vertexArray());
        GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, vertexBuffer.glBuffer());
        attributes(format, stride, byteOffset);
        // Bound while the vertex array is bound, so the array records this index buffer.
        bindIndices(indexCount);
        GL11.glDrawElements(GL11.GL_TRIANGLES, indexCount, GL11.GL_UNSIGNED_INT, 0L);
    }

    /** Draws a full-screen quad as two triangles. */
    public void drawFullscreenQuad() {
        if (this.vulkan) {
            if (this.pipeline != null) {
                // Four position-only vertices; the backend gets a vertex count, not indices.
                VulkanBackend.draw(this.pipeline.vulkan(), this.blocks, this.textures, quadVertices(),
                        WLVertexFormat.POSITION, 4, this.pipeline.spec().blend(), this.scissorBox
                );
            }
            return;
        }

        this.bindBlocks();

        GlStateManager._glBindVertexArray(vertexArray());
        GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, quadBuffer());
        // Position-only format at offset 0, matching the twelve-byte vertices in quadBuffer.
        attributes(WLVertexFormat.POSITION, POSITION_STRIDE, 0L);
        // Six indices cover one quad: vertices 0, 1, 2 and 2, 3, 0.
        bindIndices(6);
        GL11.glDrawElements(GL11.GL_TRIANGLES, 6, GL11.GL_UNSIGNED_INT, 0L);
    }

    private void bindBlocks() {
        for (var entry : this.blocks.entrySet()) {
            WLUniformBlocks.bind(entry.getKey(), entry.getValue().glBuffer());
        }
    }

    /**
     * Locations 0, 1 and 2 match the Position, UV0 and Color bindings WLPipeline sets before
     * linking. Offsets advance by each attribute's size, so color starts at byte 20 with UV and at
     * byte 12 without it.
     */
    private static void attributes(WLVertexFormat format, int stride, long offset) {
        GL20.glEnableVertexAttribArray(0);
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, stride, offset);
        offset += POSITION_STRIDE;

        if (format.hasUv()) {
            GL20.glEnableVertexAttribArray(1);
            GL20.glVertexAttribPointer(1, 2, GL11.GL_FLOAT, false, stride, offset);
            offset += 8;
        } else {
            // Attributes the format lacks are disabled, so an array left enabled by an earlier
            // draw is not read.
            GL20.glDisableVertexAttribArray(1);
        }

        if (format.hasColor()) {
            GL20.glEnableVertexAttribArray(2);
            // Four unsigned bytes, normalized so 255 reads as 1.0 in the shader.
            GL20.glVertexAttribPointer(2, 4, GL11.GL_UNSIGNED_BYTE, true, stride, offset);
        } else {
            GL20.glDisableVertexAttribArray(2);
        }
    }

    private static int vertexArray() {
        if (vertexArray == 0) {
            vertexArray = GlStateManager._glGenVertexArrays();
        }
        return vertexArray;
    }

    /** Uploads a quad-index buffer covering at least {@code indexCount} indices, if needed. */
    private static void bindIndices(int indexCount) {
        // Created once. It is bound on every call, even when large enough, so each draw's vertex
        // array refers to it.
        if (indexBuffer == 0) {
            indexBuffer = GlStateManager._glGenBuffers();
        }

        GlStateManager._glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);

        if (indexCapacity >= indexCount) {
            return;
        }

        // Grows to at least double the old size, plus one quad. Needing 6 from empty gives 6 / 6 +
        // 1 = 2 quads (12 indices); then needing 18 gives max(18, 24) / 6 + 1 = 5 quads (30
        // indices).
        int quads = Math.max(indexCount, indexCapacity * 2) / 6 + 1;
        IntBuffer indices = MemoryUtil.memAllocInt(quads * 6);

        try {
            for (int quad = 0; quad < quads; quad++) {
                // Each quad's four vertices form triangles (0, 1, 2) and (2, 3, 0), shifted by
                // four per quad.
                int base = quad * 4;
                indices.put(base).put(base + 1).put(base + 2)
                        .put(base + 2).put(base + 3).put(base);
            }

            // Flip limits the buffer to what was written, so glBufferData uploads exactly quads ×
            // 6 ints.
            indices.flip();

            GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, indices, GL15.GL_STATIC_DRAW);
        } finally {
            // Freed on every path, since glBufferData copies the data into GL.
            MemoryUtil.memFree(indices);
        }

        indexCapacity = quads * 6;
    }

    private static ByteBuffer quadVertices() {
        if (quadVertices == null) {
            quadVertices = MemoryUtil.memAlloc(4 * POSITION_STRIDE);
            // Clip-space corners at depth 0, counter-clockwise from bottom-left; writing through a
            // float view leaves the byte buffer's position at 0.
            quadVertices.asFloatBuffer().put(new float[] {
                    -1F, -1F, 0F,
                     1F, -1F, 0F,
                     1F,  1F, 0F,
                    -1F,  1F, 0F
            });
        }

        return quadVertices;
    }

    /** The full-screen quad, uploaded once on first use. */
    private static int quadBuffer() {
        if (quadBuffer == 0) {
            ByteBuffer vertices = MemoryUtil.memAlloc(4 * POSITION_STRIDE);

            try {
                FloatBuffer floats = vertices.asFloatBuffer();
                floats.put(new float[] {
                        -1F, -1F, 0F,
                         1F, -1F, 0F,
                         1F,  1F, 0F,
                        -1F,  1F, 0F
                });
                vertices.rewind();

                // Generated only once the data is ready; if an exception occurs earlier,
                // quadBuffer stays 0 and the next call tries again.
                quadBuffer = GlStateManager._glGenBuffers();
                GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, quadBuffer);
                GlStateManager._glBufferData(GL15.GL_ARRAY_BUFFER, vertices, GL15.GL_STATIC_DRAW);
            } finally {
                MemoryUtil.memFree(vertices);
            }
        }

        return quadBuffer;
    }

    /** Detaches every bound resource, restores sampler state and the saved GL state. */
    @Override
    public void close() {
        // Resets the shared blend and depth-mask state, binds the framebuffer from method_1522 and
        // lets the backend restore its scissor; no sampler restores are queued on this path.
        if (this.vulkan) {
            GlStateManager._disableBlend();
            GlStateManager._blendFuncSeparate(770, 771, 1, 0);
            GlStateManager._depthMask(true);
            class_310.method_1551().method_1522().method_1235(true);
            VulkanBackend.restoreScissor();
            return;
        }

        GlStateManager._glBindVertexArray(0);
        class_286.method_43436();
        GlStateManager._glUseProgram(0);
        // Restores run with unit 0 active, so each one rebinds its texture there.
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);

        // Last-first, so if one texture was changed twice, the first capture, which holds the
        // original parameters, is applied last.
        for (int index = this.restores.size() - 1; index >= 0; index--) {
            this.restores.get(index).run();
        }

        // Cleared so that a second close does not replay them.
        this.restores.clear();

        GlStateManager._disableBlend();
        GlStateManager._blendFuncSeparate(770, 771, 1, 0);
        GlStateManager._depthMask(true);
        // The framebuffer from method_1522 is bound instead of whatever was bound before the pass.
        class_310.method_1551().method_1522().method_1235(true);

        // Restores the scissor test and box read at construction; otherwise the test is left off,
        // undoing any scissor set during the pass.
        if (this.restoreScissor) {
            GlStateManager._enableScissorTest();
            GlStateManager._scissorBox(this.savedScissor[0], this.savedScissor[1], this.savedScissor[2], this.savedScissor[3]);
        } else {
            GlStateManager._disableScissorTest();
        }
    }
}
