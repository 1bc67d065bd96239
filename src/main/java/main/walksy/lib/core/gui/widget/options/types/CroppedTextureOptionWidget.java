package main.walksy.lib.core.gui.widget.options.types;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.api.config.value.CroppedTexture;
import main.walksy.lib.api.render.AnimatedTextures;
import main.walksy.lib.api.render.CachedTextures;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.gui.animation.Materialize;
import main.walksy.lib.core.gui.liquid.LiquidRect;
import main.walksy.lib.core.gui.modal.PopoverHost;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.widget.ResetButton;
import main.walksy.lib.core.gui.widget.options.OptionRowWidget;
import main.walksy.lib.core.gui.widget.options.RowContext;
import main.walksy.lib.core.platform.TinyFileDialogs;
import main.walksy.lib.core.platform.input.MouseButtonEvent;
import main.walksy.lib.core.render.Cursors;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.MathUtils;

import net.minecraft.class_2960;
import net.minecraft.class_3532;

/**
 * Row control for a cropped texture option: a thumbnail preview of the current crop plus an
 * {@code Edit Texture} pill. The pill opens a popover carrying the full editor - a large view
 * of the whole source image with a draggable, resizable crop box, pinned to the option's crop
 * aspect when it has one - and files dropped while the popover is open become the image.
 */
public class CroppedTextureOptionWidget extends OptionRowWidget<CroppedTexture> {

	/** Glass knob behind the thumbnail preview, with its own fade key. */
	private final GlassStyle previewStyle;
	private final GlassStyle editPillStyle;
	/** Hit-box and anchor rect of the current frame's edit pill. */
	private float pillX0, pillY0, pillW, pillH;
	private boolean popoverActive;
	/** Eased hover fade of the edit pill while the popover is closed. */
	private float hoverAnim;
	public CroppedTextureOptionWidget(Option<CroppedTexture> option, RowContext ctx, int x, int y, int width, int height) {
		super(option, ctx, x, y, width, height);
		this.previewStyle = ResetButton.knobStyle(12).fadeKey(FADE_KEYS.incrementAndGet());
		this.editPillStyle = ResetButton.knobStyle(12).fadeKey(FADE_KEYS.incrementAndGet());
	}


	private static final AtomicLong FADE_KEYS = new AtomicLong(12715888L);
	/** Corner radius of the preview thumbnail, as a fraction of its shorter side. */
	private static final float PREVIEW_CORNER_RATIO = 0.3f;
	/** Hover-fade rate of the pill. */
	private static final float HOVER_SPEED = 14f;
	/** Title of the edit pill. */
	private static final String EDIT_LABEL = "Edit Texture";
	/** Gap between the preview thumbnail and the edit pill, and between the pill and the row's edge. */
	private static final float EDIT_PILL_GAP = 8f;
	/** Horizontal padding inside the edit pill. */
	private static final float EDIT_PILL_H_PADDING = 8f;
	/**
	 * A file drop arrives with no target of its own, so this points at the row whose popover is
	 * open; a single shared slot is used for it.
	 */
	private static CroppedTextureOptionWidget dropTarget;

	/**
	 * Offers dropped files to the currently open crop popover; only the first file is used.
	 */
	public static void handleFileDrop(List<Path> files) {
		CroppedTextureOptionWidget target = dropTarget;
		if (target == null || !target.popoverActive || !target.isInteractive() || files.isEmpty()) return;
		target.applyImageFile(files.get(0));
	}

	private float aspect() {
		return option.getCropAspect();
	}

	private CroppedTexture value() {
		CroppedTexture value = option.getValue();
		return value == null ? CroppedTexture.NONE : value;
	}

