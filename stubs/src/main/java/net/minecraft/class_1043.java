// Stand-in for Minecraft's class_1043 (NativeImageBackedTexture): a GL texture uploaded from a NativeImage.
package net.minecraft;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

public class class_1043 extends class_1044 {
    @Nullable
    private class_1011 image;

    public class_1043(class_1011 image) {
        this.image = image;
        // Minecraft binds and uploads through GlStateManager and TextureUtil; this stub calls GL11
        // directly, so GlStateManager never sees this bind.
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, method_4624());
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, image.method_4307(), image.method_4323(), 0,
                GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, image.pointer);
    }

    @Nullable
    public class_1011 method_4525() {
        return this.image;
    }

    @Override
    public void close() {
        if (this.image != null) this.image.close();
        this.image = null;
        super.close();
    }
}
