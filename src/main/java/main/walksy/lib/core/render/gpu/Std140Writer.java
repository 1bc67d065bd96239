package main.walksy.lib.core.render.gpu;

import java.nio.ByteBuffer;

import org.joml.Matrix4f;

/**
 * Writes std140 values at the buffer's own position, aligned relative to where the writer started,
 * so callers may move the position themselves between writes.
 */
public final class Std140Writer {
    private final ByteBuffer buffer;
    private final int base;

    private Std140Writer(ByteBuffer buffer) {
        this.buffer = buffer;
        this.base = buffer.position();
    }

    public static Std140Writer into(ByteBuffer buffer) {
        return new Std140Writer(buffer);
    }

    public Std140Writer putFloat(float value) {
        align(4);
        this.buffer.putFloat(value);
        return this;
    }

    public Std140Writer putVec2(float x, float y) {
        align(8);
        this.buffer.putFloat(x).putFloat(y);
        return this;
    }

    public Std140Writer putVec3(float x, float y, float z) {
        align(16);
        this.buffer.putFloat(x).putFloat(y).putFloat(z);
        return this;
    }

    public Std140Writer putVec4(float x, float y, float z, float w) {
        align(16);
        this.buffer.putFloat(x).putFloat(y).putFloat(z).putFloat(w);
        return this;
    }

    /** Four column vec4s, column-major as GLSL reads a mat4. */
    public Std140Writer putMat4f(Matrix4f matrix) {
        align(16);
        for (float value : matrix.get(new float[16])) {
            this.buffer.putFloat(value);
        }
        return this;
    }

    public Std140Writer align(int alignment) {
        int offset = this.buffer.position() - this.base;
        this.buffer.position(this.base + alignUp(offset, alignment));
        return this;
    }

    static int alignUp(int offset, int alignment) {
        return (offset + alignment - 1) / alignment * alignment;
    }
}