	/** The preview thumbnail plus the edit pill, aligned to the row's right edge. */
	@Override
	protected void extractControl(WLGraphics2D graphics, int mouseX, int mouseY, float dt, float alpha, boolean available) {
		// The preview is sized off the row label's height; a crop aspect narrower than
		// square narrows it, anything wider keeps it square.
		float previewH = rowLabelHeight() * 0.8f;
		float previewW = aspect() > 0f ? previewH * Math.min(1f, aspect()) : previewH;

		// The pill keeps its measured width at the row's far edge; the thumbnail
		// sits directly beside it.
		float rowRight = method_46426() + method_25368() - EDIT_PILL_GAP * uiScale;
		float pillTextSize = Type.FOOTNOTE.size() * uiScale;
		pillW = Fonts.SFPRO_DISPLAY.width(EDIT_LABEL, pillTextSize)
				+ EDIT_PILL_H_PADDING * 2f * uiScale;
		pillH = previewH;
		pillX0 = rowRight - pillW;
		pillY0 = method_46427() + (rowLabelHeight() - pillH) / 2f;

		float x0 = pillX0 - EDIT_PILL_GAP * uiScale - previewW;
		float y0 = method_46427() + (rowLabelHeight() - previewH) / 2f;

		graphics.glass().dimensions(x0, y0, previewW, previewH)
				.cornerRadius(Math.min(previewW, previewH) * PREVIEW_CORNER_RATIO)
				.style(previewStyle.scaled(uiScale).opacity(alpha))
				.extract();
		ResetButton.lift(false, () -> extractPreviewContent(graphics, x0, y0, previewW, previewH, alpha));

		// While the popover is open it stands in for the pill, so the pill isn't drawn.
		if (popoverActive) {
			hoverAnim = 0f;
			return;
		}

		// Hover only counts over the pill itself and when nothing overlays it.
		boolean overPill = isOverControl(mouseX, mouseY) && !coveredByOverlay(mouseX, mouseY);
		WLRenderSystem.cursors().requestControl(overPill, available);

		hoverAnim = MathUtils.approach(hoverAnim, available && overPill ? 1f : 0f, HOVER_SPEED, dt);
		graphics.glass().dimensions(pillX0, pillY0, pillW, pillH)
				.cornerRadius(pillH / 2f)
				.style(editPillStyle.scaled(uiScale).opacity(alpha))
				.hover(hoverAnim)
				.extract();
		ResetButton.lift(false, () -> extractPillLabel(graphics, alpha));
	}

	private void extractPreviewContent(WLGraphics2D graphics, float x0, float y0, float w, float h, float alpha) {
		CroppedTexture value = value();
		float inset = 3f * uiScale;
		if (!value.isEmpty() && CachedTextures.isReady(value.texture())) {
			// Animated textures show whichever frame is current.
			graphics.blitUv(AnimatedTextures.currentFrame(value.texture()),
					x0 + inset, y0 + inset, w - inset * 2f, h - inset * 2f,
					value.u0(), value.v0(), value.u1(), value.v1(),
					ColorUtils.withAlpha(0xFFFFFFFF, alpha));
			return;
		}
		// Missing or still loading: show a placeholder and make sure the texture gets loaded.
		if (!value.isEmpty()) CachedTextures.ensureLoaded(value.texture());
		float size = 8f * uiScale;
		String hint = "?";
		float top = Fonts.SFPRO_DISPLAY.topForBaseline(y0 + h / 2f + size * 0.59043f * 0.5f, size);
		Fonts.SFPRO_DISPLAY.extract(graphics, hint,
				x0 + (w - Fonts.SFPRO_DISPLAY.width(hint, size)) / 2f, top, size,
				ColorUtils.withAlpha(Theme.get().secondaryLabel(), alpha));
	}

	private void extractPillLabel(WLGraphics2D graphics, float alpha) {
		float size = Type.FOOTNOTE.size() * uiScale;
		float top = Fonts.SFPRO_DISPLAY.topForBaseline(pillY0 + pillH / 2f + size * 0.59043f * 0.5f, size);
		Fonts.SFPRO_DISPLAY.extract(graphics, EDIT_LABEL,
				pillX0 + (pillW - Fonts.SFPRO_DISPLAY.width(EDIT_LABEL, size)) / 2f, top, size,
				ColorUtils.withAlpha(Theme.get().label(), alpha));
	}

