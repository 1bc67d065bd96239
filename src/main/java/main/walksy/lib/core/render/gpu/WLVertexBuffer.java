package main.walksy.lib.core.render.gpu;

import com.mojang.blaze3d.platform.GlStateManager;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL15;
import org.lwjgl.system.MemoryUtil;

/**
 * A growable vertex buffer filled through a CPU staging buffer.
 *
 * <p>Geometry is written into the staging buffer, then uploaded to the GL buffer on commit.
 * The buffer is only ever replaced by a larger one.
 */
public final class WLVertexBuffer implements AutoCloseable {

    private static final int MIN_CAPACITY = 64 * 1024;

    private int buffer;
    private ByteBuffer staging;
    private int capacity;

    public WLVertexBuffer(String label) {
    }

    /**
     * Maps the buffer for a write of {@code bytesNeeded} bytes, growing it if necessary.
     * Committing uploads those bytes.
     */
    public WLMapping map(int bytesNeeded) {
        if (VulkanBackend.active()) {
            if (this.staging == null || this.capacity < bytesNeeded) {
                this.close();

                this.capacity = Math.max(bytesNeeded, MIN_CAPACITY);
                this.staging = MemoryUtil.memAlloc(this.capacity);
            }

            // The Vulkan draw reads this staging memory directly, so there is nothing to commit.
            return new WLMapping(this.staging, () -> { });
        }

        if (this.buffer == 0 || this.capacity < bytesNeeded) {
            this.close();

            this.capacity = Math.max(bytesNeeded, MIN_CAPACITY);
            this.buffer = GlStateManager._glGenBuffers();
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, this.buffer);
            GlStateManager._glBufferData(GL15.GL_ARRAY_BUFFER, this.capacity, GL15.GL_DYNAMIC_DRAW);
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);

            this.staging = MemoryUtil.memAlloc(this.capacity);
        }

        int target = this.buffer;
        ByteBuffer bytes = this.staging;

        return new WLMapping(bytes, () -> {
            bytes.position(0).limit(bytesNeeded);

            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, target);
            GL15.glBufferSubData(GL15.GL_ARRAY_BUFFER, 0L, bytes);
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        });
    }

    ByteBuffer staging() {
        return this.staging;
    }

    int glBuffer() {
        return this.buffer;
    }

    @Override
    public void close() {
        if (this.buffer != 0) {
            GlStateManager._glDeleteBuffers(this.buffer);
            this.buffer = 0;
        }

        if (this.staging != null) {
            MemoryUtil.memFree(this.staging);
            this.staging = null;
        }
    }
}
