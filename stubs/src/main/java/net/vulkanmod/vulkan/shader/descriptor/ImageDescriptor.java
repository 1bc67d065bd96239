// Stand-in for VulkanMod's ImageDescriptor: a sampler binding.
package net.vulkanmod.vulkan.shader.descriptor;

public class ImageDescriptor {
    public ImageDescriptor(int binding, String qualifier, String name, int imageIdx) {
        // Nothing binds samplers without a Vulkan device.
    }
}
