package main.walksy.lib.core.gui.widget.options.control;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import main.walksy.lib.core.gui.liquid.LiquidRect;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.platform.input.MouseButtonEvent;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.utils.MathUtils;

import net.minecraft.class_3532;

public final class ToggleControl {
    public static final float TRACK_W = 30F;
    public static final float TRACK_H = 13F;
    /** Gap between the track edge and the resting knob. */
    public static final float KNOB_REST_INSET = 1.2F;
    public static final float KNOB_PRESS_OUTSET = 3.5F;
    public static final float KNOB_WIDTH_RATIO = 1.5F;
    private static final float DRAG_START_THRESHOLD = 2F;
    private static final float TRACK_COLOR_SPEED = 14F;

    private final BooleanSupplier value;
    private final Consumer<Boolean> onCommit;
    private final float uiScale;
    private final long fadeKeyBase;

    private boolean trackOn;
    private float trackColorMix; // 0 off track color, 1 on track color

    private final GlassStyle trackOffStyle;
    private final GlassStyle trackOnStyle;
    private final LiquidKnob knob;

    private boolean pressed;
    private boolean dragStarted;
    private float pressX;
    private float dragT;
    private float availFade = 1f;

    private float trackX0, trackY0, trackX1, trackH;

    /**
     * @param value       the live boolean the toggle reads
     * @param uiScale     resolved UI scale
     * @param fadeKeyBase fade key for the track; the knob uses base+1
     * @param onCommit    called with the NEW value when a press/drag commits a flip
     * @param layerBase   optional layer override; null = default layers
     */
    public ToggleControl(BooleanSupplier value, float uiScale, long fadeKeyBase,
                         Consumer<Boolean> onCommit, Integer layerBase) {
        this(value, uiScale, fadeKeyBase, onCommit, layerBase, null);
    }

    /**
     * @param animationKey stable identity for cross-instance motion handoff: when the control
     *                     is re-created mid-spring, the knob spring and track-color mix are
     *                     carried by this key instead of snapping to the settled pose.
     *                     Null = no handoff.
     */
    public ToggleControl(BooleanSupplier value, float uiScale, long fadeKeyBase,
                         Consumer<Boolean> onCommit, Integer layerBase, Object animationKey) {
        this.animationKey = animationKey;
        this.value = value;
        this.uiScale = uiScale;
        this.fadeKeyBase = fadeKeyBase;
        this.onCommit = onCommit;
        // Knob one layer above the track (the metaball pill must read over the track fill).
        int knobLayer = layerBase != null ? layerBase + 1 : 12;
        this.knob = new LiquidKnob(value.getAsBoolean() ? 1f : 0f, KNOB_WIDTH_RATIO, uiScale,
                fadeKeyBase + 1, knobLayer, true);
        this.trackOffStyle = LiquidKnob.grayTrackStyle();
        if (layerBase != null) this.trackOffStyle.layer(layerBase);
        this.trackOnStyle = this.trackOffStyle.copy().tint(LiquidKnob.ACCENT_COLOR(), 1.25F);
        this.trackOn = value.getAsBoolean();
        this.trackColorMix = trackOn ? 1f : 0f;

        float[] carried = animationKey == null ? null : CARRIED.get(animationKey);
        if (carried != null) {
            knob.seedSpring(carried[0], carried[1]);
            this.trackColorMix = carried[2];
        }
    }

    /**
     * Handoff store with weak keys: knob spring value + velocity and track-color mix,
     * carried across control re-creations.
     */
    private static final Map<Object, float[]> CARRIED =
            new WeakHashMap<>();

    private void carry() {
        if (animationKey != null) {
            CARRIED.put(animationKey, new float[]{knob.springValue(), knob.springVelocity(), trackColorMix});
        }
    }
    private final Object animationKey;

    private float knobRestHeight() {
        return (TRACK_H - KNOB_REST_INSET * 2F) * uiScale;
    }

    private float knobTravelMin() {
        return trackX0 + KNOB_REST_INSET * uiScale + knobRestHeight() * KNOB_WIDTH_RATIO / 2F;
    }

    private float knobTravelMax() {
        return trackX1 - KNOB_REST_INSET * uiScale - knobRestHeight() * KNOB_WIDTH_RATIO / 2F;
    }

    public boolean isOverControl(double mouseX, double mouseY) {
        float slop = DRAG_START_THRESHOLD * uiScale;
        return mouseX >= trackX0 - slop && mouseX <= trackX1 + slop
                && mouseY >= trackY0 - slop && mouseY <= trackY0 + trackH + slop;
    }

    public boolean isPressed() { return pressed; }

