package main.walksy.lib.core.gui.liquid;

import main.walksy.lib.core.gui.animation.ScreenAnimation;

/**
 * Tuning of a {@link LiquidTransition}: easing, wobble, droplets and melt smoothing. Fields are public and
 * read by the transition each frame, so a caller may adjust a live profile.
 */
public final class LiquidProfile {
    public ScreenAnimation.Easing easing = ScreenAnimation.Easing.EASE_OUT_BACK;
    /** Squash amplitude of the settle wobble (fraction of the size). */
    public float wobble = 0.04f;
    public int wobbleCycles = 2;
    public int droplets = 0;
    public float dropletSpread = 0.3f;
    public float dropletSize = 0.08f;
    public float roundnessSwell = 1.0f;
    public float anchorResidue = 0.35f;
    public float bridge = 0.35f;
    public float restSmoothing = 0.003f;
    public float meltSmoothing = 0.045f;
    /** Diameter of the blob a fresh open grows out of, in GUI px. */
    public float seedSize = 24.0f;

    /** The panel's profile: a springy ease-out with a light wobble. A new instance per call. */
    public static LiquidProfile smooth() {
        return new LiquidProfile();
    }
}
