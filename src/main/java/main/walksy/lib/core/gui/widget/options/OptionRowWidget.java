/*
 * Draws one settings row for an Option: its name, an optional reset control, a control area that
 * subclasses draw through extractControl, and an optional description band at the bottom. The
 * row's height is the base height passed to method_53533, plus the description height and any
 * extra band a subclass adds. revalidateSize recomputes that height from the stored base. Each
 * frame, extract advances the availability and reset animations, draws in a fixed order and stores
 * the reset hit box, which interceptClick then tests. Popover requests and description focus go
 * out through the RowContext callbacks.
 */
package main.walksy.lib.core.gui.widget.options;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.api.config.option.OptionDescription;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.liquid.LiquidRect;
import main.walksy.lib.core.gui.modal.PopoverHost;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.widget.ScrollPanel;
import main.walksy.lib.core.gui.widget.WLWidget;
import main.walksy.lib.core.platform.input.MouseButtonEvent;
import main.walksy.lib.core.render.Cursors;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.texture.Icons;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.MathUtils;

import net.minecraft.class_3532;

import org.jetbrains.annotations.Nullable;

/**
 * Subclasses supply only the control drawing, and may override the height, alpha, dimming and
 * layout hooks below.
 */
public abstract class OptionRowWidget<T> extends WLWidget implements ScrollPanel.Revalidating, ScrollPanel.ClickInterceptor {

	public static final float LABEL_SIZE = Type.SUBHEADLINE.size();

	protected static final float PADDING = 8f;

	protected static final float DESCRIPTION_SIZE = Type.FOOTNOTE.size();
	protected static final float DESCRIPTION_TOP_GAP = 1f;
	protected static final float DESCRIPTION_LINE_SPACING = 1.28f;
	protected static final float DESCRIPTION_BOTTOM_GAP = 4f;
	/**
	 * Fixed band height, before scaling, for RENDER descriptions, whatever their content.
	 */
	private static final float DESCRIPTION_RENDER_HEIGHT = 40f;

	private static final float AVAIL_SPEED = 10f;
	/**
	 * Lowest brightness factor for an unavailable row: availAnim runs from 0.4 at availFade 0 to 1
	 * at availFade 1, so a half-faded row gets 0.4 + 0.6 * 0.5 = 0.7.
	 */
	private static final float AVAIL_DIM = 0.4f;

	private static final float RESET_GAP = 5f;
	private static final float RESET_SIZE_RATIO = 1.1f;
	private static final float RESET_SPEED = 14f;
	/**
	 * Extra margin, scaled, added on every side of the reset icon's hit box.
	 */
	private static final float RESET_SLOP = 3f;

	protected final Option<T> option;
	protected final RowContext ctx;
	protected final float uiScale;

	private int baseHeight;

	private float availAnim = 1f;

	/**
	 * Eased toward 1 when the option is available and toward 0 when it is not; availAnim is
	 * derived from it each frame.
	 */
	private float availFade = 1f;

	/**
	 * Wrapped description lines, reused while both the text and the wrap width match the two
	 * fields below.
	 */
	private List<String> descriptionCache;
	private float descriptionCacheWidth = -1f;
	private String descriptionCacheText;

	private float resetAnim;
	private float resetHover;

	/**
	 * Reset hit box in screen coordinates, written during drawing and read by interceptClick on
	 * the next click; setting resetX1 equal to resetX0 leaves a box of zero width that no point
	 * can hit.
	 */
	private float resetX0;
	private float resetY0;
	private float resetX1;
	private float resetY1;

	@Nullable
	private BooleanSupplier resetChanged;

	@Nullable
	private Runnable resetAction;

	@Nullable
	private String resetLabel;

	private float resetRightInset;

	@Nullable
	private Integer labelColorOverride;

	/**
	 * A non-null label switches the round reset icon for a text chip placed rightInset (scaled)
	 * from the row's right edge. changed decides whether the chip is enabled, and action replaces
	 * the option's own reset.
	 */
	public void setResetButton(String label, float rightInset, BooleanSupplier changed, Runnable action) {
		this.resetLabel = label;
		this.resetRightInset = rightInset;
		this.resetChanged = changed;
		this.resetAction = action;
	}

