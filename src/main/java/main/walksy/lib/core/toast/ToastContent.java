package main.walksy.lib.core.toast;

import main.walksy.lib.core.render.WLGraphics2D;

/**
 * Custom toast content, replacing the title and message column. Sizes are in extracted px at {@code uiScale}.
 */
public interface ToastContent {

    float width(float uiScale);

    float height(float uiScale);

    /** Extracts the content into the given box, at card-level {@code alpha} and z-level {@code layer}. */
    void extract(WLGraphics2D graphics, float x, float y, float width, float height, float alpha, float uiScale, int layer);
}
