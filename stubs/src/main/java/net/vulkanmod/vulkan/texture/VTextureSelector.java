// Stand-in for VulkanMod's VTextureSelector: only the members WalksyLib calls (no effect here).
package net.vulkanmod.vulkan.texture;

public final class VTextureSelector {
    private VTextureSelector() {
    }

    public static void bindTexture(int unit, VulkanImage image) {
    }
}
