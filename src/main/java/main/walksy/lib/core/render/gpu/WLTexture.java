package main.walksy.lib.core.render.gpu;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_276;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL11;

/**
 * A texture handle with its optional backing framebuffer and sampler filter.
 */
public final class WLTexture implements AutoCloseable {

    private final int id;
    private final @Nullable class_276 target;
    private final @Nullable WLFilter filter;
    private final boolean owned;

    /** Queried lazily on first use; -1 until then. */
    private int width = -1;
    private int height = -1;

    public WLTexture(int id, @Nullable class_276 target, @Nullable WLFilter filter, boolean owned) {
        this.id = id;
        this.target = target;
        this.filter = filter;
        this.owned = owned;
    }

    /** Wraps a raw GL texture. walksylib does not manage its lifecycle. */
    public static WLTexture wrap(int id) {
        return new WLTexture(id, null, null, false);
    }

    public int width() {
        if (this.target != null) {
            return this.target.field_1482;
        }

        this.querySize();
        return this.width;
    }

    public int height() {
        if (this.target != null) {
            return this.target.field_1481;
        }

        this.querySize();
        return this.height;
    }

    public int glId() {
        return this.id;
    }

    /** The backing framebuffer, or {@code null} for a wrapped raw texture. */
    @Nullable
    class_276 target() {
        return this.target;
    }

    /** The sampler filter passes set before drawing, or {@code null} to leave it alone. */
    public @Nullable WLFilter filter() {
        return this.filter;
    }

    private void querySize() {
        if (this.width >= 0) {
            return;
        }

        // Under Vulkan the size comes from the backend's texture table.
        if (VulkanBackend.active()) {
            this.width = VulkanBackend.textureWidth(this.id);
            this.height = VulkanBackend.textureHeight(this.id);
            return;
        }

        RenderSystem.bindTexture(this.id);
        this.width = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
        this.height = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
    }

    /** Frees a framebuffer that walksylib created. Wrapped textures are left to their owner. */
    @Override
    public void close() {
        if (this.owned && this.target != null) {
            this.target.method_1238();
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof WLTexture texture
                && this.id == texture.id
                && this.filter == texture.filter;
    }

    @Override
    public int hashCode() {
        return 31 * this.id + (this.filter == null ? 0 : this.filter.ordinal() + 1);
    }
}
