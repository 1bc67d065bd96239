/*
 * Draws a horizontal tab bar of categories with a glass highlight pill and turns mouse presses
 * into selections through onSelect. The constructor builds the glass styles and lays out one
 * segment per category from measured label widths. Each frame, extract advances spring and
 * approach animations from the frame delta, then draws the bar, an optional mould and the
 * highlight. The highlight follows the selected segment, or the mouse while pressed.
 * extractEarlyText draws the labels separately. mouseClicked starts a press and mouseReleased
 * picks the segment nearest the release point; in minecraft style a click selects at once and the
 * springs snap.
 */
package main.walksy.lib.core.gui.widget.options.category;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import main.walksy.lib.api.config.option.Category;
import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.modal.PopoverHost;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.style.UiStyle;
import main.walksy.lib.core.gui.widget.WLButton;
import main.walksy.lib.core.gui.widget.WLWidget;
import main.walksy.lib.core.gui.widget.options.control.LiquidKnob;
import main.walksy.lib.core.platform.input.MouseButtonEvent;
import main.walksy.lib.core.render.Cursors;
import main.walksy.lib.core.render.TextQueueMark;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.MathUtils;

public class CategoryTabBar extends WLWidget {

	static final float SMALL_SURFACE_INNER_SHADOW = 3;
	/**
	 * The highlight styles use layer 20, one above the bar's layer 19.
	 */
	public static final int BAR_LAYER = 19;
	private static final int HIGHLIGHT_LAYER = 20;

	/**
	 * Read from Theme on every call rather than cached, so the label colour follows the theme in
	 * force when drawn.
	 */
	private static int LABEL_COLOR() {
		return Theme.get().label();
	}

	private static final float TEXT_SIZE = Type.SUBHEADLINE.size();
	private static final float SEGMENT_PADDING_X = 14.0f;
	private static final float OUTER_PADDING_X = 6.0f;
	private static final float HIGHLIGHT_INSET = 3.0f;

	/**
	 * Negative, so a fully grown press extends past its segment: at sizeAmount 1 the inset is -6.5
	 * * uiScale and the pill is 13 * uiScale wider than the segment.
	 */
	private static final float GLASS_INSET = -6.5f;
	private static final float CLICK_GLOW_RISE_SPEED = 50f;
	private static final float CLICK_GLOW_DECAY_SPEED = 10f;
	/**
	 * A press earns TAP_SIZE_AMOUNT at once and grows linearly to 1 over HOLD_GROW_TIME seconds;
	 * after 0.125 s it has 0.35 + 0.65 * 0.5 = 0.675.
	 */
	private static final float TAP_SIZE_AMOUNT = 0.35f;
	private static final float HOLD_GROW_TIME = 0.25f;
	private static final float COMPLETE_THRESHOLD = 0.99f;
	private static final float BAR_HOVER_SPEED = 14f;
	private static final float BAR_HOVER_POP = 0f;

	private static final float WIDTH_LERP_SPEED = 10f;

	private static final float MOULD_BULGE = 0f;
	private static final float MOULD_SMOOTHING = 0.006f;

	private static final float FOLLOW_STIFFNESS = 170f;
	private static final float FOLLOW_DAMPING = 26.1f;

	private static final float EDGE_OVERFLOW_ALLOWANCE = 4f;

	/**
	 * Mouse motion is summed over windows of at least 0.03 s, and each closed window yields one
	 * velocity sample in pixels per second.
	 */
	private static final float VELOCITY_SAMPLE_WINDOW = 0.03f;
	private static final float VELOCITY_SMOOTH_SPEED = 7f;
	private static final float STRETCH_STIFFNESS = 150f;
	private static final float STRETCH_DAMPING = 9f;

	private static final float STRETCH_PER_VELOCITY = 0.035f;

