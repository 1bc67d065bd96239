// Stand-in for VulkanMod's ImageDescriptor: a sampler binding.
package net.vulkanmod.vulkan.shader.descriptor;

public class ImageDescriptor {
    public final int binding;
    public final String qualifier;
    public final String name;
    public final int imageIdx;

    public ImageDescriptor(int binding, String qualifier, String name, int imageIdx) {
        this.binding = binding;
        this.qualifier = qualifier;
        this.name = name;
        this.imageIdx = imageIdx;
    }
}
