package main.walksy.lib.core.gui.widget;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;

import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.WalksyLibPanelScreen;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.mods.Mod;
import main.walksy.lib.core.platform.input.MouseButtonEvent;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.render.texture.Icons;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.MathUtils;

import net.minecraft.class_2960;
import net.minecraft.class_3532;

public class ModWidget extends WLWidget {

	private static final AtomicLong FADE_KEYS = new AtomicLong(3804430L);

	private static final float HOVER_SPEED = 14f;
	private static final float HOVER_HIGHLIGHT = 0.45f;
	private static final float ICON_SIZE = 13f;
	private static final float ICON_CORNER_RADIUS = 4f;
	private static final float ROW_CORNER_RADIUS = 5f;
	private static final float TEXT_SIZE = Type.SUBHEADLINE.size();
	private static final float ICON_GAP = 6f;
	private static final float MARKER_SIZE = 10f;
	private static final float MARKER_GAP = 5f;
	private static final float MARQUEE_START_HOLD = 0.6f;
	private static final float MARQUEE_SPEED = 20f;
	private static final float MARQUEE_GAP = 28f;

	private final Mod mod;
	/** Optional text shown beside the icon in place of the mod's display name. */
	private final String label;
	/** When true and no glyph is given, the row draws the mod's icon. */
	private final boolean showIcon;
	/** Optional vector glyph drawn before the label text. */
	private final Icons.Icon glyph;
	private final Consumer<Mod> onSelect;
	private final Supplier<Mod> selectedModSupplier;
	private java.util.function.IntSupplier labelColor = () -> Theme.get().label();
	/** When set, a green update icon is drawn while this mod has an outdated version. */
	private boolean updateMarker;
	private final float uiScale;
	private final float iconSize;
	private final float iconCornerRadius;
	private final float rowCornerRadius;
	private final float textSize;
	private final float iconGap;
	private float hoverAnim;
	private float marqueeClock;

	public ModWidget(Mod mod, Consumer<Mod> onSelect, Supplier<Mod> selectedModSupplier, int x, int y, int width, int height) {
		this(mod, onSelect, selectedModSupplier, null, true, null, x, y, width, height);
	}

	public ModWidget(Mod mod, Consumer<Mod> onSelect, Supplier<Mod> selectedModSupplier, String label, Icons.Icon glyph, int x, int y, int width, int height) {
		this(mod, onSelect, selectedModSupplier, label, false, glyph, x, y, width, height);
	}

	public ModWidget(Mod mod, Consumer<Mod> onSelect, Supplier<Mod> selectedModSupplier, String label, boolean showIcon, Icons.Icon glyph, int x, int y, int width, int height) {
		super(x, y, width, height);
		this.label = label;
		this.showIcon = showIcon;
		this.glyph = glyph;
		this.mod = mod;
		this.onSelect = onSelect;
		this.selectedModSupplier = selectedModSupplier;
		this.uiScale = WLScreen.uiScaleFactor();
		this.iconSize = ICON_SIZE * uiScale;
		this.iconCornerRadius = ICON_CORNER_RADIUS * uiScale;
		this.rowCornerRadius = ROW_CORNER_RADIUS * uiScale;
		this.textSize = TEXT_SIZE * uiScale;
		this.iconGap = ICON_GAP * uiScale;
	}

	public ModWidget labelColor(java.util.function.IntSupplier color) {
		this.labelColor = color;
		return this;
	}

	/** Flags this row with a green update icon while its mod has an outdated version. */
	public ModWidget withUpdateMarker() {
		this.updateMarker = true;
		return this;
	}

	private boolean hasUpdate() {
		if (!updateMarker) return false;
		main.walksy.lib.core.mods.remote.ModUpdate update =
				main.walksy.lib.core.WalksyLib.getInstance().getModUpdates().of(mod);
		return update != null && update.isOutdated();
	}

	/**
	 * A glass style for a selectable sidebar row: a copy of
	 * {@link WalksyLibPanelScreen#sidebarStyle()} with a six-pixel refraction, layer 6,
	 * a fresh fade key, the theme's selected-row tint at its configured alpha, and every
	 * other effect (rim light, inner shadow, edge darkening, fresnel, glare, bright edge,
	 * shadow) turned off.
	 */
	public static GlassStyle rowStyle() {
		return WalksyLibPanelScreen.sidebarStyle()
				.copy()
				.refractionThickness(6f)
				.layer(6)
				.fadeKey(FADE_KEYS.incrementAndGet())
				.tint(Theme.get().selectedRowTint(), Theme.get().selectedRowTintAlpha())
				.rimLight(Theme.get().rimLightColor(), 0f)
				.innerShadow(0f)
				.edgeDarken(Theme.get().edgeDarkenColor(), 0f)
				.fresnelFactor(0f)
				.fresnelRange(0f)
				.glareFactor(0f)
				.glareRange(0f)
				.brightEdge(0f)
				.shadow(0f, 0f, 0f, 0f)
				.shadowColor(Theme.get().shadowColor(), 0f);
	}

	/**
	 * Draws the theme-tinted wash that marks a hovered or selected sidebar row.
	 * {@code amount} is 0..1 and scales the tint's alpha; nothing is drawn at or
	 * below {@code 0.001}.
	 */
	public static void extractHighlight(WLGraphics2D graphics, float x, float y, float w, float h, float radius, float amount) {
		if (amount <= 0.001f) return;
		int fill = ColorUtils.withAlpha(0xFF000000 | Theme.get().selectedRowTint(), Theme.get().selectedRowTintAlpha() * amount);
		graphics.fillRoundedGradient(x, y, x + w, y + h, fill, fill, fill, fill, radius);
	}

