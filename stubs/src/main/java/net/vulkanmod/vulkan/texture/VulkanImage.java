// Stand-in for VulkanMod's VulkanImage: only the members WalksyLib calls.
package net.vulkanmod.vulkan.texture;

public class VulkanImage {
    public final int width;
    public final int height;

    public VulkanImage(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void readOnlyLayout() {
    }
}
