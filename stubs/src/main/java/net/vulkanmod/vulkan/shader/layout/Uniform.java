// Stand-in for VulkanMod's Uniform: one field of a uniform block and where its data comes from.
package net.vulkanmod.vulkan.shader.layout;

import java.util.function.Supplier;

import net.vulkanmod.vulkan.util.MappedBuffer;

public class Uniform {
    private final String name;
    private final int offset;
    private final int size;
    private Supplier<MappedBuffer> supplier;

    public Uniform(String name, int offset, int size) {
        this.name = name;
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
        this.supplier = supplier;
    }
}