	private boolean isOverControl(double mouseX, double mouseY) {
		// A little slop around the drawn pill.
		float slop = 2f * uiScale;
		return mouseX >= pillX0 - slop && mouseX <= pillX0 + pillW + slop
				&& mouseY >= pillY0 - slop && mouseY <= pillY0 + pillH + slop;
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		if (event.button() != 0 || !isInteractive() || !isOverControl(event.x(), event.y())) return false;
		LiquidRect anchor = new LiquidRect(pillX0, pillY0, pillW, pillH, pillH / 2f);
		if (!openPopover(anchor, new CropEditorPopover())) return false;
		popoverActive = true;
		dropTarget = this;
		return true;
	}

	private void openFileDialog() {
		TinyFileDialogs.openFile("Select an image", CachedTextures.IMAGE_FILTER_PATTERNS,
				"Image files", picked -> applyImageFile(Path.of(picked)));
	}

	private void applyImageFile(Path file) {
		if (!isInteractive()) return;
		class_2960 identifier;
		try {
			identifier = CachedTextures.importFile(file);
		} catch (IOException e) {
			WalksyLib.getLogger().err("Failed to load image " + file + ": " + e.getMessage());
			return;
		}
		CachedTextures.load(identifier, true, () -> {
			int[] size = CachedTextures.size(identifier);
			// The size is only known once loaded, so the first crop is decided here: centred
			// at the option's aspect, or the plain texture when no size is available.
			option.setValue(size == null
					? CroppedTexture.of(identifier)
					: CroppedTexture.centered(identifier, size[0], size[1], aspect()));
		});
	}

	/** The popover's editor: the whole source image with an aspect-pinned crop box over it. */
	private final class CropEditorPopover implements PopoverHost.PopoverContent {

		private ResetButton chooseButton;
		private ResetButton resetButton;
		private ResetButton removeButton;
		/** Where the current frame drew the image; valid only while {@link #imageW} is set. */
		private float imageX, imageY, imageScale = 1f;
		private int imageW, imageH;
		/** A drag in progress, and what it grabbed. */
		private DragMode drag = DragMode.NONE;
		private int dragCorner;
		private float grabX, grabY;
		/** The corner the crop resizes around, held opposite the one being dragged. */
		private float anchorX, anchorY;
		/** Live crop rect in source pixels; initialised from the value once the size is known. */
		private float cropX, cropY, cropW, cropH;

		private void ensureButtons(int width, int height) {
			if (chooseButton != null && chooseButton.method_25368() == width
					&& chooseButton.method_25364() == height) return;
			chooseButton = new ResetButton(0, 0, width, height, "Choose Image",
					CroppedTextureOptionWidget.this::openFileDialog, 31);
			resetButton = new ResetButton(0, 0, width, height, "Reset Crop", this::resetCrop, 31);
			removeButton = new ResetButton(0, 0, width, height, "Remove",
					() -> option.setValue(CroppedTexture.NONE), 31);
		}

		private List<ResetButton> buttons() {
			return chooseButton == null ? List.of() : List.of(chooseButton, resetButton, removeButton);
		}

		private float s() { return uiScale; }

		@Override public int preferredWidth() { return Math.round(WIDTH * s()); }
		@Override public int preferredHeight() { return Math.round(HEIGHT * s()); }

		/** Matches the pill's style, so the growing panel reads as one surface. */
		@Override public GlassStyle originStyle() {
			return editPillStyle.scaled(s()).layer(30);
		}

