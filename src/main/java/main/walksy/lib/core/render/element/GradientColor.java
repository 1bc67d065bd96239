/*
 * Computes the colour at a point of a rectangle with four corner colours, blending the top and
 * bottom edges by horizontal position and then those two results by vertical position.
 */
package main.walksy.lib.core.render.element;

import main.walksy.lib.core.utils.ColorUtils;

import net.minecraft.class_3532;

final class GradientColor {

    private GradientColor() {
    }

    static int at(float x, float y, float x0, float y0, float x1, float y1, int colTL, int colTR, int colBR, int colBL) {
        // For x halfway between x0 and x1, u is 0.5, so top is the even mix of the two top
        // colours.
        float u = class_3532.method_15363((x - x0) / (x1 - x0), 0.0f, 1.0f);
        float v = class_3532.method_15363((y - y0) / (y1 - y0), 0.0f, 1.0f);
        int top = ColorUtils.lerpColor(colTL, colTR, u);
        int bottom = ColorUtils.lerpColor(colBL, colBR, u);
        return ColorUtils.lerpColor(top, bottom, v);
    }
}
