/*
 * Compiles and links shader programs through WLPipeline, which needs the GL window opened before
 * any test runs. A fragment shader that fails must raise IllegalStateException naming its file.
 * Each listed shipped shader pair must yield a nonzero program id.
 */
package main.walksy.lib.core.render.gpu;

import java.util.List;

import main.walksy.lib.StandInClient;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Needs a display: run under xvfb-run. The stand-in client opens the hidden OpenGL 3.3 core window. */
class WLPipelineTest {

    @BeforeAll
    static void openWindow() throws Exception {
        StandInClient.get();
    }

    /**
     * Every pipeline shares translucent blending, the Sampler0 sampler and the DynamicTransforms
     * block; only the shader names and the vertex format vary, and the pipeline name joins both
     * shader names.
     */
    private static WLPipeline pipeline(String vertex, String fragment, WLVertexFormat format) {
        return new WLPipeline(new WLPipelineSpec("test " + vertex + "+" + fragment, vertex, fragment, format,
                WLBlend.TRANSLUCENT, List.of("Sampler0"), List.of("DynamicTransforms")));
    }

    @Test
    void shaderThatFailsToCompileIsReportedWithItsName() {
        IllegalStateException failure = assertThrows(IllegalStateException.class,
                () -> pipeline("fullscreen", "broken_test", WLVertexFormat.POSITION).program());
        // The message must contain the path shaders/broken_test.fsh, so the failing fragment file
        // is reported by name.
        assertTrue(failure.getMessage().contains("shaders/broken_test.fsh"), failure.getMessage());
    }

    @Test
    void shippedShadersCompileAndLink() {
        for (String fragment : List.of("gui_tex", "gui_rounded_tex", "gui_corner", "gui_grayscale", "msdf_text")) {
            // Zero is never a valid GL program name, so a nonzero id shows a program was created.
            assertTrue(pipeline("gui_tex", fragment, WLVertexFormat.POSITION_TEX_COLOR).program() != 0, fragment);
        }
        assertTrue(pipeline("gui_color", "gui_color", WLVertexFormat.POSITION_COLOR).program() != 0);
        for (String fragment : List.of("liquid_glass_gui", "liquid_glass_blur", "liquid_glass_composite")) {
            assertTrue(pipeline("fullscreen", fragment, WLVertexFormat.POSITION).program() != 0, fragment);
        }
    }
}
