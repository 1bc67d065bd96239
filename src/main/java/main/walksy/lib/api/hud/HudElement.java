package main.walksy.lib.api.hud;

import main.walksy.lib.core.render.WLGraphics2D;

/**
 * Something a mod draws on the HUD. WalksyLib places it (anchor, offset, scale) and lets the
 * player move it in the HUD editor.
 */
public interface HudElement {

    /** Draws the element with its top-left corner at (x, y). */
    void render(WLGraphics2D graphics, float x, float y, float scale, boolean editing);

    /** Footprint width at the given scale. */
    float width(float scale);

    /** Footprint height at the given scale. */
    float height(float scale);

    default boolean visible() {
        return true;
    }

    /** Starting offset from the screen centre. */
    default float defaultOffsetX() {
        return 0f;
    }

    default float defaultOffsetY() {
        return 0f;
    }

    /** Scale quantum, and what one wheel notch in the HUD editor changes; 0 leaves the scale free and the wheel idle. */
    default float scaleStep() {
        return 0.1f;
    }
}
