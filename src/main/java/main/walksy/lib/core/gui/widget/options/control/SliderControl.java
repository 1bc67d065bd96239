/*
 * Draws and drives a horizontal value slider: a glass track, an accent fill and a LiquidKnob, plus
 * an optional numeric text field to its right. Each frame extractInRow lays out the pieces, stores
 * the track bounds in x0, x1, y and h, and draws them. The hit tests and the drag mapping read
 * those stored bounds, so they follow the last drawn frame and hold zeros before the first one.
 * Drag calls and accepted field text both go through snap and are reported through onChange, while
 * the drawn position and text are read back from the value supplier. setAvailability blends track
 * and fill toward an inactive look and dims the field.
 */
package main.walksy.lib.core.gui.widget.options.control;

import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;
import java.util.function.DoubleSupplier;

import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.widget.AbstractTextEditWidget;
import main.walksy.lib.core.gui.widget.SearchBar;
import main.walksy.lib.core.gui.widget.options.OptionRowWidget;
import main.walksy.lib.core.platform.input.CharacterEvent;
import main.walksy.lib.core.platform.input.KeyEvent;
import main.walksy.lib.core.platform.input.MouseButtonEvent;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.utils.ColorUtils;

import net.minecraft.class_3532;

import org.lwjgl.glfw.GLFW;

public final class SliderControl {

	/**
	 * Sizes are in unscaled units and are multiplied by uiScale where used; fieldHeightRatio is a
	 * share of the row height, and maxFieldLength and allowDecimalAndSign govern what the field
	 * accepts.
	 */
	public record Metrics(float knobWidthRatio, float knobRestWidthRatio, float knobRestH, float knobPressH, float trackH, float valueReserve, float valueGap, float fieldHeightRatio, float labelSize, float fieldTextSize, float fieldTextInset, int textColor, int maxFieldLength, boolean allowDecimalAndSign, float fieldCapHeight) {

		public static final float DEFAULT_CAP_HEIGHT = 0.70F;

		/**
		 * Uses DEFAULT_CAP_HEIGHT, the share of the text size taken as cap height when centring
		 * the field text.
		 */
		public Metrics(float knobWidthRatio, float knobRestWidthRatio, float knobRestH, float knobPressH, float trackH, float valueReserve, float valueGap, float fieldHeightRatio, float labelSize, float fieldTextSize, float fieldTextInset, int textColor, int maxFieldLength, boolean allowDecimalAndSign) {
			this(knobWidthRatio, knobRestWidthRatio, knobRestH, knobPressH, trackH, valueReserve, valueGap, fieldHeightRatio, labelSize, fieldTextSize, fieldTextInset, textColor, maxFieldLength, allowDecimalAndSign, DEFAULT_CAP_HEIGHT);
		}

		/**
		 * Returns a new record with only the cap height changed.
		 */
		public Metrics withFieldCapHeight(float capHeight) {
			return new Metrics(knobWidthRatio, knobRestWidthRatio, knobRestH, knobPressH, trackH, valueReserve, valueGap, fieldHeightRatio, labelSize, fieldTextSize, fieldTextInset, textColor, maxFieldLength, allowDecimalAndSign, capHeight);
		}

		/**
		 * Options-row preset: larger knob and field text, and a 16-character field that accepts
		 * '.' and '-'.
		 */
		public static Metrics row() {
			return new Metrics(1.55F, 1.70F, 12.0F, 19.0F, 4.0F, 34.0F, 4.0F, 0.72F, 0.0F, 11.0F, 4.0F, OptionRowWidget.LABEL_COLOR(), 16, true);
		}

		/**
		 * Compact preset: smaller knob, a three-character digits-only field, and a text colour
		 * read from the current theme when this is called.
		 */
		public static Metrics popover() {
			return new Metrics(1.55F, 1.70F, 10.0F, 17.0F, 4.0F, 28.0F, 4.0F, 0.56F, 9.0F, 9.0F, 3.0F, Theme.get().label(), 3, false);
		}
	}

