// Stand-in for VulkanMod's UBO: a uniform block, its size and fields (sizes and offsets in 4-byte words).
package net.vulkanmod.vulkan.shader.descriptor;

import java.util.List;

import net.vulkanmod.vulkan.shader.layout.Uniform;

public class UBO {
    private final int size;
    private final List<Uniform> uniforms;

    public UBO(int binding, int size, List<Uniform> uniforms) {
        this.size = size;
        this.uniforms = uniforms;
    }

    public int getSize() {
        return size;
    }

    public List<Uniform> getUniforms() {
        return uniforms;
    }
}