    public void extract(WLGraphics2D graphics, float dt, float alpha, float x1, float rowY, float rowH) {
        boolean value = this.value.getAsBoolean();

        boolean dragging = pressed && dragStarted;
        float knobTarget = dragging ? dragT : (value ? 1f : 0f);
        float trackW = TRACK_W * uiScale;
        float trackH = TRACK_H * uiScale;
        float x0 = x1 - trackW;
        float y0 = rowY + (rowH - trackH) / 2F;
        this.trackX0 = x0; this.trackY0 = y0; this.trackX1 = x1; this.trackH = trackH;

        knob.extract(graphics, dt, knobTarget, pressed, dragging,
                knobTravelMin(), knobTravelMax(), y0 + trackH / 2F,
                knobRestHeight(), 20F * uiScale, alpha);

        float pos = knob.position01();
        if (pos >= 0.98F) trackOn = true;
        else if (pos <= 0.02F) trackOn = false;
        trackColorMix = MathUtils.approach(trackColorMix, trackOn ? 1f : 0f, TRACK_COLOR_SPEED, dt);
        carry();

        graphics.glass().dimensions(x0, y0, trackW, trackH).cornerRadius(trackH / 2F)
                .style(trackMaterial().scaled(uiScale).opacity(alpha)).extract();
    }

    /**
     * The drawn track fill: the live style blended toward the theme's solid track grey as
     * availability drops, keeping the live layer and fade key.
     */
    private GlassStyle trackMaterial() {
        GlassStyle live = trackStyle();
        if (availFade >= 0.999F) return live;
        GlassStyle off = GlassStyle.inactive(live)
                .tint(Theme.get().trackFillSolid(), Theme.tintAlpha(0.90F));
        GlassStyle blend = availFade <= 0.001F ? off : GlassStyle.lerp(off, live, availFade);
        blend.layer(live.getLayer());
        if (live.hasFadeKey()) blend.fadeKey(live.getFadeKey());
        return blend;
    }

    /**
     * Availability fade for the entire control (track + knob): 1 = live, 0 = the solid
     * inactive grey (see {@link #trackMaterial}).
     */
    public void setAvailability(float fade) {
        this.availFade = Math.max(0f, Math.min(1f, fade));
        knob.setAvailability(availFade);
    }

    private GlassStyle trackStyle() {
        float offA = trackOffStyle.getTintAlpha();
        float onA = trackOnStyle.getTintAlpha();
        float mixA = offA + (onA - offA) * trackColorMix;
        return trackOffStyle.copy()
                .tint(blendTint(trackOffStyle.getTintColor(), offA, trackOnStyle.getTintColor(), onA, trackColorMix, mixA), mixA)
                .fadeKey(fadeKeyBase);
    }

    /** Reset interaction state and settle the knob. */
    public void settle() {
        pressed = false;
        dragStarted = false;
        knob.settle();
        carry();
    }

    /** Current track rect as a pill. */
    public LiquidRect anchorRect() {
        return new LiquidRect(
                trackX0, trackY0, trackX1 - trackX0, trackH, trackH / 2F);
    }

    /** The live track style, scaled by the UI scale, on the given layer. */
    public GlassStyle originStyle(int panelLayer) {
        return trackStyle().scaled(uiScale).layer(panelLayer);
    }

    // ---- interaction ----
    public boolean mouseClicked(MouseButtonEvent event) {
        if (event.button() != 0 || !isOverControl(event.x(), event.y())) return false;
        pressed = true;
        dragStarted = false;
        pressX = (float) event.x();
        return true;
    }

    public boolean mouseDragged(MouseButtonEvent event) {
        if (!pressed) return false;
        if (!dragStarted && Math.abs(event.x() - pressX) > DRAG_START_THRESHOLD * uiScale) {
            dragStarted = true;
        }
        if (dragStarted) {
            float min = knobTravelMin();
            float max = knobTravelMax();
            dragT = class_3532.method_15363((float) ((event.x() - min) / (max - min)), 0f, 1f);
        }
        return true;
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        if (!pressed) return false;
        pressed = false;
        boolean value = this.value.getAsBoolean();
        if (dragStarted) {
            boolean next = dragT > 0.5F;
            if (next != value) onCommit.accept(next);
        } else if (isOverControl(event.x(), event.y())) {
            onCommit.accept(!value);
        }
        dragStarted = false;
        return true;
    }

    public void cancel() {
        pressed = false;
        dragStarted = false;
    }

    private static int blendTint(int offColor, float offA, int onColor, float onA, float t, float mixA) {
        if (mixA <= 0.0001F) return offColor;
        int r = premul(offColor >> 16 & 0xFF, offA, onColor >> 16 & 0xFF, onA, t, mixA);
        int g = premul(offColor >> 8 & 0xFF, offA, onColor >> 8 & 0xFF, onA, t, mixA);
        int b = premul(offColor & 0xFF, offA, onColor & 0xFF, onA, t, mixA);
        return r << 16 | g << 8 | b;
    }

    private static int premul(int offCh, float offA, int onCh, float onA, float t, float mixA) {
        float v = (offCh * offA * (1f - t) + onCh * onA * t) / mixA;
        return (int) class_3532.method_15363(Math.round(v), 0f, 255f);
    }

}
