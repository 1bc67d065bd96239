package main.walksy.lib.core.render.gpu;

import java.util.List;

/**
 * Everything a {@link WLPipeline} is built from: shader names under {@code walksylib:shaders/},
 * vertex layout, blend, sampler names (list index = texture unit) and uniform block names.
 */
public record WLPipelineSpec(String name, String vertexShader, String fragmentShader, WLVertexFormat format,
                             WLBlend blend, List<String> samplers, List<String> uniforms) {
}
