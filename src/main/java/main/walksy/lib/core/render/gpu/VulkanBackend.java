/*
 * Sends GPU work to VulkanMod through a thin static facade. `compile` wraps VulkanModRenderer's
 * compiled pipeline in an opaque Program, and `draw` unwraps it again. Scissor restore and texture
 * size queries pass straight through. `clear` works directly on the render target object instead.
 */
package main.walksy.lib.core.render.gpu;

import java.nio.ByteBuffer;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_276;

/**
 * Drives the VulkanMod backend. {@link #active()} is latched once at class load from whether
 * VulkanMod is loaded.
 */
final class VulkanBackend {
    private static final boolean ACTIVE = FabricLoader.getInstance().isModLoaded("vulkanmod");

    private VulkanBackend() {}

    static boolean active() {
        return ACTIVE;
    }

    /** Program handle, held opaquely so callers never reference a VulkanMod type. */
    static final class Program {
        /**
         * Always holds a VulkanModRenderer.Compiled, because `compile` is the only code that
         * builds a Program. That is what lets `draw` cast it.
         */
        private final Object compiled;

        private Program(Object compiled) {
            this.compiled = compiled;
        }
    }

    static Program compile(WLPipelineSpec spec) {
        return new Program(VulkanModRenderer.compile(spec));
    }

    static void draw(Program program, Map<String, WLUniformBuffer> blocks, int[] textures, ByteBuffer vertices,
                     WLVertexFormat format, int vertexCount, WLBlend blend, int[] scissor) {
        VulkanModRenderer.draw((VulkanModRenderer.Compiled) program.compiled, blocks, textures, vertices, format, vertexCount, blend, scissor);
    }

    /**
     * Passes four zero floats to the target, then clears it.
     */
    static void clear(class_276 target) {
        target.method_1236(0f, 0f, 0f, 0f);
        target.method_1230();
    }

    static void restoreScissor() {
        VulkanModRenderer.restoreScissor();
    }

    /**
     * The size queries return 0 when VulkanMod has no image for the id.
     */
    static int textureWidth(int id) {
        return VulkanModRenderer.textureWidth(id);
    }

    static int textureHeight(int id) {
        return VulkanModRenderer.textureHeight(id);
    }
}
