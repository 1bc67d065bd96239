package main.walksy.lib.core.render.glass.api;

import org.joml.Vector2f;

/** Fixed parameters of the liquid-glass look shared by every widget. */
public final class LiquidGlassConstants {

    /** The light the glass rims catch: from the top left (device y runs up), white, faint. */
    public static final RimLight RIM_LIGHT = new RimLight(new Vector2f(-0.6f, 0.8f), 0xFFFFFF, 0.35f);

    /**
     * Constants only, so there are no instances.
     */
    private LiquidGlassConstants() {
    }

    /** A directional rim light: unit direction in device space, RGB colour, strength. */
    public record RimLight(Vector2f direction, int color, float intensity) {
    }
}
