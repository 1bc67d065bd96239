package main.walksy.lib.core.render.gpu;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;

/**
 * GL uniform-buffer bookkeeping for the raw-GL backend.
 *
 * <p>Each uniform block name gets one process-wide binding point, shared by every program
 * that declares a block of that name.
 */
final class WLUniformBlocks {

    private static final Map<String, Integer> BINDINGS = new HashMap<>();

    private WLUniformBlocks() { }

    /** The binding point a uniform block is read from, assigning one on first sight. */
    static int binding(String name) {
        Integer existing = BINDINGS.get(name);

        if (existing != null) {
            return existing;
        }

        // Start above zero so an unbound block cannot silently alias a real one.
        int assigned = BINDINGS.size() + 1;
        BINDINGS.put(name, assigned);
        return assigned;
    }

    /** Connects every named block the program declares to its shared binding point. */
    static void configure(int program, List<String> blocks) {
        for (String name : blocks) {
            int index = GL31.glGetUniformBlockIndex(program, name);

            // Not every program binds every block; an unknown one is not an error.
            if (index != GL31.GL_INVALID_INDEX) {
                GL31.glUniformBlockBinding(program, index, binding(name));
            }
        }
    }

    /** Points a binding point at a uniform buffer. */
    static void bind(String name, int buffer) {
        GL30.glBindBufferBase(GL31.GL_UNIFORM_BUFFER, binding(name), buffer);
    }
}
