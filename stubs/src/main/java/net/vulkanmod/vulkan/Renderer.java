// Stand-in for VulkanMod's Renderer: only the members WalksyLib calls. VulkanMod is not loaded in the stand-in
// game, so nothing here draws.
package net.vulkanmod.vulkan;

import net.vulkanmod.vulkan.shader.GraphicsPipeline;
import net.vulkanmod.vulkan.shader.Pipeline;

public class Renderer {
    private static final Renderer INSTANCE = new Renderer();
    private static final Drawer DRAWER = new Drawer();

    public static Renderer getInstance() {
        return INSTANCE;
    }

    public static Drawer getDrawer() {
        return DRAWER;
    }

    public static void resetScissor() {
    }

    public static void setScissor(int x, int y, int width, int height) {
    }

    public void bindGraphicsPipeline(GraphicsPipeline pipeline) {
    }

    public void uploadAndBindUBOs(Pipeline pipeline) {
    }

    public void endRenderPass() {
    }
}