		@Override
		public void extract(WLGraphics2D graphics, int panelX, int panelY, int panelW, int panelH,
				int mouseX, int mouseY, float delta, float reveal) {
			float s = s();
			float pad = 14f * s;
			float cx = panelX + panelW / 2f;
			int section = 0;

			float titleSize = TITLE_SIZE * s;
			float titleTop = Fonts.SFPRO_DISPLAY.topForBaseline(panelY + pad + titleSize * 0.59043f, titleSize);
			float fade = Materialize.enter(graphics.pose(), Materialize.stagger(reveal, section++, SECTIONS),
					cx, titleTop + titleSize / 2f, s);
			Fonts.SFPRO_DISPLAY.extract(graphics, option.getName(), panelX + pad, titleTop, titleSize,
					ColorUtils.withAlpha(LABEL_COLOR(), fade));
			Materialize.exit(graphics.pose());

			// Footer: hint above, buttons at the bottom. The editor takes what is left.
			float buttonH = BUTTON_H * s;
			float buttonY = panelY + panelH - pad - buttonH;
			float hintSize = HINT_SIZE * s;
			float hintTop = buttonY - GAP * s - hintSize;
			float editorTop = titleTop + titleSize + GAP * s;
			float editorBottom = hintTop - GAP * s;

			float editorX0 = panelX + pad;
			float editorX1 = panelX + panelW - pad;
			fade = Materialize.enter(graphics.pose(), Materialize.stagger(reveal, section++, SECTIONS),
					cx, (editorTop + editorBottom) / 2f, s);
			extractEditor(graphics, editorX0, editorTop, editorX1 - editorX0,
					editorBottom - editorTop, mouseX, mouseY, fade);
			Materialize.exit(graphics.pose());

			String hint = hasImage()
					? "Drag to move, drag a corner to resize, scroll to zoom"
					: "Drop an image here, or choose one below";
			String fitted = Fonts.SFPRO_DISPLAY.truncate(hint, hintSize, panelW - pad * 2f);
			fade = Materialize.enter(graphics.pose(), Materialize.stagger(reveal, section++, SECTIONS),
					cx, hintTop + hintSize / 2f, s);
			Fonts.SFPRO_DISPLAY.extract(graphics, fitted,
					cx - Fonts.SFPRO_DISPLAY.width(fitted, hintSize) / 2f, hintTop, hintSize,
					ColorUtils.withAlpha(Theme.get().secondaryLabel(), fade));
			Materialize.exit(graphics.pose());

			float buttonW = (panelW - pad * 2f - GAP * s * 2f) / 3f;
			float buttonAlpha = Materialize.stagger(reveal, section, SECTIONS);
			ensureButtons(Math.round(buttonW), Math.round(buttonH));
			place(chooseButton, editorX0, buttonY, buttonAlpha);
			place(resetButton, editorX0 + buttonW + GAP * s, buttonY, buttonAlpha);
			place(removeButton, editorX0 + (buttonW + GAP * s) * 2f, buttonY, buttonAlpha);
			resetButton.field_22763 = hasImage();
			removeButton.field_22763 = !value().isEmpty();
			graphics.widget(chooseButton, mouseX, mouseY, delta);
			graphics.widget(resetButton, mouseX, mouseY, delta);
			graphics.widget(removeButton, mouseX, mouseY, delta);
		}

		private void place(ResetButton button, float x, float y, float alpha) {
			button.method_46421(Math.round(x));
			button.method_46419(Math.round(y));
			button.method_25350(alpha);
		}

		private boolean hasImage() {
			CroppedTexture value = value();
			return !value.isEmpty() && CachedTextures.isReady(value.texture());
		}

