// Stand-in for VulkanMod's VRenderSystem: only the members WalksyLib calls (pipeline state, no effect here).
package net.vulkanmod.vulkan;

public final class VRenderSystem {
    private VRenderSystem() {
    }

    public static void setPrimitiveTopologyGL(int mode) {
    }

    public static void disableDepthTest() {
    }

    public static void depthMask(boolean write) {
    }

    public static void disableCull() {
    }

    public static void colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
    }

    public static void disableBlend() {
    }

    public static void enableBlend() {
    }

    public static void blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
    }
}
