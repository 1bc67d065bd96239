/*
 * Holds three MsdfFont faces as shared static fields, which load() fills from OTF resources under
 * the walksylib namespace. warm(uiScale) then calls warm on every face for every Type, so load()
 * must run first or the null fields throw.
 */
package main.walksy.lib.core.render.font;

import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.render.font.msdf.MsdfFont;

import net.minecraft.class_2960;

public final class Fonts {
    public static final float PIXEL_SIZE_PER_PIXEL = 12f;

    public static MsdfFont SFPRO_DISPLAY;
    public static MsdfFont SFPRO_DISPLAY_MEDIUM;
    public static MsdfFont SFPRO_DISPLAY_BOLD;

    private Fonts() {
    }

    public static void load() {
        SFPRO_DISPLAY = MsdfFont.builder().otf(getOtf("sfpro_display")).build();
        SFPRO_DISPLAY_MEDIUM = MsdfFont.builder().otf(getOtf("sfpro_display_medium")).build();
        SFPRO_DISPLAY_BOLD = MsdfFont.builder().otf(getOtf("sfpro_display_bold")).build();
    }

    public static void warm(float uiScale) {
        for (Type type : Type.values()) {
            // For example, a Type size of 14 at uiScale 1.5 warms each face at 21.
            float size = type.size() * uiScale;
            SFPRO_DISPLAY.warm(size);
            SFPRO_DISPLAY_MEDIUM.warm(size);
            SFPRO_DISPLAY_BOLD.warm(size);
        }
    }

    private static class_2960 getOtf(String font) {
        return class_2960.method_60655("walksylib", "fonts/" + font + ".otf");
    }
}
