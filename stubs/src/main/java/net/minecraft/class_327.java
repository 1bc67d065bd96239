// Stand-in for Minecraft's class_327 (TextRenderer): only the members WalksyLib calls.
package net.minecraft;

import org.joml.Matrix4f;

public class class_327 {
    // getWidth: vanilla font advances (5px glyph + 1px spacing; narrow glyphs less).
    public int method_1727(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            width += "!,.:;i|'".indexOf(c) >= 0 ? 2 : "l`".indexOf(c) >= 0 ? 3 : " It[]".indexOf(c) >= 0 ? 4 : 6;
        }
        return width;
    }

    // draw: vanilla glyphs are not drawn by the stand-in; returns the end x as vanilla does.
    public int method_27521(String text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                            class_4597 vertexConsumers, class_6415 layerType, int backgroundColor, int light) {
        return (int) x + this.method_1727(text) + (shadow ? 1 : 0);
    }

    // Stand-in for TextRenderer.TextLayerType.
    public enum class_6415 {
        field_33993 // NORMAL
    }
}
