// Stand-in for VulkanMod's Uniform: one field of a uniform block.
package net.vulkanmod.vulkan.shader.layout;

import java.util.function.Supplier;

import net.vulkanmod.vulkan.util.MappedBuffer;

public class Uniform {
    private final int offset;
    private final int size;

    public Uniform(String name, int offset, int size) {
        this.offset = offset;
        this.size = size;
    }

    public int getOffset() {
        return offset;
    }

    public int getSize() {
        return size;
    }

    public void setSupplier(Supplier<MappedBuffer> supplier) {
        // Nothing uploads uniform data without a Vulkan device.
    }
}
