/*
 * Keeps a colour in two forms, 8-bit RGBA channels and float HSB, and converts between them with
 * java.awt.Color. The constructors derive HSB from RGB; `getHSBColor` and `copy` then overwrite
 * HSB with exact values. The HSB setters change only the HSB fields, so `syncValueFromHsb` must
 * run before the RGB channels follow them; `tick` does this itself while rainbow is on. Additions
 * is an immutable record that each setter replaces as a whole. Equality looks only at the packed
 * ARGB and the additions.
 */
package main.walksy.lib.api.config.value;

import java.awt.Color;
import java.util.Objects;

// A mutable ARGB colour that also keeps its own hue, saturation and brightness (so the hue
// survives at zero saturation), plus its additions: rainbow cycling and pulse.
public final class WLColor implements CopyableValue<WLColor> {

    private static final int DEFAULT_RAINBOW_SPEED = 50;
    // Hue turned per tick at full rainbow speed: one full cycle a second.
    private static final float RAINBOW_STEP = 1.0F / 20.0F;

    private int red;
    private int green;
    private int blue;
    private int alpha;
    private float hue;
    private float saturation;
    private float brightness;
    private Additions additions = new Additions(false, DEFAULT_RAINBOW_SPEED, false);

    /** Rainbow on/off, rainbow speed (0-100) and pulse. */
    public record Additions(boolean rainbow, int rainbowSpeed, boolean pulse) {
    }

    public WLColor(int r, int g, int b) {
        this(r, g, b, 255);
    }

    public WLColor(int r, int g, int b, int a) {
        this.red = r;
        this.green = g;
        this.blue = b;
        this.alpha = a;
        // RGBtoHSB returns each component in 0..1. A grey such as (128,128,128) comes out with
        // saturation 0 and hue 0.
        float[] hsb = Color.RGBtoHSB(red, green, blue, null);
        this.hue = hsb[0];
        this.saturation = hsb[1];
        this.brightness = hsb[2];
    }

    public static WLColor getHSBColor(float h, float s, float b) {
        int rgb = Color.HSBtoRGB(h, s, b);
        WLColor color = new WLColor((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
        // Stores the inputs as given; deriving them back from the rounded RGB would lose h
        // whenever s or b is 0.
        color.hue = h;
        color.saturation = s;
        color.brightness = b;
        return color;
    }

    @Override
    public WLColor copy() {
        WLColor copy = new WLColor(red, green, blue, alpha);
        copy.hue = hue;
        copy.saturation = saturation;
        copy.brightness = brightness;
        // The record is shared rather than copied, because Additions cannot change and every
        // setter swaps the reference.
        copy.additions = additions;
        return copy;
    }

    /** Advances the rainbow by one client tick. */
    public void tick() {
        if (additions.rainbow()) {
            // Speed is a percentage of RAINBOW_STEP. At the default 50, hue moves 0.5 * 0.05 =
            // 0.025 per tick, a full cycle in 40 ticks. The % 1.0F keeps hue in 0..1.
            hue = (hue + additions.rainbowSpeed() / 100.0F * RAINBOW_STEP) % 1.0F;
            syncValueFromHsb();
        }
    }

    public int getRGB() {
        // Packs the channels as 0xAARRGGBB, assuming each is in 0..255. With alpha 255 the result
        // is a negative int.
        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    public int getRed() {
        return red;
    }

    public int getGreen() {
        return green;
    }

    public int getBlue() {
        return blue;
    }

    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int a) {
        this.alpha = a;
    }

    public float getHue() {
        return hue;
    }

    public float getSaturation() {
        return saturation;
    }

    public float getBrightness() {
        return brightness;
    }

    /**
     * These setters change only the HSB field; red, green, blue and `getRGB` keep the old colour
     * until `syncValueFromHsb` runs.
     */
    public void setHue(float hue) {
        this.hue = hue;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }

    /** Recomputes the RGB channels from hue, saturation and brightness; alpha is kept. */
    public void syncValueFromHsb() {
        // HSBtoRGB returns 0xFFRRGGBB. Only the three colour bytes are taken, so the stored alpha
        // stays.
        int rgb = Color.HSBtoRGB(hue, saturation, brightness);
        this.red = (rgb >> 16) & 0xFF;
        this.green = (rgb >> 8) & 0xFF;
        this.blue = rgb & 0xFF;
    }

    public boolean isRainbow() {
        return additions.rainbow();
    }

    public void setRainbow(boolean rainbow) {
        // Each setter builds a new Additions and carries over the two fields it does not change.
        this.additions = new Additions(rainbow, additions.rainbowSpeed(), additions.pulse());
    }

    public int getRainbowSpeed() {
        return additions.rainbowSpeed();
    }

    public void setRainbowSpeed(int speed) {
        this.additions = new Additions(additions.rainbow(), speed, additions.pulse());
    }

    public boolean isPulse() {
        return additions.pulse();
    }

    public Additions getAdditions() {
        return additions;
    }

    public void setAdditions(Additions additions) {
        this.additions = additions;
    }

    @Override
    public boolean equals(Object other) {
        // HSB is not compared, so two colours with the same ARGB but different stored hues are
        // equal.
        return this == other || other instanceof WLColor color
                && getRGB() == color.getRGB() && additions.equals(color.additions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getRGB(), additions);
    }
}