	public void setLabelColor(@Nullable Integer color) {
		this.labelColorOverride = color;
	}

	public static int LABEL_COLOR() {
		return Theme.get().label();
	}

	protected static int LABEL_COLOR_DISABLED() {
		return Theme.get().tertiaryLabel();
	}

	protected OptionRowWidget(Option<T> option, RowContext ctx, int x, int y, int width, int height) {
		super(x, y, width, height);
		this.option = option;
		this.ctx = ctx;
		this.uiScale = WLScreen.uiScaleFactor();
		// Goes through the override below, so that baseHeight is recorded and the description
		// height is added from the start.
		this.method_53533(height);
	}

	@Override
	public void method_53533(int height) {
		// Without an option, the height passes through unchanged and baseHeight is left as it is.
		if (this.option == null) {
			super.method_53533(height);
			return;
		}
		this.baseHeight = height;
		// Adds the derived bands to the base, so the row grows downward to hold them.
		super.method_53533(height + Math.round(descriptionHeight() + extraBandHeight()));
	}

	@Override
	public void revalidateSize() {
		// Starts again from baseHeight rather than the current height, so repeated revalidation
		// does not stack the description height.
		method_53533(this.baseHeight);
	}

	protected float extraBandHeight() {
		return 0f;
	}

	protected final float bandAlpha() {
		return class_3532.method_15363(getAlpha(), 0f, 1f);
	}

	protected final float extraBandTop() {
		return method_46427() + rowLabelHeight();
	}

	/**
	 * Example at uiScale 1: a RENDER description gives 1 + 40 + 4 = 45. A TEXT description of n
	 * lines gives 1 + n * footnote size * 1.28 + 4. Empty text or a missing renderer gives 0, so
	 * the row gets no band.
	 */
	protected final float descriptionHeight() {
		OptionDescription description = (this.option == null) ? null : this.option.getDescription();
		if (description == null) return 0f;
		if (description.getType() == OptionDescription.Type.RENDER) {
			if (description.getRenderer() == null) return 0f;
			return DESCRIPTION_TOP_GAP * uiScale + DESCRIPTION_RENDER_HEIGHT * uiScale + DESCRIPTION_BOTTOM_GAP * uiScale;
		}
		List<String> lines = descriptionLines();
		if (lines.isEmpty()) return 0f;
		return DESCRIPTION_TOP_GAP * uiScale + lines.size() * DESCRIPTION_SIZE * uiScale * DESCRIPTION_LINE_SPACING
			+ DESCRIPTION_BOTTOM_GAP * uiScale;
	}

	private List<String> descriptionLines() {
		OptionDescription description = (this.option == null) ? null : this.option.getDescription();
		if (description == null || description.getType() != OptionDescription.Type.TEXT || description.getText() == null) return List.of();
		String text = description.getText().get();
		if (text == null || text.isBlank()) return List.of();
		float width = descriptionWidth();
		// The text is fetched from the supplier on every call, and it is rewrapped only if it or
		// the wrap width changed since the last call.
		if (descriptionCache != null && descriptionCacheWidth == width && text.equals(descriptionCacheText)) return descriptionCache;
		descriptionCacheText = text;
		descriptionCacheWidth = width;
		descriptionCache = wrapDescription(text, width);
		return descriptionCache;
	}

	private float descriptionWidth() {
		// Spans from the left padding to the start of the control area; at width 200 and uiScale 1
		// that is 200 * 0.55 - 8 = 102. It is kept at 1 or more so that wrapping always has a
		// positive limit.
		return Math.max(1f, controlAreaX() - (method_46426() + PADDING * uiScale));
	}

	private List<String> wrapDescription(String text, float maxWidth) {
		return wrapAt(text, maxWidth, DESCRIPTION_SIZE * uiScale);
	}

