// Stand-in for VulkanMod's AlignedStruct: lays uniform fields out with std140 alignment (in 4-byte words).
package net.vulkanmod.vulkan.shader.layout;

import java.util.ArrayList;
import java.util.List;

import net.vulkanmod.vulkan.shader.descriptor.UBO;

public abstract class AlignedStruct {
    // Stand-in for AlignedStruct.Builder.
    public static class Builder {
        private final List<Uniform> uniforms = new ArrayList<>();
        private int offset;

        public void addUniformInfo(String type, String name) {
            int size = switch (type) {
                case "vec2" -> 2;
                case "vec3" -> 3;
                case "vec4" -> 4;
                case "mat3" -> 12;
                case "mat4" -> 16;
                default -> 1;
            };
            int align = size == 1 ? 1 : size == 2 ? 2 : 4;
            offset = (offset + align - 1) / align * align;
            uniforms.add(new Uniform(name, offset, size));
            offset += size;
        }

        public UBO buildUBO(int binding, int stages) {
            // The stages argument is ignored here, while VulkanMod's builder passes it on to the
            // UBO as its shader stage flags.
            return new UBO(binding, (offset + 3) / 4 * 16, List.copyOf(uniforms));
        }
    }
}