	/**
	 * The stretch target is capped at MAX_STRETCH, while the spring's value may overshoot up to
	 * 1.5 times that (13.5 before uiScale).
	 */
	private static final float MAX_STRETCH = 9f;
	private static final float STRETCH_OVERSHOOT_CAP = MAX_STRETCH * 1.5f;
	private static final float MIN_HEIGHT_SCALE = 0.8f;
	private static final float BAR_LENS_REACH = 0.225f;
	private static final float BLOB_TEXT_SCALE = 0.85f;
	private static final float TEXT_SCALE_DEAD_ZONE = 0.01f;
	private static final float TEXT_SIZE_DECAY_SPEED = 12f;
	/**
	 * Used to centre the label caps, not the full line box, on the bar's vertical middle.
	 */
	private static final float CAP_HEIGHT_RATIO = 0.59043f;

	/**
	 * Edge bounce adds a quarter of the smoothed speed above 250 * uiScale to the stretch
	 * velocity; a sudden stop adds 2.5% of the prior speed.
	 */
	private static final float EDGE_BOUNCE_KICK_PER_VELOCITY = 0.25f;
	private static final float EDGE_BOUNCE_MIN_SPEED = 250f;
	private static final float STOP_VELOCITY_THRESHOLD = 550f;
	private static final float STOP_DECEL_RATIO = 0.2f;
	private static final float STOP_BOUNCE_KICK = 0.025f;

	private static float BEZEL_WIDTH() {
		return Theme.get().outlineWidth() * 0.5f;
	}

	private final List<Category> categories;
	private final Consumer<Category> onSelect;
	private final Supplier<Category> selectedSupplier;

	private final float uiScale;
	private final GlassStyle barStyle;
	private final GlassStyle mouldStyle;
	private final GlassStyle restStyle;
	private final GlassStyle hoverStyle;

	/**
	 * Parallel arrays with one entry per category, holding absolute segment positions and widths;
	 * filled once by layoutSegments in the constructor.
	 */
	private final float[] segmentX;
	private final float[] segmentW;

	/**
	 * Created lazily on the first frame that has a valid target, and null before then.
	 */
	private Spring1D followerX;
	private Spring1D stretchSpring;

	/**
	 * Set by mouseClicked and cleared by mouseReleased; while true the highlight follows the mouse
	 * instead of the selection.
	 */
	private boolean pressed;
	private float prevMouseX;
	private boolean mouseTracked;
	private float velocityWindowTime;
	private float velocityWindowDelta;
	private float sampleVelocity;
	private float velocitySmoothed;
	private float prevEdgeOverflow;

	private float clickGlow;

	private float materialAmount;
	/**
	 * Keeps the highlight growing to full glow and earned size after a quick tap, until both reach
	 * 99% of target.
	 */
	private boolean completing;

	private float earnedSize;

	private float pressHoldTime;

	private float sizeAmount;
	private float smoothedBaseW;
	private float barHoverAnim;

	private float textSizeAmount;

	private int prevSelected = Integer.MIN_VALUE;

	private final PopoverHost activePopover;

	/**
	 * A damped spring that pulls value toward a target, using semi-implicit Euler integration.
	 */
	private static final class Spring1D {
		float value;
		float velocity;

		Spring1D(float initial) {
			this.value = initial;
		}

		// Integrates the damped spring in fixed-size substeps for stability at low frame rates.
		void step(float target, float stiffness, float damping, float dt) {
			// Minecraft style disables motion, so the spring lands on the target with no velocity.
			if (UiStyle.minecraft()) {
				this.value = target;
				this.velocity = 0f;
				return;
			}
			// A zero dt leaves the state unchanged and also keeps the substep count below from
			// dividing by zero.
			if (dt <= 0f) {
				return;
			}
			// For example dt = 0.02 gives ceil(4.8) = 5 substeps of 0.004 s each.
			final int steps = (int) Math.ceil(dt / MAX_STEP);
			final float h = dt / steps;
			for (int i = 0; i < steps; i++) {
				final float accel = (target - this.value) * stiffness - this.velocity * damping;
				// Velocity is updated before position, which keeps this stiff spring stable at the
				// 1/240 s step.
				this.velocity += accel * h;
				this.value += this.velocity * h;
			}
		}

		private static final float MAX_STEP = 1f / 240f;
	}

