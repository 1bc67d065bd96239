package main.walksy.lib.core.gui.widget.options.control;

import main.walksy.lib.core.gui.style.UiStyle;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.utils.MathUtils;

import net.minecraft.class_3532;

/**
 * The 2-D liquid knob: the {@link LiquidKnob} material/size physics on two position springs (x and y).
 *
 * <p>Dragging chases with {@link LiquidKnob#DRAG_STIFFNESS}, the auto glide with the critically damped
 * {@link #AUTO_STIFFNESS}, otherwise the knob settles with {@link LiquidKnob#SETTLE_STIFFNESS}.</p>
 */
public final class LiquidKnob2D {

    /** Auto glide stiffness ({@code auto == true} in {@link #extract}), critically damped. */
    private static final float AUTO_STIFFNESS = 3600f;
    private static final float AUTO_DAMPING = 2f * (float) Math.sqrt(AUTO_STIFFNESS); // 120 == critical

    /** Refraction thickness as a fraction of the unscaled diameter while the lens is open. */
    private static final float LENS_THICKNESS_FRACTION = 0.3f;
    /** Refraction reach at a fully open lens. */
    private static final float LENS_REACH = 0.6f;

    private final LiquidKnob.Spring1D posSpringX;
    private final LiquidKnob.Spring1D posSpringY;
    private final LiquidKnob.Spring1D sizeSpring = new LiquidKnob.Spring1D(0f);
    private float materialAmount;
    private final float uiScale;
    private final long fadeKey;
    private final GlassStyle restStyle;   // material==0: the same rest style as the 1-D knob
    private final GlassStyle glassStyle;  // material==1: refracting knob glass
    private final float restDiameter;     // at-rest diameter (unscaled)
    private final float pressDiameter;    // fully-lifted diameter (unscaled)

    public LiquidKnob2D(float initialX01, float initialY01, float uiScale, long fadeKey, int knobLayer,
                        float restDiameter, float pressDiameter) {
        this.posSpringX = new LiquidKnob.Spring1D(initialX01);
        this.posSpringY = new LiquidKnob.Spring1D(initialY01);
        this.uiScale = uiScale;
        this.fadeKey = fadeKey;
        this.restStyle = LiquidKnob.restKnobStyle(knobLayer);
        this.glassStyle = LiquidKnob.glassKnobStyle(knobLayer);
        this.restDiameter = restDiameter;
        this.pressDiameter = pressDiameter;
    }

    /** Turn off the inner shadow of the glass style. */
    public LiquidKnob2D withoutInnerShadow() {
        this.glassStyle.innerShadow(0.0f);
        return this;
    }

    /** Live spring positions. */
    float positionX01() { return posSpringX.value; }
    float positionY01() { return posSpringY.value; }

    /** Largest knob diameter in pixels (pressed diameter at the 1.25 size cap). */
    float diameter() { return pressDiameter * 1.25f * uiScale; }

    /**
     * @param dt         frame delta
     * @param targetX01  target x fraction (0..1)
     * @param targetY01  target y fraction (0..1)
     * @param dragging   true while the cursor drives it (fast chase, lifted)
     * @param auto       auto glide (critically damped, lifted)
     * @param travelMinX the x track's pixel start; {@code travelMaxX} its end
     * @param travelMinY the y track's pixel start; {@code travelMaxY} its end
     * @param alpha      multiplied into the style's opacity
     */
    public void extract(WLGraphics2D graphics, float dt, float targetX01, float targetY01,
                        boolean dragging, boolean auto,
                        float travelMinX, float travelMaxX, float travelMinY, float travelMaxY,
                        float alpha) {
        if (!Float.isFinite(dt) || dt < 0f) dt = 0f;
        boolean live = dragging || auto;
        float k = dragging ? LiquidKnob.DRAG_STIFFNESS
                : (auto ? AUTO_STIFFNESS : LiquidKnob.SETTLE_STIFFNESS);
        float c = dragging ? LiquidKnob.DRAG_DAMPING
                : (auto ? AUTO_DAMPING : LiquidKnob.SETTLE_DAMPING);
        posSpringX.step(targetX01, k, c, dt);
        posSpringY.step(targetY01, k, c, dt);
        if (!Float.isFinite(posSpringX.value)) { posSpringX.value = targetX01; posSpringX.velocity = 0f; }
        if (!Float.isFinite(posSpringY.value)) { posSpringY.value = targetY01; posSpringY.velocity = 0f; }

        // --- Material: like the 1-D knob, the remaining glide distance feeds the material.
        float dx = posSpringX.value - targetX01;
        float dy = posSpringY.value - targetY01;
        float dist = (float) Math.sqrt(dx * dx + dy * dy);
        float blend = class_3532.method_15363(dist / LiquidKnob.MELT_BLEND_SPAN, 0f, 1f);
        final float goalMat = UiStyle.minecraft() ? 0f : (live ? 1f : blend); // Minecraft style: no material
        materialAmount = MathUtils.approach(materialAmount, goalMat,
                goalMat > materialAmount ? LiquidKnob.MATERIAL_IN_SPEED : LiquidKnob.MATERIAL_OUT_SPEED, dt);
        if (live) {
            sizeSpring.step(materialAmount, LiquidKnob.SIZE_STIFFNESS, LiquidKnob.SIZE_DAMPING, dt);
        } else {
            sizeSpring.value = MathUtils.approach(sizeSpring.value, materialAmount, LiquidKnob.SIZE_FOLLOW_SPEED, dt);
            sizeSpring.velocity = 0f;
        }
        if (!Float.isFinite(sizeSpring.value)) {
            sizeSpring.value = materialAmount;
            sizeSpring.velocity = 0f;
        }
        float pressSquash = Math.max(0f, Math.min(1.25f, sizeSpring.value));
        float baseD = restDiameter + (pressDiameter - restDiameter) * pressSquash;
        float d = baseD * uiScale;
        float centerX = travelMinX + (travelMaxX - travelMinX) * class_3532.method_15363(posSpringX.value, 0f, 1f);
        float centerY = travelMinY + (travelMaxY - travelMinY) * class_3532.method_15363(posSpringY.value, 0f, 1f);

        // Lens gate: reach and thickness open only once the material passes REACH_GATE_START.
        GlassStyle blobStyle = GlassStyle.lerp(this.restStyle, this.glassStyle, materialAmount);
        float lens = materialAmount <= LiquidKnob.REACH_GATE_START ? 0f
                : (materialAmount - LiquidKnob.REACH_GATE_START) / (1f - LiquidKnob.REACH_GATE_START);
        blobStyle.refractionReach(LENS_REACH * lens);
        blobStyle.refractionThickness(lens > 0f ? baseD * LENS_THICKNESS_FRACTION : 0f);
        blobStyle.refractionFactor(1f);
        blobStyle = blobStyle.fadeKey(fadeKey).scaled(uiScale).opacity(blobStyle.getOpacity() * alpha);
        graphics.glass().dimensions(centerX - d / 2f, centerY - d / 2f, d, d)
                .cornerRadius(d / 2f)
                .style(blobStyle)
                .extract();
    }
}