		/**
		 * Draws the source image fitted into the editor box, dimmed, with the selected crop
		 * at full brightness over it, the crop's outline and its corner handles.
		 */
		private void extractEditor(WLGraphics2D graphics, float boxX, float boxY, float boxW, float boxH,
				int mouseX, int mouseY, float alpha) {
			CroppedTexture value = value();
			int[] size = value.isEmpty() ? null : CachedTextures.size(value.texture());
			if (size == null) {
				// No image, or its size isn't known yet: draw an empty well and make sure
				// the texture gets loaded.
				if (!value.isEmpty()) CachedTextures.ensureLoaded(value.texture());
				imageW = 0;
				imageH = 0;
				graphics.fillRoundedGradient(boxX, boxY, boxX + boxW, boxY + boxH,
						emptyColor(alpha), emptyColor(alpha), emptyColor(alpha), emptyColor(alpha), 6f * s());
				return;
			}
			imageW = size[0];
			imageH = size[1];
			imageScale = Math.min(boxW / imageW, boxH / imageH);
			float drawW = imageW * imageScale;
			float drawH = imageH * imageScale;
			imageX = boxX + (boxW - drawW) / 2f;
			imageY = boxY + (boxH - drawH) / 2f;

			if (drag == DragMode.NONE) {
				cropX = value.u0() * imageW;
				cropY = value.v0() * imageH;
				cropW = (value.u1() - value.u0()) * imageW;
				cropH = (value.v1() - value.v0()) * imageH;
			}

			class_2960 frame = AnimatedTextures.currentFrame(value.texture());

			// Dim base over the whole source, so the cropped-out region stays legible.
			graphics.blitUv(frame, imageX, imageY, drawW, drawH, 0f, 0f, 1f, 1f,
					ColorUtils.withAlpha(0xFFFFFFFF, alpha * DIM_ALPHA));
			// The crop, full brightness, on top of the dim base.
			float sx0 = toScreenX(cropX), sy0 = toScreenY(cropY);
			float sx1 = toScreenX(cropX + cropW), sy1 = toScreenY(cropY + cropH);
			graphics.blitUv(frame, sx0, sy0, sx1 - sx0, sy1 - sy0,
					cropX / imageW, cropY / imageH, (cropX + cropW) / imageW, (cropY + cropH) / imageH,
					ColorUtils.withAlpha(0xFFFFFFFF, alpha));

			int accent = ColorUtils.withAlpha(Theme.get().accent(), alpha);
			float t = OUTLINE * s();
			// The crop outline, drawn just outside the crop rect.
			graphics.fill(sx0 - t, sy0 - t, sx1 + t, sy0, accent, null);
			graphics.fill(sx0 - t, sy1, sx1 + t, sy1 + t, accent, null);
			graphics.fill(sx0 - t, sy0, sx0, sy1, accent, null);
			graphics.fill(sx1, sy0, sx1 + t, sy1, accent, null);

			// The four resize handles: an accent border under a white fill.
			float half = HANDLE_SIZE * s() / 2f;
			int handle = ColorUtils.withAlpha(0xFFFFFFFF, alpha);
			for (int corner = 0; corner < 4; corner++) {
				float hx = (corner & 1) == 0 ? sx0 : sx1;
				float hy = (corner & 2) == 0 ? sy0 : sy1;
				graphics.fill(hx - half - t, hy - half - t, hx + half + t, hy + half + t, accent, null);
				graphics.fill(hx - half, hy - half, hx + half, hy + half, handle, null);
			}

			if (drag == DragMode.MOVE || (drag == DragMode.NONE && cornerAt(mouseX, mouseY) < 0
					&& insideCrop(mouseX, mouseY))) {
				WLRenderSystem.cursors().request(Cursors.Cursor.MOVE);
			} else if (drag == DragMode.RESIZE || cornerAt(mouseX, mouseY) >= 0) {
				WLRenderSystem.cursors().request(Cursors.Cursor.POINTER);
			}
		}

		private int emptyColor(float alpha) {
			return ColorUtils.withAlpha(Theme.get().label(), alpha * 0.06f);
		}

		private float toScreenX(float imageX) { return this.imageX + imageX * imageScale; }
		private float toScreenY(float imageY) { return this.imageY + imageY * imageScale; }
		private float toImageX(double screenX) { return (float) ((screenX - this.imageX) / imageScale); }
		private float toImageY(double screenY) { return (float) ((screenY - this.imageY) / imageScale); }

		private boolean insideCrop(double mouseX, double mouseY) {
			float x = toImageX(mouseX), y = toImageY(mouseY);
			return x >= cropX && x <= cropX + cropW && y >= cropY && y <= cropY + cropH;
		}