	public CategoryTabBar(List<Category> categories, Consumer<Category> onSelect,
						  Supplier<Category> selectedSupplier, PopoverHost activePopover,
						  int x, int y, int height) {
		// The width passed here is a placeholder; layoutSegments sets the real width from the
		// labels.
		super(x, y, 1, height);
		this.categories = categories;
		this.onSelect = onSelect;
		this.selectedSupplier = selectedSupplier;
		this.activePopover = activePopover;

		// Captured once, since segment layout is baked at this scale; matches compares it against
		// the current factor.
		this.uiScale = WLScreen.uiScaleFactor();

		this.barStyle = LiquidKnob.bevelKnobStyle(BAR_LAYER)
				.refractionReach(BAR_LENS_REACH)
				.refractionDispersion(0.0f)
				.softLens(true)
				.bakesText(false);
		this.mouldStyle = barStyle.copy().smoothing(MOULD_SMOOTHING);
		// The resting highlight, with nearly every glass effect zeroed so it is just a tinted
		// pill; extract blends from this toward hoverStyle as a press builds.
		this.restStyle = new GlassStyle()
				.blurRadius(0)
				.refractionStrength(0f)
				.refractionThickness(0f)
				.refractionFactor(1f)
				.refractionDispersion(0f)
				.shadow(0f, 0f, 0f, 0f)
				.shadowColor(Theme.get().shadowColor(), 0f)
				.bevel(0f)
				.lensFold(0f)
				.layer(HIGHLIGHT_LAYER)
				.tint(Theme.get().pillTint(), Theme.get().pillTintAlpha())
				.opacity(1f)
				.refractionStrength(0f)
				.fresnelRange(0f)
				.fresnelHardness(0f)
				.fresnelFactor(0f)
				.glareRange(0f)
				.glareHardness(0f)
				.glareFactor(0f)
				.brightEdge(0f)
				.edgeDarken(Theme.get().edgeDarkenColor(), 0f)
				.rimLight(Theme.get().rimLightColor(), 0f)
				.innerShadow(0f)
				.outline(BEZEL_WIDTH(), Theme.get().shadowColor(), 0f);
		this.hoverStyle = WLButton.defaultStyle()
				.layer(HIGHLIGHT_LAYER)
				.blurRadius(0)
				.opacity(1f)
				.tint(Theme.get().controlTint(), 0f)
				.bevel(5.6f)
				.refractionStrength(1f)
				.refractionThickness(9f)
				.refractionFactor(2.1f)
				.refractionDispersion(0f)
				.fresnelFactor(0f)
				.fresnelHardness(26f)
				.fresnelRange(0f)
				.glareRange(0f)
				.glareHardness(0f)
				.brightEdge(0.45f)
				.rimLight(Theme.get().rimLightColor(), 0f)
				.edgeDarken(Theme.get().edgeDarkenColor(), 0.4f)
				.innerShadow(Theme.get().innerShadow() * 3.0f)
				.refractionReach(0f)
				.refractionShift(2f)
				.textScale(BLOB_TEXT_SCALE)
				.outlineWithShadow(BEZEL_WIDTH(), Theme.get().shadowColor(),
						Theme.get().outlineAlpha(),
						Theme.get().shadowAlpha() * 0.6f * Theme.get().shadowFactor(),
						Theme.get().shadowExpand(), Theme.get().shadowOffsetY());

		this.segmentX = new float[categories.size()];
		this.segmentW = new float[categories.size()];
		// Must run after the segment arrays are allocated, since it fills them.
		layoutSegments();
	}

	/**
	 * True only when the categories, position, height and UI scale all equal those this bar was
	 * built for; any change needs a new bar, because layout is computed only in the constructor.
	 */
	public boolean matches(List<Category> categories, int x, int y, int height) {
		return this.categories.equals(categories)
				&& method_46426() == x && method_46427() == y
				&& method_25364() == height
				&& uiScale == WLScreen.uiScaleFactor();
	}

	/**
	 * Uses the same formula as layoutSegments, before construction: two labels 40 and 60 wide at
	 * scale 1 give 12 + 68 + 88 = 168.
	 */
	public static float measureWidth(List<Category> categories) {
		final float uiScale = WLScreen.uiScaleFactor();
		final float size = TEXT_SIZE * uiScale;
		float total = OUTER_PADDING_X * uiScale * 2f;
		for (Category category : categories) {
			total += Fonts.SFPRO_DISPLAY_MEDIUM.width(category.name(), size) + 2f * SEGMENT_PADDING_X * uiScale;
		}
		return total;
	}