	private final DoubleSupplier value;
	private final double min;
	private final double max;
	private final double increment;
	private final DoubleConsumer onChange;
	private final boolean hasField;
	private final DoubleFunction<String> formatter;
	private final Metrics metrics;
	private final float uiScale;

	/**
	 * At availFade 0 the field draws at 40% of the given alpha.
	 */
	private static final float DISABLED_FIELD_DIM = 0.4F;
	/**
	 * Availability in the range 0 to 1, set by setAvailability; 1 draws normally.
	 */
	private float availFade = 1.0F;

	private final GlassStyle trackStyle;
	private final GlassStyle fillStyle;
	private final GlassStyle fieldStyle;
	private final LiquidKnob knob;
	private final ValueField field;

	/**
	 * While dragging, dragT (a share of the knob travel) drives the knob instead of the supplied
	 * value, so the knob follows the pointer rather than the snapped value.
	 */
	private boolean dragging;
	private float dragT;
	/**
	 * Track span and row band from the last extractInRow call; x1 is the track end, not the row
	 * end.
	 */
	private float x0;
	private float x1;
	private float y;
	private float h;

	public SliderControl(DoubleSupplier value, double min, double max, double increment, long fadeKeyBase, DoubleConsumer onChange, boolean hasField, DoubleFunction<String> formatter, Metrics metrics, float uiScale, Integer layerBase) {
		this.value = value;
		this.min = min;
		this.max = max;
		this.increment = increment;
		this.onChange = onChange;
		this.hasField = hasField;
		this.formatter = formatter;
		this.metrics = metrics;
		this.uiScale = uiScale;

		// Each glass piece gets its own fade key offset from fadeKeyBase: track +0, fill +1, knob
		// +2, field +3. Layers use the same offsets when layerBase is given; otherwise the knob
		// uses layer 12.
		this.trackStyle = LiquidKnob.grayTrackStyle().fadeKey(fadeKeyBase);
		this.fillStyle = LiquidKnob.accentFillStyle().fadeKey(fadeKeyBase + 1L);
		this.fieldStyle = SearchBar.defaultStyle().fadeKey(fadeKeyBase + 3L);
		if (layerBase != null) {
			this.trackStyle.layer(layerBase);
			this.fillStyle.layer(layerBase + 1);
			this.fieldStyle.layer(layerBase + 3);
		}
		int knobLayer = layerBase != null ? layerBase + 2 : 12;
		// The knob starts at the position of the current value.
		this.knob = new LiquidKnob((float) value01(value.getAsDouble()), metrics.knobWidthRatio(), uiScale, fadeKeyBase + 2L, knobLayer).restWidthRatio(metrics.knobRestWidthRatio());
		// Without a field this stays null; each public field method and extractField check
		// hasField first.
		this.field = hasField ? new ValueField() : null;
	}

	/**
	 * Maps a value to its share of the range, passed through class_3532.method_15350 with bounds 0
	 * and 1; min 0, max 10, v 2.5 gives 0.25. An empty or inverted range returns 0 instead of
	 * dividing by zero or a negative span.
	 */
	private double value01(double v) {
		return max > min ? class_3532.method_15350((v - min) / (max - min), 0.0D, 1.0D) : 0.0D;
	}

	/**
	 * Limits raw to the range, rounds to a whole number of increments counted from min, then
	 * limits again because rounding up can pass max. With min 0, max 10, increment 4: raw 9 gives
	 * 2.25 steps, rounded to 2, so 8; raw 10 gives 2.5, rounded to 3, so 12, limited back to 10. A
	 * zero or negative increment skips stepping.
	 */
	private double snap(double raw) {
		double clamped = Math.max(min, Math.min(max, raw));
		if (increment <= 0.0D) return clamped;
		long steps = Math.round((clamped - min) / increment);
		return Math.max(min, Math.min(max, min + steps * increment));
	}

	/**
	 * A track share 0.5 over 0 to 10 with increment 4 gives 5, which snaps to one step, so 4.
	 */
	private double fromT(float t) {
		return snap(min + class_3532.method_15363(t, 0.0F, 1.0F) * (max - min));
	}

