/*
 * Animates an element appearing. stagger turns one shared reveal value into a per-item progress
 * that starts later for higher indices. enter eases that progress, then pushes a pose matrix that
 * scales the element about (cx, cy) and lifts it into place. Each enter must be paired with exit,
 * which pops that matrix.
 */
package main.walksy.lib.core.gui.animation;

import net.minecraft.class_3532;

import org.joml.Matrix3x2fStack;

public final class Materialize {

    private static final float START_SCALE = 0.96F;

    private static final float RISE_PX = 2.5F;

    private static final float SPAN = 0.6F;

    private Materialize() {
    }

    public static float stagger(float reveal, int index, int count) {
        if (count <= 1) return class_3532.method_15363(reveal, 0f, 1f);
        // Item windows are each SPAN wide and their starts spread over the remaining 0.4. With
        // count 3, index 2 starts at reveal 0.4 and reaches 1 at reveal 1.0, while index 0
        // finishes at reveal 0.6.
        final float start = (1f - SPAN) * (index / (float) (count - 1));
        return class_3532.method_15363((reveal - start) / SPAN, 0f, 1f);
    }

    public static float enter(Matrix3x2fStack pose, float p, float cx, float cy, float uiScale) {
        final float e = easeOutCubic(class_3532.method_15363(p, 0f, 1f));
        final float scale = START_SCALE + (1f - START_SCALE) * e;
        final float rise = (1f - e) * RISE_PX * uiScale;

        pose.pushMatrix();
        pose.translate(cx, cy + rise);
        pose.scale(scale, scale);
        pose.translate(-cx, -cy);
        return e;
    }

    public static void exit(Matrix3x2fStack pose) {
        pose.popMatrix();
    }

    private static float easeOutCubic(float t) {
        final float inv = 1f - t;
        return 1f - inv * inv * inv;
    }
}
