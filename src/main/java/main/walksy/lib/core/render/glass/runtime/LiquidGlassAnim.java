/*
 * Keeps one eased value, the pixelation grid size, which update moves each frame toward its
 * target, while every other getter returns a fixed constant. The easing is exponential in elapsed
 * time, so the grid fades at the same pace whatever the frame rate.
 */
package main.walksy.lib.core.render.glass.runtime;

import main.walksy.lib.core.gui.style.UiStyle;

/**
 * The glass look's global values: the fall-backs of every {@link main.walksy.lib.core.render.glass.api.GlassStyle}
 * field a style leaves unset, and the shader's globals. The pixelation grid eases in and out with
 * the Minecraft UI style.
 */
public final class LiquidGlassAnim {
    private static final float PIXEL_GRID_PX = 4f;
    /**
     * Rate of the exponential ease: one frame of dt closes 1 - e^(-8·dt) of the gap, about 0.125
     * at 60 fps (dt ≈ 0.0167), so from 0 the size reaches about 0.5 after the first frame.
     */
    private static final float PIXEL_GRID_EASE_PER_SECOND = 8f;

    /**
     * Starts at 0, so no grid shows until update runs with the Minecraft style on.
     */
    private float pixelatedGridSize;

    /** Advances the eased values by one frame of {@code dtSeconds}. */
    public void update(double dtSeconds) {
        float target = UiStyle.minecraft() ? PIXEL_GRID_PX : 0f;
        float step = (float) (1.0 - Math.exp(-PIXEL_GRID_EASE_PER_SECOND * dtSeconds));
        this.pixelatedGridSize += (target - this.pixelatedGridSize) * step;
        // Snaps once within 0.01, since the exponential step alone would only approach the target
        // and never equal it.
        if (Math.abs(target - this.pixelatedGridSize) < 0.01f) this.pixelatedGridSize = target;
    }

    public float tintAlpha() { return 0.18f; }
    public float smoothing() { return 0f; }
    public int blurRadiusInt() { return 12; }
    public float shadowExpand() { return 6f; }
    public float shadowFactor() { return 0.35f; }
    public float shadowOffsetX() { return 0f; }
    public float shadowOffsetY() { return 2f; }
    public float refStrength() { return 1f; }
    public float refThickness() { return 8f; }
    public float refFactor() { return 1.5f; }
    public float refDispersion() { return 0f; }
    public float refFresnelRange() { return 12f; }
    public float refFresnelHardness() { return 3f; }
    public float refFresnelFactor() { return 0.5f; }
    public float glareRange() { return 20f; }
    public float glareHardness() { return 4f; }
    public float glareConvergence() { return 0.5f; }
    public float glareOppositeFactor() { return 0.4f; }
    public float glareFactor() { return 0.6f; }
    /**
     * Converts -45 degrees to radians, about -0.785.
     */
    public float glareAngleRad() { return (float) Math.toRadians(-45.0); }

    public float debugStep() { return 0f; }
    public float pixelatedGridSize() { return this.pixelatedGridSize; }
    public float hoverScalePx() { return 1.5f; }
    public float focusScalePx() { return 1f; }
    public float focusBorderWidthPx() { return 1.5f; }
    public float focusBorderIntensity() { return 0.6f; }
    public float focusBorderSpeed() { return 1f; }
}
