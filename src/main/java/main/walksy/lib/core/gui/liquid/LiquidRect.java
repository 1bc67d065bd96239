package main.walksy.lib.core.gui.liquid;

/**
 * A rounded rectangle of the liquid shell: position, size and corner radius in GUI px.
 */
public record LiquidRect(float x, float y, float w, float h, float cornerRadius) {

    /** A round blob of diameter {@code size} centred at ({@code cx}, {@code cy}). */
    public static LiquidRect circle(float cx, float cy, float size) {
        return new LiquidRect(cx - size / 2f, cy - size / 2f, size, size, size / 2f);
    }

    /** Component-wise interpolation, corner radius included. */
    public static LiquidRect lerp(LiquidRect a, LiquidRect b, float t) {
        return new LiquidRect(
                a.x + (b.x - a.x) * t,
                a.y + (b.y - a.y) * t,
                a.w + (b.w - a.w) * t,
                a.h + (b.h - a.h) * t,
                a.cornerRadius + (b.cornerRadius - a.cornerRadius) * t);
    }

    /** The fresh-open start shape: a blob of {@code seedSize} centred on {@code panel}. */
    public static LiquidRect seed(LiquidRect panel, float seedSize) {
        return circle(panel.centerX(), panel.centerY(), seedSize);
    }

    public float centerX() {
        return this.x + this.w / 2f;
    }

    public float centerY() {
        return this.y + this.h / 2f;
    }

    /** The corner radius, capped to half the shorter side. */
    public float clampedRadius() {
        return Math.max(0f, Math.min(this.cornerRadius, 0.5f * Math.min(this.w, this.h)));
    }
}