	/**
	 * Greedy wrap. Each newline starts a new paragraph (the -1 keeps trailing empty ones), and
	 * words are added to a line until the measured width would pass maxWidth. A single word wider
	 * than maxWidth still gets its own line, since a break is only made after a non-empty line.
	 * The returned list cannot be modified.
	 */
	protected final List<String> wrapAt(String text, float maxWidth, float size) {
		List<String> lines = new ArrayList<>();
		for (String paragraph : text.split("\n", -1)) {
			StringBuilder line = new StringBuilder();
			for (String word : paragraph.split(" ")) {
				String candidate = line.isEmpty() ? word : line + " " + word;
				if (!line.isEmpty() && Fonts.SFPRO_DISPLAY.width(candidate, size) > maxWidth) {
					lines.add(line.toString());
					line = new StringBuilder(word);
				} else {
					line = new StringBuilder(candidate);
				}
			}
			lines.add(line.toString());
		}
		return List.copyOf(lines);
	}

	private void extractDescription(WLGraphics2D graphics) {
		OptionDescription description = option.getDescription();
		if (description == null) return;
		float height = descriptionHeight();
		if (height <= 0f) return;

		// The description fills the bottom of the row, below the label row and any extra band, so
		// its top is measured back from the row's bottom edge.
		float top = method_46427() + method_25364() - height + DESCRIPTION_TOP_GAP * uiScale;
		float x = method_46426() + PADDING * uiScale;

		if (description.getType() == OptionDescription.Type.RENDER) {
			int bandH = Math.round(DESCRIPTION_RENDER_HEIGHT * uiScale);
			// Clips the renderer to the band so that it cannot draw over neighbouring rows.
			graphics.enableScissor(Math.round(x), Math.round(top), Math.round(x + descriptionWidth()), Math.round(top) + bandH);
			try {
				description.getRenderer().accept(graphics,
					new OptionDescription.Panel(Math.round(x), Math.round(top), Math.round(descriptionWidth()), bandH));
			} catch (RuntimeException e) {
				// A renderer that throws just skips its band for this frame; the finally block
				// still removes the clip.
				return;
			} finally {
				graphics.disableScissor();
			}
			return;
		}

		float size = DESCRIPTION_SIZE * uiScale;
		float lineHeight = size * DESCRIPTION_LINE_SPACING;
		// Dims with the row's availability unless a subclass turns dimming off.
		int color = ColorUtils.withAlpha(Theme.get().secondaryLabel(), bandAlpha() * (dimsDescription() ? availAnim : 1f));
		float y = top;
		for (String line : descriptionLines()) {
			Fonts.SFPRO_DISPLAY.extract(graphics, line, x,
				Fonts.SFPRO_DISPLAY.topForBaseline(y + size * 0.8f, size), size, color);
			y += lineHeight;
		}
	}

	protected final boolean openPopover(LiquidRect anchor, PopoverHost.PopoverContent content) {
		if (ctx != null && ctx.onOpenPopover() != null) {
			ctx.onOpenPopover().accept(anchor, content);
			return true;
		}
		return false;
	}

	protected final void closePopover() {
		if (ctx != null && ctx.onClosePopover() != null) ctx.onClosePopover().run();
	}

