// Stand-in for VulkanMod's Drawer: only the members WalksyLib calls (draws nothing).
package net.vulkanmod.vulkan;

import java.nio.ByteBuffer;

import net.minecraft.class_293;

public class Drawer {
    public void draw(ByteBuffer vertices, class_293.class_5596 mode, class_293 format, int vertexCount) {
    }
}
