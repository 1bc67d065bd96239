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

    // Stand-in for Pipeline.Builder: collects what a pipeline is made of.
    public static class Builder {
        private final class_293 vertexFormat;
        private final String path;
        private List<UBO> ubos = List.of();
        private List<ImageDescriptor> images = List.of();

        public Builder(class_293 vertexFormat, String path) {
            this.vertexFormat = vertexFormat;
            this.path = path;
        }

        public void setUniforms(List<UBO> ubos, List<ImageDescriptor> images) {
            this.ubos = ubos;
            this.images = images;
        }

        public void compileShaders(String name, String vertexShader, String fragmentShader) {
            // No Vulkan device here to compile for.
        }

        public GraphicsPipeline createGraphicsPipeline() {
            return new GraphicsPipeline(path);
        }
    }
}
