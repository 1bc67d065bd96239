package main.walksy.lib.core.utils;

import net.minecraft.class_3532;

/** ARGB color helpers. */
public final class ColorUtils {
    private ColorUtils() {
    }

    /** Multiplies the ARGB color alpha by factor and returns the recolored value. */
    public static int withAlpha(int argb, float factor) {
        int alpha = Math.round(((argb >>> 24) & 0xFF) * class_3532.method_15363(factor, 0.0f, 1.0f));
        return (alpha << 24) | (argb & 0x00FFFFFF);
    }

    /** Linearly interpolates two ARGB colors per channel and returns the blended value. */
    public static int lerpColor(int from, int to, float t) {
        float amount = class_3532.method_15363(t, 0.0f, 1.0f);
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int start = (from >>> shift) & 0xFF;
            int end = (to >>> shift) & 0xFF;
            int value = Math.round(start + (end - start) * amount);
            result |= value << shift;
        }
        return result;
    }
}
