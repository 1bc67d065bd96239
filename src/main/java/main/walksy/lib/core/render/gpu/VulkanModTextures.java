package main.walksy.lib.core.render.gpu;

import net.vulkanmod.gl.GlTexture;
import net.vulkanmod.vulkan.texture.VulkanImage;

import org.jetbrains.annotations.Nullable;

/** Reaches the VulkanImage behind a GL texture handle through VulkanMod's GL shim. */
final class VulkanModTextures {
    private VulkanModTextures() {}

    static @Nullable VulkanImage image(int id) {
        GlTexture texture = GlTexture.getTexture(id);
        return texture == null ? null : texture.getVulkanImage();
    }
}