		/**
		 * Whether the point is over the image itself, not just the editor box around it,
		 * which letterboxes whenever the image's shape differs from the box's.
		 */
		private boolean insideImage(double mouseX, double mouseY) {
			float x = toImageX(mouseX), y = toImageY(mouseY);
			return x >= 0f && x <= imageW && y >= 0f && y <= imageH;
		}

		private int cornerAt(double mouseX, double mouseY) {
			if (imageW <= 0) return -1;
			float reach = HANDLE_REACH * s();
			for (int corner = 0; corner < 4; corner++) {
				float hx = toScreenX((corner & 1) == 0 ? cropX : cropX + cropW);
				float hy = toScreenY((corner & 2) == 0 ? cropY : cropY + cropH);
				if (Math.abs(mouseX - hx) <= reach && Math.abs(mouseY - hy) <= reach) return corner;
			}
			return -1;
		}

		/** The widest crop that fits the image at the pinned aspect. */
		private float maxCropWidth() {
			float aspect = aspect();
			return aspect > 0f ? Math.min(imageW, imageH * aspect) : imageW;
		}

		private float heightFor(float width, float fallback) {
			float aspect = aspect();
			return aspect > 0f ? width / aspect : fallback;
		}

		private float minCropWidth() {
			return Math.max(1f, maxCropWidth() * MIN_CROP_FRACTION);
		}

		private void clampPosition() {
			cropX = class_3532.method_15363(cropX, 0f, Math.max(0f, imageW - cropW));
			cropY = class_3532.method_15363(cropY, 0f, Math.max(0f, imageH - cropH));
		}

		@Override
		public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick,
				int panelX, int panelY, int panelW, int panelH) {
			// Buttons first; they sit outside the editor, so the two never overlap.
			for (ResetButton button : buttons()) {
				if (button.field_22763 && button.method_25405(event.x(), event.y())) {
					return button.mouseClicked(event, doubleClick);
				}
			}
			if (event.button() != 0 || !hasImage() || imageW <= 0) return true;
			int corner = cornerAt(event.x(), event.y());
			if (corner >= 0) {
				drag = DragMode.RESIZE;
				dragCorner = corner;
				anchorX = (corner & 1) == 0 ? cropX + cropW : cropX;
				anchorY = (corner & 2) == 0 ? cropY + cropH : cropY;
				return true;
			}
			if (!insideImage(event.x(), event.y())) {
				// Over the letterbox bars, not the image itself - nothing to grab.
				return true;
			}
			if (!insideCrop(event.x(), event.y())) {
				// Clicking outside the crop centres it on the pointer before the drag starts.
				cropX = toImageX(event.x()) - cropW / 2f;
				cropY = toImageY(event.y()) - cropH / 2f;
				clampPosition();
			}
			drag = DragMode.MOVE;
			grabX = toImageX(event.x()) - cropX;
			grabY = toImageY(event.y()) - cropY;
			return true;
		}