	/**
	 * The knob centre travels between the track ends inset by half of knobRestH × knobWidthRatio ×
	 * uiScale; with row metrics at scale 1 that is 12 × 1.55 / 2 = 9.3 on each side.
	 */
	private float travelMin() {
		return x0 + (metrics.knobRestH() * metrics.knobWidthRatio() * uiScale) / 2.0F;
	}

	private float travelMax() {
		return x1 - (metrics.knobRestH() * metrics.knobWidthRatio() * uiScale) / 2.0F;
	}

	/**
	 * Mouse x as a share of knob travel; with row metrics at scale 1 and a track from 0 to 100,
	 * travel runs 9.3 to 90.7, so mouse x 50 gives 0.5.
	 */
	private float tAt(double mouseX) {
		float min = travelMin(), max = travelMax();
		return class_3532.method_15363((float) ((mouseX - min) / (max - min)), 0.0F, 1.0F);
	}

	/**
	 * Tests the whole row height, not just the thin track.
	 */
	public boolean isOverTrack(double mouseX, double mouseY) {
		return mouseX >= x0 && mouseX <= x1 && mouseY >= y && mouseY <= y + h;
	}

	/**
	 * Right and bottom edges are exclusive here, unlike isOverTrack.
	 */
	public boolean isOverField(double mouseX, double mouseY) {
		return hasField && mouseX >= field.method_46426() && mouseX < field.method_46426() + field.method_25368() && mouseY >= field.method_46427() && mouseY < field.method_46427() + field.method_25364();
	}

	public boolean isDragging() {
		return dragging;
	}

	/**
	 * Pressing reports a value at once, so a click on the track jumps there without any movement.
	 */
	public void startDrag(double mouseX) {
		dragging = true;
		dragT = tAt(mouseX);
		onChange.accept(fromT(dragT));
	}

	public void dragTo(double mouseX) {
		dragT = tAt(mouseX);
		onChange.accept(fromT(dragT));
	}

	/**
	 * Only ends the drag; no value is reported here, since dragTo already sent the last one.
	 */
	public void release() {
		dragging = false;
	}

	public boolean isFieldFocused() {
		return hasField && field.method_25370();
	}

	public void setFieldFocused(boolean focused) {
		if (hasField) field.method_25365(focused);
	}

	public void fieldClicked(MouseButtonEvent event, boolean doubleClick) {
		if (hasField) field.onClick(event, doubleClick);
	}

	public boolean fieldDragged(MouseButtonEvent event, double dragX, double dragY) {
		return hasField && field.mouseDragged(event, dragX, dragY);
	}

	public boolean fieldKeyPressed(KeyEvent event) {
		return hasField && field.keyPressed(event);
	}

	public boolean fieldCharTyped(CharacterEvent event) {
		return hasField && field.charTyped(event);
	}

	/**
	 * The knob is updated before the fill is sized, so the fill ends at the knob's current
	 * animated position rather than at its target.
	 */
	private void extractTrackFillKnob(WLGraphics2D graphics, float dt, float x0, float trackY, float trackX1, float trackH, float alpha) {
		graphics.glass().dimensions(x0, trackY, trackX1 - x0, trackH).cornerRadius(trackH / 2.0F).style(trackMaterial().scaled(uiScale).opacity(alpha)).extract();

		// During a drag the target is the pointer's unsnapped share.
		float knobTarget = dragging ? dragT : (float) value01(value.getAsDouble());
		knob.extract(graphics, dt, knobTarget, dragging, dragging, travelMin(), travelMax(), trackY + trackH / 2.0F, metrics.knobRestH() * uiScale, metrics.knobPressH() * uiScale, alpha);

		// Fill runs from the track start to the knob centre; travel 9.3 to 90.7 with the knob at
		// 0.25 and x0 0 gives 9.3 + 81.4 × 0.25 = 29.65.
		float fillW = travelMin() + (travelMax() - travelMin()) * class_3532.method_15363(knob.position01(), 0.0F, 1.0F) - x0;
		graphics.glass().dimensions(x0, trackY, Math.max(0.0F, fillW), trackH).cornerRadius(trackH / 2.0F).style(fillMaterial().scaled(uiScale).opacity(alpha)).extract();
	}

