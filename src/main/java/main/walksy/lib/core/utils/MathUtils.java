package main.walksy.lib.core.utils;

/** Animation math. */
public final class MathUtils {
    private MathUtils() {
    }

    /**
     * Eases {@code current} toward {@code target} at {@code speed} per second, independent of the
     * frame rate, snapping once it is within 1e-4.
     */
    public static float approach(float current, float target, float speed, float dt) {
        float value = current + (target - current) * (float) (1.0 - Math.exp(-speed * Math.max(0.0F, dt)));
        return Math.abs(value - target) < 1.0E-4F ? target : value;
    }
}