		@Override
		public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY,
				int panelX, int panelY, int panelW, int panelH) {
			if (drag == DragMode.MOVE) {
				cropX = toImageX(event.x()) - grabX;
				cropY = toImageY(event.y()) - grabY;
				clampPosition();
				return true;
			}
			if (drag == DragMode.RESIZE) {
				resizeTo(toImageX(event.x()), toImageY(event.y()));
				return true;
			}
			return false;
		}

		private void resizeTo(float pointerX, float pointerY) {
			boolean right = (dragCorner & 1) != 0;
			boolean down = (dragCorner & 2) != 0;
			float roomX = right ? imageW - anchorX : anchorX;
			float roomY = down ? imageH - anchorY : anchorY;
			float wantedW = right ? pointerX - anchorX : anchorX - pointerX;
			float wantedH = down ? pointerY - anchorY : anchorY - pointerY;
			float aspect = aspect();
			float width, height;
			if (aspect > 0f) {
				// The larger proposal drives the width, capped by the room left on both axes
				// and kept above the minimum crop size where the room allows.
				float limit = Math.min(roomX, roomY * aspect);
				width = class_3532.method_15363(Math.max(wantedW, wantedH * aspect), Math.min(minCropWidth(), limit), limit);
				height = width / aspect;
			} else {
				width = class_3532.method_15363(wantedW, Math.min(minCropWidth(), roomX), roomX);
				height = class_3532.method_15363(wantedH, Math.min(Math.max(1f, imageH * MIN_CROP_FRACTION), roomY), roomY);
			}
			cropW = width;
			cropH = height;
			cropX = right ? anchorX : anchorX - width;
			cropY = down ? anchorY : anchorY - height;
		}

		@Override
		public boolean mouseReleased(MouseButtonEvent event) {
			boolean handled = false;
			for (ResetButton button : buttons()) handled |= button.mouseReleased(event);
			if (drag != DragMode.NONE) {
				drag = DragMode.NONE;
				commit();
				return true;
			}
			return handled;
		}

		@Override
		public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY,
				int panelX, int panelY, int panelW, int panelH) {
			if (scrollY == 0 || !hasImage() || imageW <= 0 || drag != DragMode.NONE) return false;
			// Only zoom while the pointer is over the image itself.
			if (!insideImage(mouseX, mouseY)) return false;
			float centerX = cropX + cropW / 2f, centerY = cropY + cropH / 2f;
			float factor = scrollY > 0 ? 0.9f : 1.1f;
			float width = class_3532.method_15363(cropW * factor, minCropWidth(), maxCropWidth());
			cropH = Math.min(heightFor(width, class_3532.method_15363(cropH * factor, 1f, imageH)), imageH);
			cropW = width;
			cropX = centerX - cropW / 2f;
			cropY = centerY - cropH / 2f;
			clampPosition();
			commit();
			return true;
		}

		/** Writes the crop rect back to the option as normalised coordinates. */
		private void commit() {
			if (imageW <= 0) return;
			CroppedTexture value = value();
			option.setValue(value.withCrop(
					cropX / imageW, cropY / imageH, (cropX + cropW) / imageW, (cropY + cropH) / imageH));
		}

		private void resetCrop() {
			CroppedTexture value = value();
			int[] size = CachedTextures.size(value.texture());
			if (size == null) return;
			option.setValue(CroppedTexture.centered(value.texture(), size[0], size[1], aspect()));
		}

		@Override
		public void onClosed() {
			drag = DragMode.NONE;
			popoverActive = false;
			if (dropTarget == CroppedTextureOptionWidget.this) dropTarget = null;
		}

		/** The pill's label is drawn during the hand-off between popover and pill. */
		@Override public boolean hasTriggerHandoff() { return true; }

		@Override
		public void extractTriggerHandoff(WLGraphics2D graphics, float handoff) {
			extractPillLabel(graphics, handoff);
		}

		private enum DragMode { NONE, MOVE, RESIZE }
	}

	/** Number of staggered sections the popover reveals. */
	private static final int SECTIONS = 4;
	private static final float WIDTH = 280;
	private static final float HEIGHT = 340;
	private static final float TITLE_SIZE = OptionRowWidget.LABEL_SIZE;
	private static final float HINT_SIZE = Type.FOOTNOTE.size();
	private static final float BUTTON_H = 20;
	/** One spacing for the title gap, hint gap and button row. */
	private static final float GAP = 8;
	/** Resize-handle square side, and how far from a handle's centre a drag still grabs it. */
	private static final float HANDLE_SIZE = 7;
	private static final float HANDLE_REACH = 9;
	/** Crop-outline width, before the popover's scale. */
	private static final float OUTLINE = 1.5f;
	/** How far the source image dims behind the crop. */
	private static final float DIM_ALPHA = 0.3f;
	/** One scroll notch, as a factor on the crop's width. */
	private static final float ZOOM_STEP = 0.1f;
	/** The crop's floor as a fraction of its largest possible size, so neither axis can pinch to nothing. */
	private static final float MIN_CROP_FRACTION = 0.05f;

}