	/**
	 * Places segments edge to edge after the outer padding, then sets the widget width to the
	 * rounded total including the padding on both ends.
	 */
	private void layoutSegments() {
		final float size = TEXT_SIZE * uiScale;
		float cursor = method_46426() + OUTER_PADDING_X * uiScale;
		for (int i = 0; i < categories.size(); i++) {
			final float textWidth = Fonts.SFPRO_DISPLAY_MEDIUM.width(categories.get(i).name(), size);
			final float segW = textWidth + 2f * SEGMENT_PADDING_X * uiScale;
			segmentX[i] = cursor;
			segmentW[i] = segW;
			cursor += segW;
		}
		cursor += OUTER_PADDING_X * uiScale;
		method_25358(Math.round(cursor - method_46426()));
	}

	/**
	 * Gives -1 when there is no supplier, when it returns null, or when the selection is not in
	 * this bar's list.
	 */
	private int selectedIndex() {
		final Category selected = selectedSupplier == null ? null : selectedSupplier.get();
		return categories.indexOf(selected);
	}

	/**
	 * Gives -1 outside the widget or inside the outer padding; ranges are half-open, so a shared
	 * border belongs to the right-hand segment.
	 */
	private int segmentAt(double mouseX, double mouseY) {
		if (!method_25405(mouseX, mouseY)) {
			return -1;
		}
		for (int i = 0; i < segmentX.length; i++) {
			if (mouseX >= segmentX[i] && mouseX < segmentX[i] + segmentW[i]) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Picks by distance to segment centres, so any x, even one outside the bar, maps to a segment;
	 * the strict comparison gives ties to the lower index.
	 */
	private int nearestSegmentIndex(double mouseX) {
		int best = 0;
		float bestDist = Float.MAX_VALUE;
		for (int i = 0; i < segmentX.length; i++) {
			final float center = segmentX[i] + segmentW[i] / 2f;
			final float dist = Math.abs((float) mouseX - center);
			if (dist < bestDist) {
				bestDist = dist;
				best = i;
			}
		}
		return best;
	}

	@Override
	protected void extract(WLGraphics2D graphics, int mouseX, int mouseY, float partialTicks) {
		// A non-finite or negative frame delta is treated as zero, which freezes every animation
		// this frame.
		float dt = WLRenderSystem.frameDeltaSeconds();
		if (!Float.isFinite(dt) || dt < 0f) {
			dt = 0f;
		}
		// While fully transparent the frame returns early, so animation state does not advance.
		final float alpha = Math.max(0f, Math.min(1f, getAlpha()));
		if (alpha <= 0.001f) {
			return;
		}

		// A popover over the pointer suppresses the hand cursor and bar hover, but not an ongoing
		// press.
		final boolean blockedByPopover = activePopover != null && activePopover.containsPoint(mouseX, mouseY);
		WLRenderSystem.cursors().requestIf(!blockedByPopover && segmentAt(mouseX, mouseY) >= 0, Cursors.Cursor.POINTER);
		final boolean overBar = pressed || (!blockedByPopover && method_25405(mouseX, mouseY));
		barHoverAnim = MathUtils.approach(barHoverAnim, overBar ? 1f : 0f, BAR_HOVER_SPEED, dt);
		final float barPop = barHoverAnim * BAR_HOVER_POP * uiScale;
		graphics.glass()
				.dimensions(method_46426() - barPop, method_46427() - barPop,
						method_25368() + barPop * 2f, method_25364() + barPop * 2f)
				.cornerRadius(method_25364() / 2.0f + barPop)
				.style(barStyle.scaled(uiScale)
						.refractionThickness(GlassStyle.centreLensBand(graphics.pose(), method_25364() + barPop * 2f,
								1.53f * barHoverAnim))
						.opacity(alpha))
				.hover(barHoverAnim).extract();

		// Delta is zero on the first tracked frame, so prevMouseX starting at 0 does not produce a
		// large false velocity.
		final float mouseDelta = mouseTracked ? (float) mouseX - prevMouseX : 0f;
		prevMouseX = (float) mouseX;
		mouseTracked = true;
		velocityWindowTime += dt;
		velocityWindowDelta += mouseDelta;
		float stopKick = 0f;
		// For example, 9 px moved over 0.03 s gives a sample of 300 px/s.
		if (velocityWindowTime >= VELOCITY_SAMPLE_WINDOW) {
			final float newSample = velocityWindowDelta / velocityWindowTime;
			// A drag above 550 * uiScale px/s whose next sample falls below 20% of it counts as a
			// stop: 1000 then 150 px/s gives a stretch kick of 25.
			final boolean suddenStop = pressed
					&& Math.abs(sampleVelocity) > STOP_VELOCITY_THRESHOLD * uiScale
					&& Math.abs(newSample) < Math.abs(sampleVelocity) * STOP_DECEL_RATIO;
			if (suddenStop) {
				stopKick = Math.abs(sampleVelocity) * STOP_BOUNCE_KICK;
			}
			sampleVelocity = newSample;
			velocityWindowTime = 0f;
			velocityWindowDelta = 0f;
		}
		// Smoothed velocity drifts back to zero once released, so edge bounces only respond to
		// dragging.
		velocitySmoothed = MathUtils.approach(velocitySmoothed, pressed ? sampleVelocity : 0f,
				VELOCITY_SMOOTH_SPEED, dt);
		final int selected = selectedIndex();
		prevSelected = selected;

		// With no press and no selection the target is -1, and the frame ends after drawing the
		// bar without a highlight.
		final int target = pressed ? nearestSegmentIndex(mouseX) : selected;
		if (target < 0) {
			return;
		}
		final float segCenter = segmentX[target] + segmentW[target] / 2f;
		// The dragged centre is clamped to the widget's horizontal span.
		final float desiredCenter = pressed
				? Math.max((float) method_46426(), Math.min((float) (method_46426() + method_25368()), (float) mouseX))
				: segCenter;
		// Starting the spring at the desired centre keeps the pill from sliding in from zero on
		// the first frame.
		if (followerX == null) {
			followerX = new Spring1D(desiredCenter);
			stretchSpring = new Spring1D(0f);
			smoothedBaseW = segmentW[target];
		}
		followerX.step(desiredCenter, FOLLOW_STIFFNESS, FOLLOW_DAMPING, dt);

		if (pressed) {
			completing = true;
		}

		// Glow rises at speed 50 and decays at speed 10, so a press lights up quickly and fades
		// slowly.
		final float glassTarget = pressed || completing ? 1f : 0f;
		final float glowSpeed = glassTarget > clickGlow ? CLICK_GLOW_RISE_SPEED : CLICK_GLOW_DECAY_SPEED;
		clickGlow = MathUtils.approach(clickGlow, glassTarget, glowSpeed, dt);
		materialAmount = clickGlow;

		textSizeAmount = pressed
				? materialAmount
				: MathUtils.approach(textSizeAmount, 0f, TEXT_SIZE_DECAY_SPEED, dt);

		// earnedSize is only recomputed while pressed, so after release the completion phase still
		// grows to the size the hold earned.
		pressHoldTime = pressed ? pressHoldTime + dt : 0f;
		if (pressed) {
			final float holdT = Math.min(1f, pressHoldTime / HOLD_GROW_TIME);
			earnedSize = TAP_SIZE_AMOUNT + (1f - TAP_SIZE_AMOUNT) * holdT;
		}
		final float sizeTarget = pressed || completing ? earnedSize : 0f;
		final float sizeSpeed = sizeTarget > sizeAmount ? CLICK_GLOW_RISE_SPEED : CLICK_GLOW_DECAY_SPEED;
		sizeAmount = MathUtils.approach(sizeAmount, sizeTarget, sizeSpeed, dt);
		// Once glow and size both reach 99% of their targets after release, completing ends and
		// both targets drop to zero.
		if (completing && !pressed && clickGlow >= COMPLETE_THRESHOLD
				&& sizeAmount >= earnedSize * COMPLETE_THRESHOLD) {
			completing = false;
		}

		smoothedBaseW = MathUtils.approach(smoothedBaseW, segmentW[target], WIDTH_LERP_SPEED, dt);

		if (stopKick > 0f) {
			stretchSpring.velocity += stopKick;
		}
		// The stretch target follows the follower's speed: 200 px/s gives 7, under the cap of 9 *
		// uiScale.
		final float targetStretch = Math.min(MAX_STRETCH * uiScale,
				Math.abs(followerX.velocity) * STRETCH_PER_VELOCITY);
		stretchSpring.step(targetStretch, STRETCH_STIFFNESS, STRETCH_DAMPING, dt);
		// A non-finite spring state is reset rather than carried into the geometry.
		if (!Float.isFinite(stretchSpring.value)) {
			stretchSpring.value = 0f;
			stretchSpring.velocity = 0f;
		} else {
			stretchSpring.value = Math.min(stretchSpring.value, STRETCH_OVERSHOOT_CAP * uiScale);
		}

		// Inset blends from the resting highlight inset to the outward glass inset as the press grows.
		final float inset = (HIGHLIGHT_INSET + (GLASS_INSET - HIGHLIGHT_INSET) * sizeAmount) * uiScale;
		// For example, sizeAmount 0.5 gives an inset of 3 + (-9.5 * 0.5) = -1.75 before scaling.
		final float baseW = smoothedBaseW - inset * 2f;
		final float baseH = method_25364() - inset * 2f;
		final float stretch = Math.max(0f, stretchSpring.value);
		final float w = baseW + stretch;
		// Height shrinks as width stretches, but never below 80%: baseW 60 with stretch 9 gives 60
		// / 69 ≈ 0.87.
		final float heightScale = Math.max(MIN_HEIGHT_SCALE, baseW / w);
		final float h = baseH * heightScale;
		final float cx = followerX.value;
		final float cy = method_46427() + method_25364() / 2f;
		float x0 = cx - w / 2f;
		final float y0 = cy - h / 2f;

		final float overflow = EDGE_OVERFLOW_ALLOWANCE * uiScale;
		final float barLeft = method_46426() - overflow;
		final float barRight = method_46426() + method_25368() + overflow;

		// Measures how far the pill sits past either allowed edge; the bounce fires only on the
		// first frame of overflow, not while it persists.
		final float edgeOverflowAmt = Math.max(0f, barLeft - x0) + Math.max(0f, x0 - (barRight - w));
		if (edgeOverflowAmt > 0.01f && prevEdgeOverflow <= 0.01f) {
			final float excessSpeed = Math.abs(velocitySmoothed) - EDGE_BOUNCE_MIN_SPEED * uiScale;
			if (excessSpeed > 0f) {
				stretchSpring.velocity += excessSpeed * EDGE_BOUNCE_KICK_PER_VELOCITY;
			}
		}
		prevEdgeOverflow = edgeOverflowAmt;
		// After the bounce check, the pill is clamped inside the bar plus its 4 * uiScale
		// allowance.
		x0 = Math.max(barLeft, Math.min(x0, barRight - w));

		GlassStyle blended = GlassStyle.lerp(restStyle, hoverStyle, materialAmount);
		// Refraction reach, shift and bevel start only once material passes 0.85, rising to 1 at
		// 1; 0.925 gives 0.5.
		final float reachGateStart = 0.85f;
		final float reachEase = materialAmount <= reachGateStart
				? 0f
				: (materialAmount - reachGateStart) / (1f - reachGateStart);
		blended.refractionReach(hoverStyle.getRefractionReach() * reachEase);
		blended.refractionShift(hoverStyle.getRefractionShift() * reachEase);
		// Cubic easing keeps the lens weak until late: size 0.5 gives 0.125.
		final float lensEase = sizeAmount * sizeAmount * sizeAmount;
		blended.refractionStrength(hoverStyle.getRefStrength() * lensEase);
		blended.refractionFactor(1.0f + (hoverStyle.getRefFactor() - 1.0f) * lensEase);
		blended.refractionDispersion(hoverStyle.getRefDispersion() * lensEase);
		// Text scale below 0.01 snaps to none, so the label does not keep a tiny lingering scale.
		final float textEase = textSizeAmount <= TEXT_SCALE_DEAD_ZONE ? 0f : textSizeAmount;
		blended.textRefract(pressed ? 1f : 0f);
		blended.textScale(1.0f + (hoverStyle.getTextScale() - 1.0f) * textEase);
		blended = blended.scaled(uiScale).opacity(blended.getOpacity() * alpha);
		// Thickness and bevel are set after scaled(), with uiScale applied here directly.
		blended.refractionThickness(hoverStyle.getRefThickness() * uiScale * lensEase);
		blended.bevel(hoverStyle.getBevelHeight() * uiScale * reachEase);

		final float bulge = mouldBulgePx();
		// The mould pass is drawn only when the bulge exceeds 0.01 px, as a pill taller than the
		// bar by the bulge on each side.
		if (bulge > 0.01f) {
			final float mh = method_25364() + bulge * 2f;
			graphics.glass()
					.dimensions(x0, cy - mh / 2f, w, mh)
					.cornerRadius(mh / 2f)
					.style(mouldStyle.scaled(uiScale).opacity(alpha))
					.hover(barHoverAnim).extract();
		}

		// The highlight is drawn last, using the blended and scaled style.
		graphics.glass()
				.dimensions(x0, y0, w, h)
				.cornerRadius(h / 2f)
				.style(blended)
				.extract();
	}

	/**
	 * Takes a text queue mark before drawing the labels and passes it to markEarlyText afterwards,
	 * so it covers the labels queued in between.
	 */
	public void extractEarlyText(WLGraphics2D graphics) {
		final float alpha = Math.max(0f, Math.min(1f, getAlpha()));
		if (alpha <= 0.001f) {
			return;
		}
		final TextQueueMark mark = WLRenderSystem.textMark();
		extractLabels(graphics, alpha);
		WLRenderSystem.markEarlyText(mark);
	}

	private void extractLabels(WLGraphics2D graphics, float alpha) {
		final float size = TEXT_SIZE * uiScale;
		final float capHeight = size * CAP_HEIGHT_RATIO;
		final float centerY = method_46427() + method_25364() / 2f;
		// Puts the baseline half a cap height below the bar's centre, so capitals sit centred
		// vertically.
		final float top = Fonts.SFPRO_DISPLAY_MEDIUM.topForBaseline(centerY + capHeight * 0.5f, size);

		for (int i = 0; i < categories.size(); i++) {
			final String name = categories.get(i).name();
			final float textWidth = Fonts.SFPRO_DISPLAY_MEDIUM.width(name, size);
			// Each label is centred horizontally within its own segment.
			final float textX = segmentX[i] + (segmentW[i] - textWidth) / 2f;
			Fonts.SFPRO_DISPLAY_MEDIUM.extract(graphics, name, textX, top, size,
					ColorUtils.withAlpha(LABEL_COLOR(), alpha));
		}
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// Only button 0 inside the widget is handled; in the default style the selection happens
		// on release, not here.
		if (event.button() != 0 || !method_25405(event.x(), event.y())) {
			return false;
		}
		if (UiStyle.minecraft()) {
			if (onSelect != null) {
				// Minecraft style selects the nearest segment at once, without any press
				// animation.
				onSelect.accept(categories.get(nearestSegmentIndex(event.x())));
			}
			return true;
		}
		pressed = true;
		return true;
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
		// Claims drag events only while a press started in this bar is active.
		return pressed;
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		if (!pressed) {
			return false;
		}
		pressed = false;
		// The release x is not checked against the bar, so releasing outside still selects the
		// nearest end segment.
		final int landed = nearestSegmentIndex(event.x());
		if (onSelect != null) {
			onSelect.accept(categories.get(landed));
		}
		return true;
	}

	private float mouldBulgePx() {
		// Scales with sizeAmount, so the bulge appears only as a press grows.
		return MOULD_BULGE * uiScale * sizeAmount;
	}
}
