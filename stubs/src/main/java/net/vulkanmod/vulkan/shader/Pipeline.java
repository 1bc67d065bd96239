// Stand-in for VulkanMod's Pipeline: only the members WalksyLib calls.
package net.vulkanmod.vulkan.shader;

import java.util.List;

import net.minecraft.class_293;
import net.vulkanmod.vulkan.shader.descriptor.ImageDescriptor;
import net.vulkanmod.vulkan.shader.descriptor.UBO;

public abstract class Pipeline {
    protected final String name;

    protected Pipeline(String name) {
        this.name = name;
    }

    // Stand-in for Pipeline.Builder.
    public static class Builder {
        private final String path;

        /**
         * The vertex format is ignored in this stub; VulkanMod's builder keeps it for the
         * pipeline's vertex input.
         */
        public Builder(class_293 vertexFormat, String path) {
            this.path = path;
        }

        public void setUniforms(List<UBO> ubos, List<ImageDescriptor> images) {
            // Nothing to bind without a Vulkan device.
        }

        public void compileShaders(String name, String vertexShader, String fragmentShader) {
            // No Vulkan device here to compile for.
        }

        public GraphicsPipeline createGraphicsPipeline() {
            return new GraphicsPipeline(path);
        }
    }
}
