package main.walksy.lib.core.render;

/**
 * Multi-tap replay of content draws (a cheap blur): while active, every fill, blit and text draw is
 * repeated {@link #tapCount()} times, shifted by (tapDx, tapDy) in the tap's colour. Nothing turns
 * it on, so it describes the single unshifted draw.
 */
public final class ContentDefocus {

    public boolean isActive() {
        return false;
    }

    public int tapCount() {
        return 1;
    }

    public int tapColor(int argb, int tap) {
        return argb;
    }

    public float tapDx(int tap) {
        return 0f;
    }

    public float tapDy(int tap) {
        return 0f;
    }
}
