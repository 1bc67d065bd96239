/*
 * Holds tuning values for a morph: roundness swell, when and over how many ticks roundness sets,
 * anchor residue, bridge size and close speed, all as public fields with defaults. Four preset
 * factories override some of these values, and fluent setters bound their inputs. copy returns a
 * new instance with all six fields duplicated.
 */
package main.walksy.lib.core.gui.liquid;

import net.minecraft.class_3532;

public final class MorphProfile {
    public float roundnessSwell = 1.0f;

    public float roundSetAt = 0.62f;

    public float roundSetTicks = 4f;

    public float anchorResidue = 0.65f;
    public float bridge = 0.5f;
    public float closeSpeed = 1f;

    /** The default profile. */
    public static MorphProfile apple() { return new MorphProfile(); }

    /** Roundness set at the very end, with a longer round hold and anchor residue. */
    public static MorphProfile blobby() {
        MorphProfile p = new MorphProfile();
        p.roundSetAt = 1.0f;
        p.roundSetTicks = 5.5f;
        p.anchorResidue = 0.75f;

        return p;
    }

    public static MorphProfile crisp() {
        MorphProfile p = new MorphProfile();
        p.roundnessSwell = 0.0f;
        p.anchorResidue = 0.35f;
        p.bridge = 0.3f;

        return p;
    }

    /**
     * Turns off swell, residue and bridge, leaving the round-set timing and close speed at their
     * defaults.
     */
    public static MorphProfile dropdown() {
        MorphProfile p = new MorphProfile();
        p.roundnessSwell = 0.0f;
        p.anchorResidue = 0.0f;
        p.bridge = 0.0f;

        return p;
    }

    public MorphProfile roundnessSwell(float v) {
        // The setters keep roundnessSwell, roundSetAt and anchorResidue within 0..1. The fields
        // are public, so direct writes such as those in the presets are not clamped.
        this.roundnessSwell = class_3532.method_15363(v, 0.0f, 1.0f);

        return this;
    }

    public MorphProfile roundSetAt(float v) {
        this.roundSetAt = class_3532.method_15363(v, 0.0f, 1.0f);

        return this;
    }

    public MorphProfile roundSetTicks(float v) {
        // Values below 0.01, including zero and negatives, become 0.01.
        this.roundSetTicks = Math.max(0.01f, v);

        return this;
    }

    public MorphProfile anchorResidue(float v) {
        this.anchorResidue = class_3532.method_15363(v, 0.0f, 1.0f);

        return this;
    }

    public MorphProfile bridge(float v) {
        // bridge has only a lower bound of 0, and closeSpeed is floored at 0.1.
        this.bridge = Math.max(0.0f, v);

        return this;
    }

    public MorphProfile closeSpeed(float v) {
        this.closeSpeed = Math.max(0.1f, v);

        return this;
    }

    public MorphProfile copy() {
        MorphProfile p = new MorphProfile();
        p.roundnessSwell = roundnessSwell;
        p.roundSetAt = roundSetAt;
        p.roundSetTicks = roundSetTicks;
        p.anchorResidue = anchorResidue;
        p.bridge = bridge;
        p.closeSpeed = closeSpeed;

        return p;
    }
}
