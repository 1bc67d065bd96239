/*
 * Parses both GLSL stages with line-anchored regexes and assigns binding and location numbers.
 * Uniform blocks take bindings in first-appearance order across both stages, and sampler2D
 * uniforms take the numbers that follow. Vertex inputs are located by their position in the vertex
 * format's element names. Varyings are located by their order among the vertex stage's outputs,
 * and fragment outputs are numbered from 0. `common` rewrites the version line, blocks and
 * samplers, and `rewriteInOut` then adds the location layouts.
 */
package main.walksy.lib.core.render.gpu;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts the pipelines' GLSL sources into GLSL 450 for VulkanMod: std140 uniform blocks and
 * {@code uniform sampler2D} declarations get explicit bindings, and stage inputs and outputs get
 * explicit locations.
 */
final class VulkanShaderSource {
    private static final Pattern VERSION = Pattern.compile("^#version[^\\n]*\\n", Pattern.MULTILINE);
    /**
     * This only matches a line that begins with `in` or `out` followed by a type and a name.
     * Declarations that already carry a layout or other qualifiers, or that declare arrays, are
     * left alone.
     */
    private static final Pattern IN_OUT = Pattern.compile("^(in|out)\\s+(\\w+)\\s+(\\w+)\\s*;", Pattern.MULTILINE);
    private static final Pattern SAMPLER = Pattern.compile("^uniform\\s+sampler2D\\s+(\\w+)\\s*;", Pattern.MULTILINE);
    /**
     * A block body ends at its first '}', so a block with nested braces would be cut short.
     */
    private static final Pattern BLOCK = Pattern.compile("layout\\(std140\\)\\s+uniform\\s+(\\w+)\\s*\\{([^}]*)\\}");
    private static final Pattern FIELD = Pattern.compile("(\\w+)\\s+(\\w+)\\s*;");

    /**
     * Each field is a {type, name} pair, in declaration order.
     */
    record Block(int binding, List<String[]> fields) {}

    private final String vertex;
    private final String fragment;
    private final Map<String, Block> blocks;
    private final Map<String, Integer> samplers;

    private VulkanShaderSource(String vertex, String fragment, Map<String, Block> blocks, Map<String, Integer> samplers) {
        this.vertex = vertex;
        this.fragment = fragment;
        this.blocks = blocks;
        this.samplers = samplers;
    }

    static VulkanShaderSource convert(String vertex, String fragment, List<String> semantics, String define) {
        // std140 blocks are shared by name across both stages; bindings follow first appearance.
        Map<String, Block> blocks = new LinkedHashMap<>();
        for (String source : List.of(vertex, fragment)) {
            Matcher block = BLOCK.matcher(source);
            while (block.find()) {
                if (blocks.containsKey(block.group(1))) {
                    continue;
                }
                List<String[]> fields = new ArrayList<>();
                Matcher field = FIELD.matcher(block.group(2));
                while (field.find()) {
                    fields.add(new String[]{field.group(1), field.group(2)});
                }
                // The binding is the map size before insertion, so blocks get 0, 1, 2 and so on. A
                // block declared again in the fragment stage keeps its vertex binding.
                blocks.put(block.group(1), new Block(blocks.size(), fields));
            }
        }
        // Samplers take the bindings after the blocks, in first-use order.
        Map<String, Integer> samplers = new LinkedHashMap<>();
        for (String source : List.of(vertex, fragment)) {
            Matcher sampler = SAMPLER.matcher(source);
            while (sampler.find()) {
                // Example: with two blocks, samplers A then B get 2 and 3. A sampler declared in
                // both stages keeps the binding from its first appearance.
                samplers.putIfAbsent(sampler.group(1), blocks.size() + samplers.size());
            }
        }

        // Varying locations are shared between stages by name; attribute locations follow the
        // vertex format's element order.
        List<String> varyings = new ArrayList<>();
        // Only the vertex stage's `out` names make up this list. Their indices become the
        // locations of those outputs and of the matching fragment inputs.
        Matcher out = IN_OUT.matcher(vertex);
        while (out.find()) {
            if (out.group(1).equals("out")) {
                varyings.add(out.group(3));
            }
        }

        // `common` must run first, because `rewriteInOut` works on the source after the version
        // line has been rewritten.
        String vsh = rewriteInOut(common(vertex, blocks, samplers, define), true, semantics, varyings);
        String fsh = rewriteInOut(common(fragment, blocks, samplers, define), false, semantics, varyings);
        return new VulkanShaderSource(vsh, fsh, blocks, samplers);
    }

    String vertex() {
        return this.vertex;
    }

    String fragment() {
        return this.fragment;
    }

    Map<String, Block> blocks() {
        return this.blocks;
    }

    Map<String, Integer> samplers() {
        return this.samplers;
    }

    private static String common(String source, Map<String, Block> blocks, Map<String, Integer> samplers, String define) {
        // Only the first #version line is replaced. A source without one gets neither version 450
        // nor the define.
        String result = VERSION.matcher(source).replaceFirst(Matcher.quoteReplacement("#version 450\n" + define + "\n"));
        Matcher block = BLOCK.matcher(result);
        StringBuilder blockOut = new StringBuilder();
        while (block.find()) {
            // The lookup always finds a block, because `convert` ran the same pattern over the
            // same stages to collect every name.
            String header = "layout(std140, binding = " + blocks.get(block.group(1)).binding() + ") uniform "
                    + block.group(1) + " {" + block.group(2) + "}";
            block.appendReplacement(blockOut, Matcher.quoteReplacement(header));
        }
        block.appendTail(blockOut);
        result = blockOut.toString();

        Matcher sampler = SAMPLER.matcher(result);
        StringBuilder samplerOut = new StringBuilder();
        while (sampler.find()) {
            sampler.appendReplacement(samplerOut, Matcher.quoteReplacement(
                    "layout(binding = " + samplers.get(sampler.group(1)) + ") uniform sampler2D " + sampler.group(1) + ";"));
        }
        sampler.appendTail(samplerOut);
        return samplerOut.toString();
    }

    private static String rewriteInOut(String source, boolean vertexStage, List<String> semantics, List<String> varyings) {
        Matcher matcher = IN_OUT.matcher(source);
        StringBuilder out = new StringBuilder();
        int nextTarget = 0;
        while (matcher.find()) {
            boolean input = matcher.group(1).equals("in");
            String name = matcher.group(3);
            // Example: with semantics [Position, Color], "in vec4 Color;" in the vertex stage
            // becomes location 1. Fragment outputs simply count up from 0.
            int location = vertexStage
                    ? (input ? semantics.indexOf(name) : varyings.indexOf(name))
                    : (input ? varyings.indexOf(name) : nextTarget++);
            // A name that is not in the vertex format, or a fragment input the vertex stage never
            // outputs, gets -1 and makes conversion fail.
            if (location < 0) {
                throw new IllegalStateException("walksylib shader " + (input ? "input " : "output ") + name + " has no Vulkan location");
            }
            matcher.appendReplacement(out, Matcher.quoteReplacement("layout(location = " + location + ") " + matcher.group(1) + " " + matcher.group(2) + " " + name + ";"));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
