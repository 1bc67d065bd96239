// Stand-in for Blaze3D's RenderSystem: the GL calls it names, and the GUI projection of the window's scaled size.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;

import net.minecraft.class_1041;
import net.minecraft.class_310;
import net.minecraft.client.main.Mixins;

import org.joml.Matrix4f;

public final class RenderSystem {
    private RenderSystem() {
    }

    public static void bindTexture(int texture) {
        GlStateManager._bindTexture(texture);
    }

    // The GUI's orthographic projection; its depth range holds z = 0, where GUI poses draw.
    public static Matrix4f getProjectionMatrix() {
        class_1041 window = class_310.method_1551().method_22683();
        return new Matrix4f().setOrtho(0.0F, (float) (window.method_4489() / window.method_4495()),
                (float) (window.method_4506() / window.method_4495()), 0.0F, -1000.0F, 1000.0F);
    }

    public static void enableScissor(int x, int y, int width, int height) {
        Mixins.enableScissor(x, y, width, height);
        GlStateManager._enableScissorTest();
        GlStateManager._scissorBox(x, y, width, height);
    }

    public static void disableScissor() {
        Mixins.disableScissor();
        GlStateManager._disableScissorTest();
    }
}