	/**
	 * Clamps to 0..1 and passes the amount on to the knob.
	 */
	public void setAvailability(float amount) {
		this.availFade = Math.max(0.0F, Math.min(1.0F, amount));
		knob.setAvailability(availFade);
	}

	/**
	 * At or near 1 returns the stored style; at or near 0 an inactive style tinted with the
	 * theme's trackFillSolid; between them a blend weighted by availFade. The layer and fade key
	 * are copied onto the resulting style so it keeps the track's layer and fade key.
	 */
	private GlassStyle trackMaterial() {
		if (availFade >= 0.999F) return trackStyle;
		GlassStyle off = GlassStyle.inactive(trackStyle).tint(Theme.get().trackFillSolid(), Theme.tintAlpha(0.90F));
		GlassStyle blend = availFade <= 0.001F ? off : GlassStyle.lerp(off, trackStyle, availFade);
		blend.layer(trackStyle.getLayer());
		if (trackStyle.hasFadeKey()) blend.fadeKey(trackStyle.getFadeKey());
		return blend;
	}

	/**
	 * Same scheme as trackMaterial, applied to the accent fill.
	 */
	private GlassStyle fillMaterial() {
		if (availFade >= 0.999F) return fillStyle;
		GlassStyle off = GlassStyle.inactive(fillStyle).tint(Theme.get().trackFillSolid(), Theme.tintAlpha(0.90F));
		GlassStyle blend = availFade <= 0.001F ? off : GlassStyle.lerp(off, fillStyle, availFade);
		blend.layer(fillStyle.getLayer());
		if (fillStyle.hasFadeKey()) blend.fadeKey(fillStyle.getFadeKey());
		return blend;
	}

	/**
	 * Has to run each frame for the hit tests to match what is drawn. The track ends valueReserve
	 * short of x1 and is centred vertically; the field spans from valueGap past the track end to
	 * x1. With row metrics at scale 1 and x1 200, the track ends at 166 and the field runs 170 to
	 * 200.
	 */
	public void extractInRow(WLGraphics2D graphics, float dt, float x0, float x1, float rowY, float rowHeight, float alpha, int mouseX, int mouseY, float delta) {
		float trackX1 = x1 - metrics.valueReserve() * uiScale;
		float trackH = metrics.trackH() * uiScale;
		float trackY = rowY + (rowHeight - trackH) / 2.0F;
		this.x0 = x0;
		this.x1 = trackX1;
		this.y = rowY;
		this.h = rowHeight;

		extractTrackFillKnob(graphics, dt, x0, trackY, trackX1, trackH, alpha);

		float fieldX0 = trackX1 + metrics.valueGap() * uiScale;
		float fieldX1 = x1;
		float fieldH = rowHeight * metrics.fieldHeightRatio();
		float fieldY0 = rowY + (rowHeight - fieldH) / 2.0F;
		extractField(graphics, mouseX, mouseY, delta, fieldX0, fieldY0, fieldX1 - fieldX0, fieldH, alpha);
	}

	private void extractField(WLGraphics2D graphics, int mouseX, int mouseY, float delta, float fieldX0, float fieldY0, float fieldW, float fieldH, float alpha) {
		if (!hasField) return;
		// Widget geometry is whole pixels, so the float layout is rounded.
		field.method_46421(Math.round(fieldX0));
		field.method_46419(Math.round(fieldY0));
		field.method_25358(Math.round(fieldW));
		field.method_53533(Math.round(fieldH));
		// Only while unfocused is the text rewritten from the supplied value, so what the user is
		// typing is left in place.
		if (!field.method_25370()) field.setValue(formatter.apply(value.getAsDouble()));
		// Opacity factor runs from 0.4 to 1 with availability; availFade 0.5 gives 0.4 + 0.6 × 0.5
		// = 0.7 of alpha.
		field.method_25350(alpha * (DISABLED_FIELD_DIM + (1.0F - DISABLED_FIELD_DIM) * availFade));
		graphics.widget(field, mouseX, mouseY, delta);
	}

