// Stand-in for Minecraft's class_276 (Framebuffer): a real GL framebuffer with a color texture and, if asked, a
// depth texture.
package net.minecraft;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public abstract class class_276 {
    public int field_1482;
    public int field_1481;
    public int field_1476 = -1;
    protected int field_1475 = -1;
    protected int field_1474 = -1;
    public final boolean field_1478;
    private final float[] clearColor = {1.0F, 1.0F, 1.0F, 0.0F};

    protected class_276(boolean useDepth) {
        this.field_1478 = useDepth;
    }

    // resize: recreates the attachments at the new size.
    public void method_1234(int width, int height) {
        // No size check: vanilla throws IllegalArgumentException when a dimension is zero,
        // negative or above the maximum texture size, while here the sizes go straight to GL.
        method_1238();
        this.field_1482 = width;
        this.field_1481 = height;
        this.field_1476 = GL30.glGenFramebuffers();
        this.field_1475 = texture(GL11.GL_RGBA8, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, this.field_1476);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, this.field_1475, 0);
        if (this.field_1478) {
            this.field_1474 = texture(GL30.GL_DEPTH_COMPONENT32F, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT);
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, this.field_1474, 0);
        }
        int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
        // Vanilla also throws a RuntimeException here, but names the status (such as
        // GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT) instead of giving it in hex.
        if (status != GL30.GL_FRAMEBUFFER_COMPLETE) throw new IllegalStateException("Framebuffer is incomplete: 0x" + Integer.toHexString(status));
        method_1230();
    }

    // delete
    public void method_1238() {
        if (this.field_1474 > -1) GL11.glDeleteTextures(this.field_1474);
        if (this.field_1475 > -1) GL11.glDeleteTextures(this.field_1475);
        if (this.field_1476 > -1) {
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
            GL30.glDeleteFramebuffers(this.field_1476);
        }
        this.field_1474 = this.field_1475 = this.field_1476 = -1;
    }

    // setTexFilter
    public void method_58226(int filter) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, this.field_1475);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, filter);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, filter);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
    }

    // beginWrite
    public void method_1235(boolean setViewport) {
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, this.field_1476);
        if (setViewport) GL11.glViewport(0, 0, this.field_1482, this.field_1481);
    }

    // endWrite
    public void method_1240() {
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    // setClearColor
    public void method_1236(float red, float green, float blue, float alpha) {
        this.clearColor[0] = red;
        this.clearColor[1] = green;
        this.clearColor[2] = blue;
        this.clearColor[3] = alpha;
    }

    // clear: color, and depth when there is a depth attachment.
    public void method_1230() {
        method_1235(true);
        GL11.glClearColor(this.clearColor[0], this.clearColor[1], this.clearColor[2], this.clearColor[3]);
        GL11.glClearDepth(1.0);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | (this.field_1478 ? GL11.GL_DEPTH_BUFFER_BIT : 0));
        method_1240();
    }

    // getColorAttachment
    public int method_30277() {
        return this.field_1475;
    }

    private int texture(int internalFormat, int format, int type) {
        int id = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL30.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL30.GL_CLAMP_TO_EDGE);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internalFormat, this.field_1482, this.field_1481, 0, format, type, 0L);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
        return id;
    }
}