	/** Icon-text gap a text row should use, so a row's glyph and label line up across sidebars. */
	public static float rowIconGap(float rowHeight) {
		return ICON_GAP * WLScreen.uiScaleFactor();
	}

	/** Corner radius to pass to {@link #extractHighlight} for a row drawn at {@code rowHeight}. */
	public static float rowCornerRadius(float rowHeight) {
		return ROW_CORNER_RADIUS * WLScreen.uiScaleFactor();
	}

	/** Text size a sidebar row label should be drawn at, to match this row. */
	public static float rowTextSize(float rowHeight) {
		return TEXT_SIZE * WLScreen.uiScaleFactor();
	}

	@Override
	protected void extract(WLGraphics2D graphics, int mouseX, int mouseY, float partialTick) {
		float dt = WLRenderSystem.frameDeltaSeconds();
		boolean isHovered = method_49606() && field_22763;
		WLRenderSystem.cursors().requestControl(method_49606(), field_22763);
		hoverAnim = MathUtils.approach(hoverAnim, isHovered ? 1f : 0f, HOVER_SPEED, dt);

		boolean selected = selectedModSupplier != null && selectedModSupplier.get() == mod;
		float highlight = selected ? 1f : hoverAnim * HOVER_HIGHLIGHT;

		float alpha = class_3532.method_15363(getAlpha(), 0f, 1f);
		if (alpha <= 0.001f) return;

		extractHighlight(graphics, method_46426(), method_46427(), method_25368(), method_25364(), rowCornerRadius, alpha * highlight);

		float contentX = method_46426() + iconGap;
		// Small update icon ahead of the row icon when a newer version of this mod is available.
		if (hasUpdate()) {
			float dot = MARKER_SIZE * uiScale;
			float dotY = method_46427() + (method_25364() - dot) / 2f;
			Icons.UPDATE.extract(graphics, contentX, dotY, dot, ColorUtils.withAlpha(main.walksy.lib.core.gui.widget.options.ModUpdateBanner.green(), alpha));
			contentX += dot + MARKER_GAP * uiScale;
		}
		if (glyph != null) {
			float iconY = method_46427() + (method_25364() - iconSize) / 2f;
			glyph.extract(graphics, contentX, iconY, iconSize, ColorUtils.withAlpha(labelColor.getAsInt(), alpha));
			contentX += iconSize + iconGap;
		} else if (showIcon) {
			float iconY = method_46427() + (method_25364() - iconSize) / 2f;
			class_2960 modIcon = mod.getModIcon();
			if (modIcon != null) {
				graphics.blitRounded(modIcon, contentX, iconY, 0, 0, iconSize, iconSize, 13, 13, 13, 13, ColorUtils.withAlpha(-1, alpha), iconCornerRadius);
			}
			contentX += iconSize + iconGap;
		}

		// An overflowing label scrolls its full title through the available width while
		// hovered or selected; otherwise it is truncated to fit.
		float maxWidth = Math.max(0f, method_46426() + method_25368() - iconGap - contentX);
		String full = this.label != null ? this.label : this.mod.getDisplayName();
		float textWidth = Fonts.SFPRO_DISPLAY.width(full, this.textSize);
		boolean overflows = textWidth > maxWidth + 0.5f;
		boolean scrolling = overflows && (isHovered || selected);
		marqueeClock = scrolling ? marqueeClock + dt : 0f;
		// Vertically centre the cap height on the row rather than the line box.
		float capHeight = this.textSize * 0.59043f;
		float baselineY = method_46427() + method_25364() / 2f + capHeight * 0.5f;
		float top = Fonts.SFPRO_DISPLAY.topForBaseline(baselineY, this.textSize);
		int color = ColorUtils.withAlpha(labelColor.getAsInt(), alpha);
		if (scrolling) {
			extractMarquee(graphics, full, textWidth, contentX, maxWidth, top, color);
		} else {
			String text = Fonts.SFPRO_DISPLAY.truncate(full, this.textSize, maxWidth);
			Fonts.SFPRO_DISPLAY.extract(graphics, text, contentX, top, this.textSize, color);
		}
	}

	/**
	 * Draws {@code text} as a scrolling marquee: hold at the start, then slide the title
	 * left, with a second copy following after a gap so the loop repeats. Clipped to the
	 * label's horizontal extent and driven by {@link #marqueeClock}.
	 */
	private void extractMarquee(WLGraphics2D graphics, String text, float textWidth, float contentX, float maxWidth, float top, int color) {
		float scroll = MARQUEE_SPEED * uiScale;
		float gap = MARQUEE_GAP * uiScale;
		float travel = textWidth + gap;
		float cycle = MARQUEE_START_HOLD + travel / scroll;
		float time = marqueeClock % cycle;
		// Stay parked at the start while holding, then move left at a constant speed.
		float shift = time <= MARQUEE_START_HOLD ? 0f : (time - MARQUEE_START_HOLD) * scroll;
		float clipRight = contentX + maxWidth;
		boolean reducedMotion = shift > 0f;
		// Mark the text as moving only while it actually scrolls.
		graphics.enableScissorWithin(contentX, method_46427(), clipRight, method_46427() + method_25364());
		if (reducedMotion) WLRenderSystem.beginMotion();
		try {
			Fonts.SFPRO_DISPLAY.extract(graphics, text, contentX - shift, top, this.textSize, color);
			float follow = contentX - shift + travel;
			if (follow < clipRight) {
				Fonts.SFPRO_DISPLAY.extract(graphics, text, follow, top, this.textSize, color);
			}
		} finally {
			if (reducedMotion) WLRenderSystem.endMotion();
			graphics.disableScissor();
		}
	}

	@Override
	public void onClick(MouseButtonEvent mouseButton, boolean doubleClick) {
		if (this.onSelect != null) {
			this.onSelect.accept(this.mod);
		}
	}
}