	/**
	 * Text field editing the slider's value; as an inner class it uses the slider's metrics, field
	 * style and snap.
	 */
	private final class ValueField extends AbstractTextEditWidget {

		ValueField() {
			// Starts at 1×1 at the origin; extractField sets the real bounds each frame.
			super(0, 0, 1, 1);
			setMaxLength(metrics.maxFieldLength());
		}

		@Override
		protected void insertText(String raw) {
			// Keeps only digits, plus '.' and '-' when the metrics allow them, so pasted "1,5"
			// becomes "15".
			StringBuilder filtered = new StringBuilder(raw.length());
			boolean allowDecimalAndSign = metrics.allowDecimalAndSign();
			for (int i = 0; i < raw.length(); i++) {
				char c = raw.charAt(i);
				if (Character.isDigit(c) || (allowDecimalAndSign && (c == '.' || c == '-'))) filtered.append(c);
			}
			super.insertText(filtered.toString());
		}

		@Override
		protected void onTextChanged() {
			// Partial inputs such as "-" or "." are skipped so typing does not jump the value, and
			// text that fails to parse, like "1-2", is skipped as well. Out-of-range input is
			// snapped: typing 50 with max 10 reports 10, while the text keeps showing 50 until
			// focus is lost.
			String text = getValue().replaceAll("[^0-9.+-]", "");
			if (text.isEmpty() || text.equals("-") || text.equals(".") || text.equals("-.")) return;
			double parsed;
			try {
				parsed = Double.parseDouble(text);
			} catch (NumberFormatException ignored) {
				return;
			}
			onChange.accept(snap(parsed));
		}

		@Override
		protected void extract(WLGraphics2D graphics, int mouseX, int mouseY, float delta) {
			float alpha = Math.max(0.0F, Math.min(1.0F, getAlpha()));
			// Nothing is drawn when the field is close to fully transparent.
			if (alpha <= 0.001F) return;

			float dt = WLRenderSystem.frameDeltaSeconds();
			extractFieldGlass(graphics, fieldStyle, alpha, uiScale, dt);

			float inset = metrics.fieldTextInset() * uiScale;
			float textStartX = method_46426() + inset;
			float innerWidth = Math.max(4.0F, method_25368() - inset * 2.0F);
			// Text size is capped at 55% of the field height so it fits short fields.
			float size = Math.min(metrics.fieldTextSize() * uiScale, method_25364() * 0.55F);
			String visible = layoutText(textStartX, innerWidth, size);

			float capHeight = size * metrics.fieldCapHeight();
			// Placing the baseline half a cap height below the vertical centre centres the
			// capitals in the field.
			float baseline = method_46427() + method_25364() / 2.0F + capHeight * 0.5F;
			float textTop = Fonts.SFPRO_DISPLAY.topForBaseline(baseline, size);
			if (!visible.isEmpty()) Fonts.SFPRO_DISPLAY.extract(graphics, visible, textStartX, textTop, size, ColorUtils.withAlpha(metrics.textColor(), alpha));

			extractCaretAndSelection(graphics, "", textStartX, size, alpha, uiScale);
		}

		@Override
		public boolean keyPressed(KeyEvent event) {
			if (handleCommonKeyPress(event)) return true;
			if (method_25370() && field_22763) {
				switch (event.key()) {
					// Enter, keypad Enter and Escape only drop focus; the next frame refills the
					// text from the supplied value, and values already reported while typing stay
					// in effect.
					case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER, GLFW.GLFW_KEY_ESCAPE -> {
						method_25365(false);
						return true;
					}
					default -> {
					}
				}
			}
			return false;
		}
	}
}