	@Override
	protected final void extract(WLGraphics2D graphics, int mouseX, int mouseY, float partialTick) {
		float dt = WLRenderSystem.frameDeltaSeconds();

		// A popover panel over the pointer cancels hover, so rows under overlays do not react.
		boolean hovered = method_49606() && field_22763 && !coveredByOverlay(mouseX, mouseY);
		boolean available = option.isAvailable();
		// The availability animation advances before the early return below, so a row that is
		// fading out keeps animating even while invisible.
		availFade = MathUtils.approach(availFade, available ? 1f : 0f, AVAIL_SPEED, dt);
		availAnim = AVAIL_DIM + (1f - AVAIL_DIM) * availFade;
		// Reported on every hovered frame, not only when hover begins.
		if (hovered && ctx != null && ctx.onFocusDescription() != null) ctx.onFocusDescription().accept(option);
		float alpha = class_3532.method_15363(getAlpha(), 0f, 1f) * availAnim;
		if (alpha <= 0.001f) return;

		float labelSize = LABEL_SIZE * uiScale;
		float capHeight = labelSize * 0.59043f;
		// Centres the label vertically in the label row, not the whole row, so the description and
		// extra bands do not move it.
		float baseline = method_46427() + rowLabelHeight() / 2f + capHeight * 0.5f;
		float textTop = Fonts.SFPRO_DISPLAY.topForBaseline(baseline, labelSize);
		int labelColor = available
			? (labelColorOverride == null ? LABEL_COLOR() : labelColorOverride)
			: LABEL_COLOR_DISABLED();
		Fonts.SFPRO_DISPLAY.extract(graphics, option.getName(), method_46426() + PADDING * uiScale,
			textTop, labelSize, ColorUtils.withAlpha(labelColor, labelAlpha(alpha)));

		float labelRight = method_46426() + PADDING * uiScale + Fonts.SFPRO_DISPLAY.width(option.getName(), labelSize);
		// The reset icon sits just after the label text, centred on the same line.
		extractResetMark(graphics, labelRight, baseline - capHeight * 0.5f, labelSize, mouseX, mouseY, dt, alpha, available);

		// Draw order: label, reset mark, control, then description.
		extractControl(graphics, mouseX, mouseY, dt, alpha, available);

		extractDescription(graphics);
	}

	private boolean resettable(boolean available) {
		// With a custom action, only the supplied check decides, and availability is ignored.
		if (resetAction != null) return resetChanged.getAsBoolean();
		return available && option.canReset() && option.hasChanged();
	}

	private void extractResetChip(WLGraphics2D graphics, float centerY, int mouseX, int mouseY, float dt, float alpha) {
		boolean enabled = resetChanged.getAsBoolean();
		// The chip is always shown, so its animation is held at full, which lets interceptClick
		// accept clicks on it.
		resetAnim = 1f;

		float size = Type.CAPTION1.size() * uiScale;
		float w = Fonts.SFPRO_DISPLAY_MEDIUM.width(resetLabel, size) + 11f * uiScale;
		float h = size * 1.7f;

		float x1 = method_46426() + method_25368() - resetRightInset * uiScale;
		float x0 = x1 - w;
		float y0 = centerY - h / 2f;
		resetX0 = x0;
		resetY0 = y0;
		// A disabled chip is still drawn but its hit box is collapsed.
		resetX1 = enabled ? x1 : x0;
		resetY1 = y0 + h;

		boolean hovered = enabled && !PopoverHost.anyOpen()
			&& mouseX >= x0 && mouseX < x1 && mouseY >= y0 && mouseY < y0 + h;
		WLRenderSystem.cursors().requestIf(hovered, Cursors.Cursor.POINTER);
		resetHover = MathUtils.approach(resetHover, hovered ? 1f : 0f, RESET_SPEED, dt);

		int ink = Theme.get().isDark() ? 0xFFFFFF : 0x000000;
		float fillAlpha = enabled ? 0.10f + 0.12f * resetHover : 0.05f;
		// Fill alpha byte example: at hover 0 it is round(0.10 * 255) = 26; at full hover it is
		// round(0.22 * 255) = 56. It is then scaled by the row alpha.
		int fill = ColorUtils.withAlpha((Math.round(fillAlpha * 255f) << 24) | ink, alpha);
		graphics.fillRoundedGradient(x0, y0, x1, y0 + h, fill, fill, fill, fill, h * 0.34f);

		int text = ColorUtils.withAlpha(enabled ? Theme.get().label() : Theme.get().tertiaryLabel(), alpha);
		float top = Fonts.SFPRO_DISPLAY_MEDIUM.topForBaseline(centerY + size * 0.59043f * 0.5f, size);
		Fonts.SFPRO_DISPLAY_MEDIUM.extract(graphics, resetLabel,
			x0 + (w - Fonts.SFPRO_DISPLAY_MEDIUM.width(resetLabel, size)) / 2f, top, size, text);
	}

