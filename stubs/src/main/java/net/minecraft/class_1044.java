// Stand-in for Minecraft's class_1044 (AbstractTexture): owns a GL texture id, created on first use.
package net.minecraft;

import org.lwjgl.opengl.GL11;

public abstract class class_1044 implements AutoCloseable {
    protected int field_5204 = -1;

    public int method_4624() {
        if (this.field_5204 == -1) this.field_5204 = GL11.glGenTextures();
        return this.field_5204;
    }

    @Override
    public void close() {
        if (this.field_5204 == -1) return;
        GL11.glDeleteTextures(this.field_5204);
        this.field_5204 = -1;
    }
}
