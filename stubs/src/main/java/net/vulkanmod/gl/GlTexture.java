// Stand-in for VulkanMod's GlTexture: its GL-id-to-image map, empty since VulkanMod is not loaded here.
package net.vulkanmod.gl;

import net.vulkanmod.vulkan.texture.VulkanImage;

import org.jetbrains.annotations.Nullable;

public class GlTexture {
    private final VulkanImage vulkanImage;

    private GlTexture(VulkanImage vulkanImage) {
        this.vulkanImage = vulkanImage;
    }

    @Nullable
    public static GlTexture getTexture(int id) {
        // Any id gives null in this stub; VulkanMod returns the texture registered under that id.
        return null;
    }

    public VulkanImage getVulkanImage() {
        return vulkanImage;
    }
}