	private void extractResetMark(WLGraphics2D graphics, float labelRight, float centerY, float labelSize,
								  int mouseX, int mouseY, float dt, float alpha, boolean available) {
		if (resetLabel != null) {
			extractResetChip(graphics, centerY, mouseX, mouseY, dt, alpha);
			return;
		}
		boolean show = resettable(available);
		resetAnim = MathUtils.approach(resetAnim, show ? 1f : 0f, RESET_SPEED, dt);
		// Once fully faded out, the hit box is collapsed so that a click there does nothing.
		if (resetAnim <= 0.001f) {
			resetX1 = resetX0;
			return;
		}

		float size = labelSize * RESET_SIZE_RATIO;
		float x = labelRight + RESET_GAP * uiScale;
		float y = centerY - size / 2f;

		float slop = RESET_SLOP * uiScale;
		resetX0 = x - slop;
		resetY0 = y - slop;
		resetX1 = x + size + slop;
		resetY1 = y + size + slop;
		boolean hovered = show && !PopoverHost.anyOpen()
			&& mouseX >= resetX0 && mouseX < resetX1 && mouseY >= resetY0 && mouseY < resetY1;
		WLRenderSystem.cursors().requestIf(hovered, Cursors.Cursor.POINTER);
		resetHover = MathUtils.approach(resetHover, hovered ? 1f : 0f, RESET_SPEED, dt);

		int color = ColorUtils.lerpColor(Theme.get().tertiaryLabel(), Theme.get().label(), resetHover);
		Icons.RESET.extract(graphics, x, y, size, ColorUtils.withAlpha(color, alpha * resetAnim));
	}

	@Override
	public boolean interceptClick(MouseButtonEvent event) {
		// Clicks count only when the mark is at least half faded in, no popover is open, a reset
		// is possible now, and the point falls inside the box stored at the last draw.
		if (resetAnim < 0.5f || PopoverHost.anyOpen() || !resettable(option.isAvailable())) return false;
		if (event.x() < resetX0 || event.x() >= resetX1 || event.y() < resetY0 || event.y() >= resetY1) return false;

		if (resetAction != null) {
			resetAction.run();
			return true;
		}

		// The default reset restores the option, runs its change handling, then resets and saves
		// any linked HUD space so that the stored layout matches.
		option.reset();
		option.runChange();
		if (option.getHudSpace() != null) {
			option.getHudSpace().reset();
			WalksyLib.getInstance().getHudSpaces().save();
		}
		return true;
	}

	protected abstract void extractControl(WLGraphics2D graphics, int mouseX, int mouseY, float dt, float alpha, boolean available);

	protected float rowLabelHeight() {
		// Label row height: the full height, capped at 22 scaled units.
		return Math.min(method_25364(), 22f * uiScale);
	}

	protected float labelAlpha(float alpha) {
		return alpha;
	}

	protected boolean dimsDescription() {
		return true;
	}

	protected final boolean isInteractive() {
		return field_22763 && option.isAvailable();
	}

	protected final float availability() {
		return availFade;
	}

	protected static boolean coveredByOverlay(double mouseX, double mouseY) {
		return PopoverHost.anyPanelContains(mouseX, mouseY);
	}

	protected final boolean isOverRow(double mouseX, double mouseY) {
		// True only over the label row, not the description or extra bands below it.
		return mouseX >= method_46426() && mouseX < method_46426() + method_25368()
			&& mouseY >= method_46427() && mouseY < method_46427() + rowLabelHeight();
	}

	protected float controlAreaX() {
		// Controls start at 55% of the row width. At width 200, x 0 and uiScale 1, the area runs
		// from 110 to 192, so controlAreaWidth is 82.
		return method_46426() + method_25368() * 0.55f;
	}

	protected float controlAreaWidth() {
		return method_46426() + method_25368() - PADDING * uiScale - controlAreaX();
	}
}
