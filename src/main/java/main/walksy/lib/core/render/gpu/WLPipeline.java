/*
 * Pairs a WLPipelineSpec with a GL program or a Vulkan program, each built on first request. On
 * GL, program() loads the two shader sources, links them with fixed attribute locations and gives
 * each sampler in the spec a unit in list order, recording the units for samplerUnit. Until
 * program() has linked, samplerUnit on GL returns -1 for every name. On Vulkan it reads the unit
 * straight from the spec.
 */
package main.walksy.lib.core.render.gpu;

import com.mojang.blaze3d.platform.GlStateManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

/**
 * A shader program plus the spec it is drawn with, built lazily for the active backend.
 */
public final class WLPipeline {

    private final WLPipelineSpec spec;
    private final Map<String, Integer> samplerUnits = new HashMap<>();
    /**
     * 0 until linked; a failed link throws and leaves it 0, so the next call tries again.
     */
    private int program;
    private VulkanBackend.Program vulkan;

    public WLPipeline(WLPipelineSpec spec) {
        this.spec = spec;
    }

    WLPipelineSpec spec() {
        return this.spec;
    }

    /** Links the GL program on first use. */
    int program() {
        if (this.program == 0) {
            this.program = link();
        }

        return this.program;
    }

    /** Compiles the Vulkan program on first use. */
    VulkanBackend.Program vulkan() {
        if (this.vulkan == null) {
            this.vulkan = VulkanBackend.compile(this.spec);
        }

        return this.vulkan;
    }

    /** The unit a named sampler is drawn from, or -1 if the pipeline does not name it. */
    int samplerUnit(String name) {
        if (VulkanBackend.active()) {
            // The name's position in the spec's sampler list, or -1 if it is absent.
            return this.spec.samplers().indexOf(name);
        }

        return this.samplerUnits.getOrDefault(name, -1);
    }

    private int link() {
        int vertex = compile(GL20.GL_VERTEX_SHADER, "shaders/" + this.spec.vertexShader() + ".vsh");
        int fragment = compile(GL20.GL_FRAGMENT_SHADER, "shaders/" + this.spec.fragmentShader() + ".fsh");

        int linked = GL20.glCreateProgram();
        GL20.glAttachShader(linked, vertex);
        GL20.glAttachShader(linked, fragment);

        // Locations must be bound before linking to take effect; they match the attribute indices
        // WLPass enables.
        GL20.glBindAttribLocation(linked, 0, "Position");
        GL20.glBindAttribLocation(linked, 1, "UV0");
        GL20.glBindAttribLocation(linked, 2, "Color");

        GL20.glLinkProgram(linked);
        // The linked program keeps its compiled code, so the shader objects can be detached and
        // deleted.
        GL20.glDetachShader(linked, vertex);
        GL20.glDetachShader(linked, fragment);
        GL20.glDeleteShader(vertex);
        GL20.glDeleteShader(fragment);

        if (GL20.glGetProgrami(linked, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            String log = GL20.glGetProgramInfoLog(linked);
            GL20.glDeleteProgram(linked);
            throw new IllegalStateException("walksylib pipeline " + this.spec.name() + " failed to link: " + log);
        }

        // glUniform1i writes to the program in use, so the new program is bound while the units
        // are set.
        GlStateManager._glUseProgram(linked);

        List<String> samplers = this.spec.samplers();
        for (int unit = 0; unit < samplers.size(); unit++) {
            int location = GL20.glGetUniformLocation(linked, samplers.get(unit));

            // A sampler the compiler dropped has location -1 and gets no uniform write, but its
            // unit is still recorded.
            if (location >= 0) {
                GL20.glUniform1i(location, unit);
            }

            this.samplerUnits.put(samplers.get(unit), unit);
        }

        GlStateManager._glUseProgram(0);

        WLUniformBlocks.configure(linked, this.spec.uniforms());
        return linked;
    }

    private static int compile(int type, String resource) {
        class_2960 id = class_2960.method_60655("walksylib", resource);

        String source;

        // Resolves walksylib:shaders/<name>.vsh or .fsh through the client's resource manager; a
        // missing resource throws here.
        try (BufferedReader reader = class_310.method_1551().method_1478().getResourceOrThrow(id).method_43039()) {
            // Lines are joined with newlines and end with a trailing newline.
            source = reader.lines().collect(Collectors.joining("\n", "", "\n"));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }

        int shader = GL20.glCreateShader(type);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);

        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            String log = GL20.glGetShaderInfoLog(shader);
            GL20.glDeleteShader(shader);
            throw new IllegalStateException("walksylib shader " + resource + " failed to compile: " + log);
        }

        return shader;
    }
}
