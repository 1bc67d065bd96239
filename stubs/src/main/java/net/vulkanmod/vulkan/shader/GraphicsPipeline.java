// Stand-in for VulkanMod's GraphicsPipeline: only the type.
package net.vulkanmod.vulkan.shader;

public class GraphicsPipeline extends Pipeline {
    GraphicsPipeline(String name) {
        super(name);
    }
}
