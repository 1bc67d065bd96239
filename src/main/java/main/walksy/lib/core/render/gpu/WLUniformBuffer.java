package main.walksy.lib.core.render.gpu;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL31;
import org.lwjgl.system.MemoryUtil;

/**
 * A CPU-backed uniform buffer.
 *
 * <p>Contents are staged in native memory and uploaded to a GL uniform buffer on commit or
 * on first use.
 */
public final class WLUniformBuffer implements AutoCloseable {

    private final ByteBuffer data;
    private int buffer;
    private boolean allocated;

    public WLUniformBuffer(String label, int size) {
        this.data = MemoryUtil.memCalloc(size);
    }

    /** A mapping over the staged bytes. Write the fields, then commit to upload them. */
    public WLMapping map() {
        return new WLMapping(this.data, this::upload);
    }

    ByteBuffer data() {
        return this.data;
    }

    /** The GL uniform-buffer object, creating and filling it on first use. */
    int glBuffer() {
        if (!this.allocated) {
            this.upload();
        }

        return this.buffer;
    }

    /**
     * Uploads the staged bytes to the GL buffer.
     *
     * <p>Vulkan reads the staged bytes directly, so this does nothing there.
     */
    private void upload() {
        if (VulkanBackend.active()) {
            return;
        }

        if (this.buffer == 0) {
            this.buffer = GL15.glGenBuffers();
        }

        this.data.clear();

        GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, this.buffer);

        if (this.allocated) {
            GL15.glBufferSubData(GL31.GL_UNIFORM_BUFFER, 0L, this.data);
        } else {
            GL15.glBufferData(GL31.GL_UNIFORM_BUFFER, this.data, GL15.GL_DYNAMIC_DRAW);
            this.allocated = true;
        }

        GL15.glBindBuffer(GL31.GL_UNIFORM_BUFFER, 0);
    }

    @Override
    public void close() {
        if (this.buffer != 0) {
            GL15.glDeleteBuffers(this.buffer);
            this.buffer = 0;
        }

        this.allocated = false;
        MemoryUtil.memFree(this.data);
    }
}
