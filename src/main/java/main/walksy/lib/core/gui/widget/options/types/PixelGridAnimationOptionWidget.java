/*
 * Draws a settings row for a pixel-grid animation option: a small looping preview, an optional
 * "Edit HUD" pill and an "Edit Animation" pill that opens an editor popover.
 * AnimationEditorPopover paints cells on the selected frame and manages the frame strip,
 * copy/paste/clear, grid resolution, paint color, frame time and pixel size. A nested
 * ColorPickerPopover edits the shared paintColor through colorPickerBody. Every change to the
 * option goes through mutate, which edits a copy and sets it back. Layout is recomputed on each
 * draw and in the click, drag-paint and scroll handlers, so hit tests use the same positions that
 * were drawn.
 */
package main.walksy.lib.core.gui.widget.options.types;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.api.config.option.OptionDescription;
import main.walksy.lib.api.config.value.PixelGrid;
import main.walksy.lib.api.config.value.PixelGridAnimation;
import main.walksy.lib.api.config.value.WLColor;
import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.animation.Materialize;
import main.walksy.lib.core.gui.liquid.LiquidRect;
import main.walksy.lib.core.gui.modal.PopoverHost;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.widget.ResetButton;
import main.walksy.lib.core.gui.widget.WLButton;
import main.walksy.lib.core.gui.widget.options.OptionRowWidget;
import main.walksy.lib.core.gui.widget.options.RowContext;
import main.walksy.lib.core.gui.widget.options.control.ColorPickerBody;
import main.walksy.lib.core.gui.widget.options.control.PillSelectorWidget;
import main.walksy.lib.core.gui.widget.options.control.SliderControl;
import main.walksy.lib.core.hud.HudEditScreen;
import main.walksy.lib.core.platform.WLClient;
import main.walksy.lib.core.platform.input.CharacterEvent;
import main.walksy.lib.core.platform.input.KeyEvent;
import main.walksy.lib.core.platform.input.MouseButtonEvent;
import main.walksy.lib.core.render.Cursors;
import main.walksy.lib.core.render.DevicePixels;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.element.WLRect;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.render.texture.Icons;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.MathUtils;

import net.minecraft.class_1041;
import net.minecraft.class_310;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;

public class PixelGridAnimationOptionWidget extends OptionRowWidget<PixelGridAnimation> {
    /**
     * Shared by all instances. Each glass style, control and picker takes its keys through
     * incrementAndGet or addAndGet, so every key handed out is distinct, even across several
     * widgets of this type.
     */
    private static final AtomicLong FADE_KEYS = new AtomicLong(9_559_552L);
    private static final float PREVIEW_CORNER_RATIO = 0.3f;
    private static final float HOVER_SPEED = 14f;
    private static final String EDIT_LABEL = "Edit Animation";
    private static final String HUD_LABEL = "Edit HUD";
    private static final float EDIT_PILL_GAP = 8f;
    private static final float EDIT_PILL_H_PADDING = 8f;
    private static final float DESCRIPTION_SIZE = Type.FOOTNOTE.size();
    private static final float POPOVER_WIDTH = 296f;
    private static final float POP_PAD = 14f;
    private static final float POP_GAP = 7f;
    private static final float LIVE_PREVIEW_SIZE = 34f;
    private static final float CARD_ROW_H = 30f;
    private static final float CARD_RADIUS = 8f;
    private static final float SETTINGS_LABEL_COLUMN = 74f;
    private static final float BLOCK_GAP = 12f;
    private static final float THUMB_SIZE = 22f;
    private static final float THUMB_GAP = 6f;
    private static final int MAX_STRIP_ROWS = 4;
    private static final float MIN_THUMB_SIZE = 8f;
    private static final float FRAME_BUTTON_W = 22f;
    private static final float FRAME_BUTTON_GAP = 4f;
    private static final float FRAME_ICON_RATIO = 0.42f;
    private static final float OUTLINE_ICON_RATIO = 0.55f;
    private static final float DISABLED_ICON_ALPHA = 0.35f;
    /**
     * Width reserved at the right end of the frame strip for the add and remove buttons: two
     * 22-unit buttons plus one 4-unit gap, which is 48 units before uiScale.
     */
    private static final float FRAME_BUTTONS_RESERVE = FRAME_BUTTON_W * 2f + FRAME_BUTTON_GAP * 1f;
    private static final float ACTION_ROW_H = 22f;
    private static final float CLEAR_BUTTON_W = 46f;
    private static final float CLEAR_BUTTON_HEIGHT_RATIO = 0.72f;
    private static final float SMALL_BUTTON_RATIO = 0.78f;
    private static final float UNIT_FIELD_WIDTH = 46f;
    private static final int UNIT_FIELD_LENGTH = 8;
    /**
     * Upper end of the frame-time slider and the base of the speed inversion: ticks map to stored
     * speed as 21 minus ticks.
     */
    private static final int MAX_FRAME_TICKS = 20;
    private static final int MIN_PIXEL_SIZE = 1;
    private static final int MAX_PIXEL_SIZE = 10;
    private static final float CANVAS_SIZE = 160f;
    private static final float MIN_GRID_ZOOM = 1f;
    private static final float MAX_GRID_ZOOM = 4f;
    private static final float GRID_ZOOM_STEP = 0.35f;
    private static final int CARD_LAYER = 31;
    private static final int EDITOR_CONTENT_LAYER = 32;
    private static final int NESTED_PANEL_LAYER = 40;
    private static final int NESTED_CONTENT_LAYER = 41;
    private static final float NESTED_PICKER_EDGE_MARGIN = 4f;
    private static final float NESTED_PICKER_GAP = 14f;
    private static final float PANEL_REFRACTION_IOR = 1.25f;
    private static final int GRID_SIZE_PANEL_LAYER = 46;
    private static final float PICKER_BOX_ASPECT = 0.4f;
    private static final float PICKER_HUE_H = 10f;
    private static final float PICKER_HEX_ROW_H = 18f;
    private static final float PICKER_SWATCH_GAP = 3f;
    private static final float PICKER_SWATCH_ROW_LABEL_H = 10f;
    private static final float PICKER_SWATCH_LABEL_GAP = 3f;
    /**
     * Holds every Resolution constant in declaration order. These are the choices offered by the
     * grid size pill.
     */
    private static final List<PixelGrid.Resolution> GRID_SIZE_VALUES = List.of(PixelGrid.Resolution.values());
    /**
     * Computed once when the class loads, from whichever theme Theme.get() returns at that moment.
     * The CHECKER_DARK-style methods below instead query the theme on every call.
     */
    private static final int HOVER_HIGHLIGHT = ColorUtils.withAlpha(Theme.get().label(), 0.25f);
    private static final int CHECKER_CELLS = 4;
    private static final int GRID_LINE_COLOR = ColorUtils.withAlpha(Theme.get().label(), 0.1f);
    private static final float UNSELECTED_THUMB_ALPHA = 0.45f;
    private static final float CENTER_RING_ALPHA = 0.55f;

    private final GlassStyle previewStyle;
    private final GlassStyle editPillStyle;
    private final GlassStyle hudPillStyle;
    private final long livePreviewFadeKey;
    private final WLButton addFrameButton;
    private final WLButton removeFrameButton;
    private final WLButton clearFrameButton;
    private final WLButton copyFrameButton;
    private final WLButton pasteFrameButton;
    /**
     * Static, so a frame copied in one widget instance can be pasted in another. It stays null
     * until the first copy, and while null the paste button and icon are shown dimmed.
     */
    private static PixelGrid frameClipboard;
    /**
     * Opened through the grid size pill's open callback. While it is open, the editor popover
     * hands every input event to it before doing its own handling.
     */
    private final PopoverHost gridSizePopover = new PopoverHost(GRID_SIZE_PANEL_LAYER);
    private final PillSelectorWidget<PixelGrid.Resolution> gridSizePill;
    private final SliderControl speedSlider;
    private final SliderControl sizeSlider;
    private final ColorPickerBody colorPickerBody;
    private final long pickerTriggerFadeKey;
    private final long cardFadeKey;
    /**
     * Geometry is written by extractControl on each draw and read by isOverControl, isOverHudPill
     * and mouseClicked. Hit tests therefore use the positions from the last frame that was drawn.
     */
    private float previewX0, previewY0, previewSize;
    private float pillX0, pillY0, pillW, pillH;
    private float hudPillX0, hudPillW, hudHoverAnim;
    /**
     * Set when the editor opens and cleared by the popover's onClosed. While it is set, the row
     * skips drawing the Edit pill.
     */
    private boolean popoverActive;
    private float hoverAnim;
    /**
     * Index into the animation's frames. It is clamped in the editor's extract and in
     * removeSelectedFrame, and every lookup goes through getFrame with a null check in case the
     * index is stale.
     */
    private int selectedFrame;
    /**
     * Starts as white. It is only ever replaced with a new WLColor, never edited in place, so any
     * earlier reference keeps its old color.
     */
    private WLColor paintColor = new WLColor(255, 255, 255);

    /**
     * Theme colors are read through methods so they follow the current theme at draw time.
     */
    private static int CHECKER_DARK() {
        return Theme.get().gridCheckerDark();
    }

    private static int CHECKER_LIGHT() {
        return Theme.get().gridCheckerLight();
    }

    private static int SELECTED_RING_COLOR() {
        return Theme.get().accent();
    }

    private static int SELECTED_THUMB_RING() {
        return Theme.get().label();
    }

    public PixelGridAnimationOptionWidget(Option<PixelGridAnimation> option, RowContext ctx, int x, int y, int width, int height) {
        super(option, ctx, x, y, width, height);
        // Each of the three glass styles gets its own fade key from the shared counter.
        this.previewStyle = ResetButton.knobStyle(10).fadeKey(FADE_KEYS.incrementAndGet());
        this.editPillStyle = ResetButton.knobStyle(10).fadeKey(FADE_KEYS.incrementAndGet());
        this.hudPillStyle = ResetButton.knobStyle(10).fadeKey(FADE_KEYS.incrementAndGet());
        this.livePreviewFadeKey = FADE_KEYS.incrementAndGet();
        this.pickerTriggerFadeKey = FADE_KEYS.incrementAndGet();
        this.cardFadeKey = FADE_KEYS.incrementAndGet();
        // Reserves a block of 30 consecutive keys and passes the first of them to the picker. For
        // example, if the counter is at 100, addAndGet makes it 130 and the base is 101, so keys
        // 101 to 130 belong to the picker.
        long colorPickerFadeKeyBase = FADE_KEYS.addAndGet(30L) - 30L + 1L;
        // The supplier reads paintColor. The hue and saturation/brightness setters edit a copy
        // through mutatePaintColor and then call syncValueFromHsb. The RGB setter and the swatch
        // setter both replace paintColor with a fresh color built from the low 24 bits.
        this.colorPickerBody = new ColorPickerBody(
                () -> this.paintColor,
                t -> this.mutatePaintColor(c -> {
                    c.setHue(t);
                    c.syncValueFromHsb();
                }),
                (sat, val) -> this.mutatePaintColor(c -> {
                    c.setSaturation(sat);
                    c.setBrightness(val);
                    c.syncValueFromHsb();
                }),
                rgb -> this.paintColor = new WLColor((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF),
                this::applyPaintSwatch,
                this.uiScale, colorPickerFadeKeyBase,
                ColorPickerBody.Metrics.embeddedPicker(),
                new ColorPickerBody.Layers(45, 44, NESTED_CONTENT_LAYER, NESTED_PANEL_LAYER));
        // Buttons are created at 1x1 at the origin. Their real bounds, alpha and corner radius are
        // set on every editor frame by layoutFrameButton before they are drawn or hit-tested.
        this.addFrameButton = WLButton.icon(0, 0, 1, 1, b -> this.addFrame());
        this.removeFrameButton = WLButton.icon(0, 0, 1, 1, b -> this.removeSelectedFrame());
        this.clearFrameButton = new WLButton(0, 0, 1, 1, "Clear", b -> this.clearSelectedFrame());
        // Copy and paste have empty labels. Their icons are drawn over them by
        // extractFrameButtonIcon.
        this.copyFrameButton = new WLButton(0, 0, 1, 1, "", b -> this.copySelectedFrame());
        this.pasteFrameButton = new WLButton(0, 0, 1, 1, "", b -> this.pasteIntoSelectedFrame());
        // All five action buttons use EDITOR_CONTENT_LAYER, which is numerically one above
        // CARD_LAYER.
        for (WLButton button : new WLButton[]{this.addFrameButton, this.removeFrameButton, this.clearFrameButton, this.copyFrameButton, this.pasteFrameButton}) {
            button.style().layer(EDITOR_CONTENT_LAYER);
        }
        // The pill reads the selected frame's resolution and applies a choice through resizeGrid.
        // It labels each choice "N x N" from cells(). Its open callback opens gridSizePopover at
        // the given anchor with the size of the window from
        // class_310.method_1551().method_22683(), and its close callback closes that popover.
        this.gridSizePill = new PillSelectorWidget<>(
                this::currentFrameSize,
                this::resizeGrid,
                GRID_SIZE_VALUES,
                r -> r.cells() + " x " + r.cells(),
                PillSelectorWidget.defaultStyle().layer(EDITOR_CONTENT_LAYER).fadeKey(this.reserveFadeKeys()),
                this.uiScale, GRID_SIZE_PANEL_LAYER,
                (anchor, ax, ay, content) -> {
                    class_1041 window = class_310.method_1551().method_22683();
                    this.gridSizePopover.openAt(anchor, ax, ay, window.method_4486(), window.method_4502(), content);
                },
                this.gridSizePopover::close).localAnchors();
        // The slider works in ticks per frame (1 to 20), while the option stores speed. The getter
        // converts speed with frameTicks and the setter stores 21 minus the rounded ticks. For
        // example, 5 ticks stores speed 16, and frameTicks(16) gives 5 back. The value text uses
        // "tick" only for exactly 1.
        this.speedSlider = new SliderControl(
                () -> frameTicks(this.option.getValue().getAnimationSpeed()), 1.0, MAX_FRAME_TICKS, 1.0, this.reserveFadeKeys(),
                ticks -> this.mutate(a -> a.setAnimationSpeed(MAX_FRAME_TICKS + 1 - (int) Math.round(ticks))),
                true,
                v -> (Math.round(v) + (Math.round(v) == 1L ? " tick" : " ticks")),
                unitMetrics(),
                this.uiScale, EDITOR_CONTENT_LAYER);
        // The getter rounds the stored size and clamps it to 1 to 10 for display. The setter
        // stores the rounded slider value.
        this.sizeSlider = new SliderControl(
                () -> Math.max(MIN_PIXEL_SIZE, Math.min(MAX_PIXEL_SIZE, Math.round(this.option.getValue().getSize()))),
                MIN_PIXEL_SIZE, MAX_PIXEL_SIZE, 1.0, this.reserveFadeKeys(),
                size -> this.mutate(a -> a.setSize(Math.round(size))),
                true,
                v -> (Math.round(v) + " px"),
                unitMetrics(),
                this.uiScale, EDITOR_CONTENT_LAYER);
    }

    /**
     * Starts from the popover slider metrics and replaces the field width with UNIT_FIELD_WIDTH
     * and the field length with UNIT_FIELD_LENGTH. All other metrics are copied from base.
     */
    private static SliderControl.Metrics unitMetrics() {
        SliderControl.Metrics base = SliderControl.Metrics.popover();
        return new SliderControl.Metrics(
                base.knobWidthRatio(), base.knobRestWidthRatio(), base.knobRestH(), base.knobPressH(), base.trackH(),
                UNIT_FIELD_WIDTH, base.valueGap(), base.fieldHeightRatio(), base.labelSize(), base.fieldTextSize(),
                base.fieldTextInset(), base.textColor(), UNIT_FIELD_LENGTH, false, base.fieldCapHeight());
    }

    // Animation speed is stored inverted: a higher speed means fewer ticks per frame.
    private static int frameTicks(int animationSpeed) {
        // The result is clamped to 1 to 20. Speed 20 gives 1 tick, speed 0 would give 21 and is
        // clamped to 20, and speed 25 would give -4 and is clamped to 1.
        return Math.max(1, Math.min(MAX_FRAME_TICKS, MAX_FRAME_TICKS + 1 - animationSpeed));
    }

    private long reserveFadeKeys() {
        // Reserves five consecutive keys and returns the first. For example, with the counter at
        // 200 it becomes 205 and the method returns 201, so keys 201 to 205 are reserved.
        return FADE_KEYS.addAndGet(5L) - 4L;
    }

    /**
     * The mutator receives the result of copy(), not the object getValue returned, and setValue
     * then receives that edited copy. Each callback that changes the animation routes through
     * here.
     */
    private void mutate(Consumer<PixelGridAnimation> mutator) {
        PixelGridAnimation updated = this.option.getValue().copy();
        mutator.accept(updated);
        this.option.setValue(updated);
    }

    /**
     * Edits a copy and then reassigns the field. The colorPickerBody supplier therefore sees the
     * new object on its next read.
     */
    private void mutatePaintColor(Consumer<WLColor> mutator) {
        WLColor updated = this.paintColor.copy();
        mutator.accept(updated);
        this.paintColor = updated;
    }

    /**
     * Same channel extraction as the RGB callback. The alpha byte of argb is ignored.
     */
    private void applyPaintSwatch(int argb) {
        this.paintColor = new WLColor((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF);
    }

    /**
     * Falls back to DEFAULT_RESOLUTION when the selected index has no frame. This keeps the pill's
     * current value non-null.
     */
    private PixelGrid.Resolution currentFrameSize() {
        PixelGrid frame = this.option.getValue().getFrame(this.selectedFrame);
        return frame == null ? PixelGrid.DEFAULT_RESOLUTION : frame.getResolution();
    }

    /**
     * The new blank frame copies the first frame's resolution, or uses the default when there are
     * no frames. It is appended, and the selection moves to it. For example, with 3 frames, adding
     * one selects index 3, shown as "Frame 4 of 4".
     */
    private void addFrame() {
        List<PixelGrid> frames = this.option.getValue().getFrames();
        PixelGrid template = frames.isEmpty() ? null : frames.get(0);
        PixelGrid.Resolution resolution = template == null ? PixelGrid.DEFAULT_RESOLUTION : template.getResolution();
        this.mutate(a -> a.addFrame(PixelGrid.create(resolution).build()));
        this.selectedFrame = this.option.getValue().getFrames().size() - 1;
    }

    /**
     * Refuses to remove when one or no frames remain, so the last frame cannot be deleted.
     * Afterwards the selection is clamped. For example, with 3 frames and index 2 removed,
     * selection becomes 1.
     */
    private void removeSelectedFrame() {
        if (this.option.getValue().getFrames().size() <= 1) return;
        int index = this.selectedFrame;
        this.mutate(a -> a.removeFrame(index));
        this.selectedFrame = Math.max(0, Math.min(this.selectedFrame, this.option.getValue().getFrames().size() - 1));
    }

    /**
     * Stores frame.copy() in the static clipboard. It does nothing when the selected index has no
     * frame.
     */
    private void copySelectedFrame() {
        PixelGrid frame = this.option.getValue().getFrame(this.selectedFrame);
        if (frame == null) return;
        frameClipboard = frame.copy();
    }

    // Centers the clipboard frame on the target; cells it does not cover are cleared.
    private void pasteIntoSelectedFrame() {
        // The clipboard and the index are read once before mutate, so the lambda works with the
        // values from the moment of the click.
        PixelGrid source = frameClipboard;
        if (source == null) return;
        int index = this.selectedFrame;
        this.mutate(a -> {
            PixelGrid target = a.getFrame(index);
            if (target == null) return;
            // Integer division truncates toward zero. A 16-wide target with an 8-wide source gives
            // offset 4, so target columns 4 to 11 receive source columns 0 to 7. An 8-wide target
            // with a 16-wide source gives offset -4, so the source is cropped four columns on each
            // side.
            int offsetX = (target.getWidth() - source.getWidth()) / 2;
            int offsetY = (target.getHeight() - source.getHeight()) / 2;
            for (int y = 0; y < target.getHeight(); y++) {
                for (int x = 0; x < target.getWidth(); x++) {
                    int sx = x - offsetX;
                    int sy = y - offsetY;
                    boolean inside = sx >= 0 && sy >= 0 && sx < source.getWidth() && sy < source.getHeight();
                    target.setColor(x, y, inside ? source.getColor(sx, sy) : 0x00000000);
                }
            }
        });
    }

    /**
     * Replaces the selected frame with a new empty grid of the same resolution instead of zeroing
     * each cell. It does nothing when the index has no frame.
     */
    private void clearSelectedFrame() {
        PixelGrid frame = this.option.getValue().getFrame(this.selectedFrame);
        if (frame == null) {
            return;
        }
        PixelGrid.Resolution resolution = frame.getResolution();
        int index = this.selectedFrame;
        this.mutate(a -> a.getFrames().set(index, PixelGrid.create(resolution).build()));
    }

    /**
     * Only frames whose resolution differs are replaced, using resizedTo(target). Afterwards every
     * frame has the chosen resolution.
     */
    private void resizeGrid(PixelGrid.Resolution target) {
        this.mutate(a -> {
            List<PixelGrid> frames = a.getFrames();
            for (int i = 0; i < frames.size(); i++) {
                PixelGrid old = frames.get(i);
                if (old.getResolution() != target) {
                    frames.set(i, old.resizedTo(target));
                }
            }
        });
    }

    /**
     * Popover padding and gap scale with uiScale. For example, at a uiScale of 1.5, pad is 21 and
     * gap is 10.5.
     */
    private float pad() {
        return POP_PAD * this.uiScale;
    }

    private float gap() {
        return POP_GAP * this.uiScale;
    }

    /**
     * Lays the row out from right to left. It starts 8 scaled units in from method_46426 plus
     * method_25368, places the Edit pill, then the optional HUD pill, then the preview square, and
     * stores each pill's geometry for hit testing. The preview and the pills are 80% of
     * rowLabelHeight tall and vertically centered on it.
     */
    @Override
    protected void extractControl(WLGraphics2D g, int mouseX, int mouseY, float delta, float alpha, boolean windowFocused) {
        float previewSize = this.rowLabelHeight() * 0.8f;
        float rowRight = this.method_46426() + this.method_25368() - 8f * this.uiScale;

        float pillTextSize = Type.FOOTNOTE.size() * this.uiScale;
        float pillTextWidth = Fonts.SFPRO_DISPLAY.width(EDIT_LABEL, pillTextSize);
        float pillW = pillTextWidth + EDIT_PILL_H_PADDING * 2f * this.uiScale;
        float pillH = previewSize;
        float pillX1 = rowRight;
        float pillX0 = pillX1 - pillW;
        float pillY0 = this.method_46427() + (this.rowLabelHeight() - pillH) / 2f;
        this.pillX0 = pillX0;
        this.pillY0 = pillY0;
        this.pillW = pillW;
        this.pillH = pillH;

        // When the option has no HUD element, hudW stays 0 and extractHudPill draws nothing. The
        // preview then sits one gap left of the Edit pill.
        float hudW = 0f;
        if (this.hasHudSpace()) {
            hudW = Fonts.SFPRO_DISPLAY.width(HUD_LABEL, pillTextSize) + EDIT_PILL_H_PADDING * 2f * this.uiScale;
        }
        this.hudPillW = hudW;
        this.hudPillX0 = pillX0 - EDIT_PILL_GAP * this.uiScale - hudW;

        // The preview's right edge sits one EDIT_PILL_GAP to the left of whichever pill is
        // leftmost.
        float x1 = (hudW > 0 ? this.hudPillX0 : pillX0) - EDIT_PILL_GAP * this.uiScale;
        float x0 = x1 - previewSize;
        float y0 = this.method_46427() + (this.rowLabelHeight() - previewSize) / 2f;
        this.previewX0 = x0;
        this.previewY0 = y0;
        this.previewSize = previewSize;

        g.glass()
                .dimensions(x0, y0, previewSize, previewSize)
                .cornerRadius(previewSize * PREVIEW_CORNER_RATIO)
                .style(this.previewStyle.scaled(this.uiScale).opacity(alpha))
                .extract();
        // The animation is fitted inside the glass square with a 3-unit inset on every side.
        float inset = 3f * this.uiScale;
        extractAnimationFitted(g, this.option.getValue(), x0 + inset, y0 + inset, previewSize - inset * 2f, previewSize - inset * 2f);

        // The HUD pill is drawn before the popoverActive check, so it stays visible while the
        // editor is open.
        this.extractHudPill(g, mouseX, mouseY, delta, alpha, windowFocused, pillY0, pillH);

        // While the editor is open, the Edit pill is not drawn. Its hover animation is reset to 0,
        // so it starts from rest when the editor closes.
        if (this.popoverActive) {
            this.hoverAnim = 0f;
            return;
        }

        float a = alpha;
        // Hover needs window focus. The cursor request gets the raw hit result plus the focus flag
        // separately.
        boolean hovered = windowFocused && this.isOverControl(mouseX, mouseY) && !this.coveredByOverlay(mouseX, mouseY);
        WLRenderSystem.cursors().requestControl(this.isOverControl(mouseX, mouseY) && !this.coveredByOverlay(mouseX, mouseY), windowFocused);
        // The hover value moves toward 1 while hovered and toward 0 otherwise, at HOVER_SPEED,
        // scaled by delta.
        this.hoverAnim = MathUtils.approach(this.hoverAnim, hovered ? 1f : 0f, HOVER_SPEED, delta);

        g.glass()
                .dimensions(pillX0, pillY0, pillW, pillH)
                .cornerRadius(pillH / 2f)
                .style(this.editPillStyle.scaled(this.uiScale).opacity(a))
                .hover(this.hoverAnim)
                .extract();

        this.extractEditPillLabel(g, a);
    }

    /**
     * Mirrors the Edit pill: it keeps its own hover animation and centers its label. It returns at
     * once when hudPillW is 0.
     */
    private void extractHudPill(WLGraphics2D g, int mouseX, int mouseY, float delta, float alpha, boolean windowFocused, float pillY0, float pillH) {
        if (this.hudPillW <= 0) {
            return;
        }
        boolean hudHovered = windowFocused && this.isOverHudPill(mouseX, mouseY) && !this.coveredByOverlay(mouseX, mouseY);
        WLRenderSystem.cursors().requestControl(this.isOverHudPill(mouseX, mouseY) && !this.coveredByOverlay(mouseX, mouseY), windowFocused);
        this.hudHoverAnim = MathUtils.approach(this.hudHoverAnim, hudHovered ? 1f : 0f, HOVER_SPEED, delta);
        g.glass()
                .dimensions(this.hudPillX0, pillY0, this.hudPillW, pillH)
                .cornerRadius(pillH / 2f)
                .style(this.hudPillStyle.scaled(this.uiScale).opacity(alpha))
                .hover(this.hudHoverAnim)
                .extract();
        float hudTextSize = Type.FOOTNOTE.size() * this.uiScale;
        float hudTextWidth = Fonts.SFPRO_DISPLAY.width(HUD_LABEL, hudTextSize);
        float capHeight = hudTextSize * 0.59043f;
        // The baseline is placed half the estimated cap height below the pill's middle, so capital
        // letters are centered vertically.
        float baseline = pillY0 + pillH / 2f + capHeight * 0.5f;
        Fonts.SFPRO_DISPLAY.extract(g, HUD_LABEL, this.hudPillX0 + (this.hudPillW - hudTextWidth) / 2f, Fonts.SFPRO_DISPLAY.topForBaseline(baseline, hudTextSize), hudTextSize, ColorUtils.withAlpha(Theme.get().label(), alpha));
    }

    private boolean hasHudSpace() {
        // The HUD pill exists only when the option has a HUD element. A click on it opens the HUD
        // editor with getHudSpace.
        return this.option.getHudElement() != null;
    }

    private boolean isOverHudPill(double mouseX, double mouseY) {
        // Uses the Edit pill's top and height because both pills share a row. Edges are half-open
        // here, unlike isOverControl.
        return this.hudPillW > 0 && mouseX >= this.hudPillX0 && mouseX < this.hudPillX0 + this.hudPillW && mouseY >= this.pillY0 && mouseY < this.pillY0 + this.pillH;
    }

    /**
     * Recomputes the same text size and width as extractControl and centers the label horizontally
     * in the stored pill bounds.
     */
    private void extractEditPillLabel(WLGraphics2D g, float alpha) {
        float pillTextSize = Type.FOOTNOTE.size() * this.uiScale;
        float pillTextWidth = Fonts.SFPRO_DISPLAY.width(EDIT_LABEL, pillTextSize);
        float capHeight = pillTextSize * 0.59043f;
        float baseline = this.pillY0 + this.pillH / 2f + capHeight * 0.5f;
        float pillTextTop = Fonts.SFPRO_DISPLAY.topForBaseline(baseline, pillTextSize);
        Fonts.SFPRO_DISPLAY.extract(g, EDIT_LABEL, this.pillX0 + (this.pillW - pillTextWidth) / 2f, pillTextTop, pillTextSize, ColorUtils.withAlpha(Theme.get().label(), alpha));
    }

    /**
     * Scales the current frame to fit the box, keeps its aspect ratio and centers it. For example,
     * a 16x16 frame at size 2 is 32x32 of content. In a 20x20 box the scale is 0.625, so each cell
     * is drawn 1.25 units wide. A null frame or non-positive content draws nothing.
     */
    private static void extractAnimationFitted(WLGraphics2D g, PixelGridAnimation anim, float boxX, float boxY, float boxW, float boxH) {
        PixelGrid frame = anim.getCurrentFrame();
        if (frame == null) {
            return;
        }
        float contentW = frame.getWidth() * anim.getSize();
        float contentH = frame.getHeight() * anim.getSize();
        if (contentW <= 0 || contentH <= 0) {
            return;
        }
        float scale = Math.min(boxW / contentW, boxH / contentH);
        float x = boxX + (boxW - contentW * scale) / 2f;
        float y = boxY + (boxH - contentH * scale) / 2f;
        extractLitCells(g, frame, x, y, anim.getSize() * scale, 1f);
    }

    /**
     * Cell edges are snapped to device pixels by DevicePixels, and ex[gx + 1] is read, so each
     * edge array has w + 1 or more entries. A color of exactly 0 is skipped. The Math.max widening
     * gives a lit cell at least 1/perLogicalX by 1/perLogicalY, even when its snapped edges
     * coincide.
     */
    private static void extractLitCells(WLGraphics2D g, PixelGrid grid, float x0, float y0, float cell, float alpha) {
        int w = grid.getWidth();
        int h = grid.getHeight();
        Matrix3x2f pose = g.pose();
        float[] ex = DevicePixels.snapEdgesX(x0, cell, w, pose);
        float[] ey = DevicePixels.snapEdgesY(y0, cell, h, pose);
        float minW = 1f / DevicePixels.perLogicalX();
        float minH = 1f / DevicePixels.perLogicalY();
        for (int gy = 0; gy < h; gy++) {
            for (int gx = 0; gx < w; gx++) {
                int color = grid.getColor(gx, gy);
                if (color == 0) {
                    continue;
                }
                int c = ColorUtils.withAlpha(color, alpha);
                g.fill(ex[gx], ey[gy], Math.max(ex[gx + 1], ex[gx] + minW), Math.max(ey[gy + 1], ey[gy] + minH), c, c);
            }
        }
    }

    private boolean isOverControl(double mouseX, double mouseY) {
        // The hit box is the Edit pill enlarged by 2 scaled units on every side, with inclusive
        // edges.
        float slop = 2f * this.uiScale;
        return mouseX >= this.pillX0 - slop && mouseX <= this.pillX0 + this.pillW + slop
                && mouseY >= this.pillY0 - slop && mouseY <= this.pillY0 + this.pillH + slop;
    }

    /**
     * Handles only left clicks, only when the row is interactive and ctx supplies a popover
     * opener. The HUD pill is tested first and opens a HudEditScreen built from the current
     * WLClient.screen() and the option's HUD space. Otherwise a click on the Edit pill opens a new
     * AnimationEditorPopover anchored to the pill. Zoom, pan and drag state therefore start fresh
     * on each open.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() != 0 || !this.isInteractive() || this.ctx == null || this.ctx.onOpenPopover() == null) {
            return false;
        }
        if (this.isOverHudPill(event.x(), event.y())) {
            WLClient.setScreen(new HudEditScreen(WLClient.screen(), this.option.getHudSpace()));
            return true;
        }
        if (!this.isOverControl(event.x(), event.y())) {
            return false;
        }
        this.popoverActive = true;
        LiquidRect anchor = new LiquidRect(this.pillX0, this.pillY0, this.pillW, this.pillH, this.pillH / 2f);
        this.ctx.onOpenPopover().accept(anchor, new AnimationEditorPopover());
        return true;
    }

    /**
     * Thumbnail rendering: the dark checker color fills the whole snapped grid from ex[0] to
     * ex[w], then the lit cells are drawn on top at the same alpha.
     */
    private void extractGrid(WLGraphics2D g, PixelGrid grid, float x0, float y0, float cell, float alpha) {
        int w = grid.getWidth();
        int h = grid.getHeight();
        Matrix3x2f pose = g.pose();
        float[] ex = DevicePixels.snapEdgesX(x0, cell, w, pose);
        float[] ey = DevicePixels.snapEdgesY(y0, cell, h, pose);
        int backing = ColorUtils.withAlpha(CHECKER_DARK(), alpha);
        g.fill(ex[0], ey[0], ex[w], ey[h], backing, backing);
        extractLitCells(g, grid, x0, y0, cell, alpha);
    }

    /**
     * Draws in layers: light paper, dark 4x4-cell checker blocks, painted cells, hairline grid
     * lines, the hover highlight, and finally a ring around the center cell. Later layers cover
     * earlier ones, so the order matters.
     */
    private void extractEditorGrid(WLGraphics2D g, PixelGrid grid, float x0, float y0, float cell, float alpha, int hoverGx, int hoverGy) {
        int w = grid.getWidth();
        int h = grid.getHeight();
        Matrix3x2f pose = g.pose();
        float[] ex = DevicePixels.snapEdgesX(x0, cell, w, pose);
        float[] ey = DevicePixels.snapEdgesY(y0, cell, h, pose);

        float gx0 = ex[0];
        float gy0 = ey[0];
        float x1 = ex[w];
        float y1 = ey[h];

        int paper = ColorUtils.withAlpha(CHECKER_LIGHT(), alpha);
        g.fill(gx0, gy0, x1, y1, paper, paper);

        int checker = ColorUtils.withAlpha(CHECKER_DARK(), alpha);
        // Blocks whose bx + by is even are dark. Along a 10-cell axis the blocks start at 0, 4 and
        // 8, and the last one is clamped to edge 10, so it is only 2 cells wide.
        for (int by = 0; by * CHECKER_CELLS < h; by++) {
            for (int bx = 0; bx * CHECKER_CELLS < w; bx++) {
                if (((bx + by) & 1) == 0) {
                    float bx0 = ex[bx * CHECKER_CELLS];
                    float by0 = ey[by * CHECKER_CELLS];
                    float bx1 = ex[Math.min(w, (bx + 1) * CHECKER_CELLS)];
                    float by1 = ey[Math.min(h, (by + 1) * CHECKER_CELLS)];
                    g.fill(bx0, by0, bx1, by1, checker, checker);
                }
            }
        }

        // Unlike extractLitCells, cells here use their snapped edges with no minimum size.
        for (int gy = 0; gy < h; gy++) {
            for (int gx = 0; gx < w; gx++) {
                int color = grid.getColor(gx, gy);
                if (color == 0) {
                    continue;
                }
                int fill = ColorUtils.withAlpha(color, alpha);
                g.fill(ex[gx], ey[gy], ex[gx + 1], ey[gy + 1], fill, fill);
            }
        }

        float line = WLScreen.hairlinePx();
        int lineColor = ColorUtils.withAlpha(GRID_LINE_COLOR, alpha);
        // There are w + 1 vertical lines. Each x is clamped to x1 - line, so the last line sits
        // inside the grid instead of overhanging its right edge. The horizontal lines below do the
        // same with y1.
        for (int gx = 0; gx <= w; gx++) {
            float lx = Math.min(ex[gx], x1 - line);
            g.fill(lx, gy0, lx + line, y1, lineColor, null);
        }
        for (int gy = 0; gy <= h; gy++) {
            float ly = Math.min(ey[gy], y1 - line);
            g.fill(gx0, ly, x1, ly + line, lineColor, null);
        }

        // Callers pass -1 for both coordinates when the mouse is over no cell.
        if (hoverGx >= 0 && hoverGy >= 0) {
            g.fill(ex[hoverGx], ey[hoverGy], ex[hoverGx + 1], ey[hoverGy + 1], ColorUtils.withAlpha(HOVER_HIGHLIGHT, alpha), null);
        }

        // The center cell is w / 2, h / 2. On an even 16-cell grid that is cell 8, just right of
        // and below the true center. Its ring is four hairline strips drawn inside the cell.
        int centerGx = w / 2;
        int centerGy = h / 2;
        float ccx0 = ex[centerGx];
        float ccy0 = ey[centerGy];
        float ccx1 = ex[centerGx + 1];
        float ccy1 = ey[centerGy + 1];
        float ringT = line;
        int ringColor = ColorUtils.withAlpha(SELECTED_RING_COLOR(), alpha * CENTER_RING_ALPHA);
        g.fill(ccx0, ccy0, ccx1, ccy0 + ringT, ringColor, null);
        g.fill(ccx0, ccy1 - ringT, ccx1, ccy1, ringColor, null);
        g.fill(ccx0, ccy0, ccx0 + ringT, ccy1, ringColor, null);
        g.fill(ccx1 - ringT, ccy0, ccx1, ccy1, ringColor, null);
    }

    /**
     * Only TEXT descriptions are shown. They are wrapped at footnote size to the given width minus
     * both pads. Any other case gives an empty list.
     */
    private List<String> descriptionLines(float panelWidth) {
        OptionDescription desc = this.option.getDescription();
        if (desc == null || desc.getType() != OptionDescription.Type.TEXT) return List.of();
        String text = desc.getText().get();
        if (text == null || text.isEmpty()) return List.of();
        return Fonts.SFPRO_DISPLAY.wrap(text, DESCRIPTION_SIZE * this.uiScale, panelWidth - this.pad() * 2f);
    }

    /**
     * Fits 12 swatches and 11 gaps across the padded width. For example, panelW 200 at scale 1
     * gives content 172 and swatches of (172 - 33) / 12, about 11.58 units.
     */
    private float pickerSwatchSize(int panelW) {
        float contentWidth = panelW - this.pad() * 2f;
        return (contentWidth - 11f * PICKER_SWATCH_GAP * this.uiScale) / 12f;
    }

    /**
     * Vertical positions include panelY. previewX0 and canvasInsetX are relative to the panel's
     * left edge, so panelX is added at use. rowY always has four slots. When the speed row is
     * hidden, slot 3 holds cardY1 and sizeY reads slot 2.
     */
    private record Layout(float titleTop, float titleSize, float descTop, List<String> descLines,
                          float descLineHeight, float previewX0, float previewY0, float previewSize,
                          float canvasInsetX, float canvasY0, float canvasSize, float actionY0, float actionH,
                          float stripY0, float stripY1, float stripThumb, float stripGap, int stripPerRow,
                          float cardY0, float cardY1, float rowH, float[] rowY, boolean showSpeed, float bottom) {

        float canvasX0(int panelX) {
            return panelX + canvasInsetX;
        }

        float canvasY1() {
            return canvasY0 + canvasSize;
        }

        /**
         * Thumbs are laid out row-major. With 5 per row, index 7 is in column 2 of row 1.
         */
        float thumbX(int i, float x0) {
            return x0 + (i % stripPerRow) * (stripThumb + stripGap);
        }

        float thumbY(int i) {
            return stripY0 + (i / stripPerRow) * (stripThumb + stripGap);
        }

        float gridSizeY() {
            return rowY[0];
        }

        float paintY() {
            return rowY[1];
        }

        float speedY() {
            return rowY[2];
        }

        float sizeY() {
            return rowY[showSpeed ? 3 : 2];
        }
    }

    /**
     * n thumbs need n * thumb + (n - 1) * gap, which gives floor((avail + gap) / (thumb + gap)).
     * For example, avail 200, thumb 22 and gap 6 give floor(206 / 28) = 7. The result is never
     * below 1.
     */
    private static int fitPerRow(float avail, float thumb, float gap) {
        return Math.max(1, (int) Math.floor((avail + gap) / (thumb + gap)));
    }

    private static int ceilDiv(int a, int b) {
        // Ceiling division for positive operands. For example, ceilDiv(10, 7) = 2.
        return (a + b - 1) / b;
    }

    /**
     * Stacks the editor from top to bottom: the header with title, description and a live preview
     * at the right; the square canvas; the action row; the frame strip with add/remove at its
     * right; the settings card of 3 or 4 rows; and a bottom pad. With panelY 0, bottom is the
     * total panel height.
     */
    private Layout computeLayout(int panelY, int panelW, PixelGridAnimation anim) {
        float scale = this.uiScale;
        float available = panelW - this.pad() * 2f;
        float blockGap = BLOCK_GAP * scale;

        float previewSize = LIVE_PREVIEW_SIZE * scale;
        float previewX0 = panelW - this.pad() - previewSize;
        float previewY0 = panelY + this.pad();
        float titleSize = Type.HEADLINE.size() * scale;
        float capHeight = titleSize * 0.59043f;
        float titleTop = Fonts.SFPRO_DISPLAY_BOLD.topForBaseline(previewY0 + capHeight, titleSize);
        float descTop = titleTop + titleSize + 4f * scale;
        // The description is wrapped to the panel width minus the preview and a gap.
        // descriptionLines then removes both pads from that width.
        List<String> descLines = this.descriptionLines(Math.round(panelW - previewSize - this.gap()));
        float descLineHeight = Type.FOOTNOTE.lineHeight() * scale;
        // The header ends at whichever is lower: the preview's bottom or the last line of text.
        float headerBottom = Math.max(previewY0 + previewSize, descLines.isEmpty() ? titleTop + titleSize : descTop + descLines.size() * descLineHeight);

        // The canvas is at most 160 scaled units, or the full padded width if that is smaller, and
        // is centered horizontally.
        float canvasSize = Math.min(CANVAS_SIZE * scale, available);
        float canvasInsetX = this.pad() + (available - canvasSize) / 2f;
        float canvasY0 = headerBottom + blockGap;
        float canvasY1 = canvasY0 + canvasSize;

        float actionY0 = canvasY1 + 8f * scale;
        float actionH = ACTION_ROW_H * scale;
        float stripY0 = actionY0 + actionH + blockGap;
        float thumbGap = THUMB_GAP * scale;
        // The strip's width excludes the add/remove reserve and one more thumb gap before it.
        float stripAvail = available - FRAME_BUTTONS_RESERVE * scale - thumbGap;
        float thumb = THUMB_SIZE * scale;
        // At least 1, so an animation with no frames still reserves one strip row.
        int frameCount = Math.max(1, anim.getFrames().size());
        int perRow = fitPerRow(stripAvail, thumb, thumbGap);
        int stripRows = ceilDiv(frameCount, perRow);
        // With more than 4 rows, thumbs shrink so ceilDiv(frameCount, 4) columns fit, but not
        // below 8 units. At scale 1, stripAvail is 214 and 7 fit per row, so 40 frames need 6
        // rows. Aiming for 10 columns gives a thumb of 220 / 10 - 6 = 16, and 40 frames then fill
        // exactly 4 rows. At the minimum thumb size the row count can still exceed 4.
        if (stripRows > MAX_STRIP_ROWS) {
            thumb = Math.max(MIN_THUMB_SIZE * scale, (stripAvail + thumbGap) / ceilDiv(frameCount, MAX_STRIP_ROWS) - thumbGap);
            perRow = fitPerRow(stripAvail, thumb, thumbGap);
            stripRows = ceilDiv(frameCount, perRow);
        }
        // The strip height is every row's thumb plus the gaps between rows, without a trailing
        // gap.
        float stripY1 = stripY0 + stripRows * (thumb + thumbGap) - thumbGap;
        // The Frame Time row appears only with more than one frame, the same test sliders() uses.
        boolean showSpeed = anim.getFrames().size() > 1;
        float rowH = CARD_ROW_H * scale;
        int rows = showSpeed ? 4 : 3;
        float cardY0 = stripY1 + blockGap;
        float[] rowY = new float[4];
        for (int i = 0; i < rows; i++) {
            rowY[i] = cardY0 + i * rowH;
        }
        float cardY1 = cardY0 + rows * rowH;
        // When there are 3 rows, the unused fourth slot is set to the card's bottom.
        if (!showSpeed) {
            rowY[3] = cardY1;
        }
        float bottom = cardY1 + this.pad();
        return new Layout(titleTop, titleSize, descTop, descLines, descLineHeight, previewX0, previewY0, previewSize, canvasInsetX, canvasY0, canvasSize, actionY0, actionH, stripY0, stripY1, thumb, thumbGap, perRow, cardY0, cardY1, rowH, rowY, showSpeed, bottom);
    }

    private record GridView(float originX, float originY, float cell, float vx0, float vy0, float size) {

        /**
         * Returns null when the point is outside the visible square. Otherwise it floor-divides by
         * the cell size from the grid origin and returns null outside 0 to cells - 1. The same
         * bound applies to both axes, and callers pass the frame width.
         */
        int[] cellAt(double mouseX, double mouseY, int cells) {
            if (mouseX < vx0 || mouseX >= vx0 + size || mouseY < vy0 || mouseY >= vy0 + size) {
                return null;
            }
            int gx = (int) Math.floor((mouseX - originX) / cell);
            int gy = (int) Math.floor((mouseY - originY) / cell);
            return gx >= 0 && gx < cells && gy >= 0 && gy < cells ? new int[]{gx, gy} : null;
        }
    }

    private static boolean inRect(double x, double y, float x0, float y0, float x1, float y1) {
        // Half-open: the left and top edges hit, the right and bottom edges miss.
        return x >= x0 && x < x1 && y >= y0 && y < y1;
    }

    /**
     * Content of the editor popover. Each input handler first hands the event to an open color
     * popover, then to an open grid size popover, and only then handles it here. painting,
     * paintErasing and draggingSlider hold the current drag, and zoom and pan last as long as this
     * instance.
     */
    private final class AnimationEditorPopover implements PopoverHost.PopoverContent {
        private final PopoverHost colorPopover = new PopoverHost(NESTED_PANEL_LAYER);
        private float triggerSwatchX0;
        private float triggerSwatchY0;
        private float triggerSwatchSize;
        private boolean painting;
        private boolean paintErasing;
        private SliderControl draggingSlider;
        private float gridZoom = MIN_GRID_ZOOM;
        private float panX;
        private float panY;

        /**
         * Cell size is canvas / width * zoom, and pan is clamped to plus or minus half the
         * overflow, stored back into the fields as a side effect. For example, canvas 160, width
         * 16 and zoom 2 give cell 20, span 320 and slack 80, so the origin is the canvas left
         * minus 80 plus panX. At zoom 1, slack is 0 and pan is forced to 0.
         */
        private GridView gridView(Layout l, int panelX, PixelGrid frame) {
            float window = l.canvasSize();
            float cell = (window / frame.getWidth()) * this.gridZoom;
            float span = cell * frame.getWidth();
            float slack = Math.max(0f, (span - window) / 2f);
            this.panX = Math.max(-slack, Math.min(slack, this.panX));
            this.panY = Math.max(-slack, Math.min(slack, this.panY));
            float vx0 = l.canvasX0(panelX);
            float vy0 = l.canvasY0();
            float originX = vx0 + (window - span) / 2f + this.panX;
            float originY = vy0 + (window - span) / 2f + this.panY;
            return new GridView(originX, originY, cell, vx0, vy0, window);
        }

        @Override
        public int preferredWidth() {
            return Math.round(POPOVER_WIDTH * uiScale);
        }

        @Override
        public float panelRefractionFactor() {
            return PANEL_REFRACTION_IOR;
        }

        @Override
        public float reserveRightPx() {
            return 218f * uiScale;
        }

        /**
         * Built from a layout at panelY 0, so the height follows the frame count and the
         * description. Adding frames that need another strip row makes the panel taller.
         */
        @Override
        public int preferredHeight() {
            Layout l = computeLayout(0, this.preferredWidth(), option.getValue());
            return Math.round(l.bottom());
        }

        @Override
        public boolean growFromTop() {
            return true;
        }

        @Override
        public GlassStyle originStyle() {
            return editPillStyle.scaled(uiScale).layer(30);
        }

        /**
         * Clearing popoverActive lets the row draw and hover the Edit pill again.
         */
        @Override
        public void onClosed() {
            popoverActive = false;
        }

        private SliderControl[] sliders() {
            // The speed slider takes part only with more than one frame, matching
            // Layout.showSpeed. A hidden slider therefore receives no clicks, drags or keys.
            return option.getValue().getFrames().size() > 1 ? new SliderControl[]{speedSlider, sizeSlider} : new SliderControl[]{sizeSlider};
        }

        /**
         * Erasing writes 0. Painting writes the paint color's RGB with alpha forced to 0xFF. If
         * the cell already holds that value, mutate is skipped, so dragging across the same cell
         * does not set the option again.
         */
        private void paintCell(int gx, int gy) {
            PixelGrid frame = option.getValue().getFrame(selectedFrame);
            if (frame == null) return;
            int target = this.paintErasing ? 0x00000000 : paintColor.getRGB() | 0xFF000000;
            if (frame.getColor(gx, gy) == target) return;
            int index = selectedFrame;
            mutate(a -> a.getFrames().get(index).setColor(gx, gy, target));
        }

        /**
         * Draws both nested popovers first, each with the editor's scissor lifted so they are not
         * clipped to the editor panel. It then draws four sections whose entrance is staggered by
         * reveal: header, canvas with action row, frame strip, settings card.
         */
        @Override
        public void extract(WLGraphics2D g, int panelX, int panelY, int panelW, int panelH, int mouseX, int mouseY, float delta, float reveal) {
            PixelGridAnimation anim = option.getValue();
            List<PixelGrid> frames = anim.getFrames();
            // Clamping an empty frame list gives max(0, -1) = 0, so selectedFrame is never
            // negative.
            selectedFrame = Math.max(0, Math.min(selectedFrame, frames.size() - 1));
            Layout l = computeLayout(panelY, panelW, anim);
            float x0 = panelX + pad();
            float x1 = panelX + panelW - pad();
            float cx = (x0 + x1) / 2f;
            Matrix3x2fStack pose = g.pose();
            float dtSeconds = delta / 20f;

            // The outer scissor is saved, disabled around each nested popover, and re-enabled from
            // the saved rectangle only if one existed.
            WLRect outerScissor = g.scissor();
            g.disableScissor();
            this.colorPopover.extract(g, mouseX, mouseY, delta);
            if (outerScissor != null) {
                g.enableScissor(outerScissor.left(), outerScissor.top(), outerScissor.left() + outerScissor.width(), outerScissor.top() + outerScissor.height());
            }

            g.disableScissor();
            gridSizePopover.extract(g, mouseX, mouseY, delta);
            if (outerScissor != null) {
                g.enableScissor(outerScissor.left(), outerScissor.top(), outerScissor.left() + outerScissor.width(), outerScissor.top() + outerScissor.height());
            }

            boolean showSpeed = l.showSpeed();
            int sections = 4;
            int section = 0;

            float a;

            float headerCy = l.previewY0() + l.previewSize() / 2f;
            // Materialize.enter returns the section's alpha, and every enter below is paired with
            // an exit on the same pose stack.
            a = Materialize.enter(pose, Materialize.stagger(reveal, section++, sections), cx, headerCy, uiScale);
            Fonts.SFPRO_DISPLAY_BOLD.extract(g, option.getName(), x0, l.titleTop(), l.titleSize(), ColorUtils.withAlpha(LABEL_COLOR(), a));
            float descSize = Type.FOOTNOTE.size() * uiScale;
            for (int i = 0; i < l.descLines().size(); i++) {
                float lineTop = Fonts.SFPRO_DISPLAY.topForBaseline(l.descTop() + i * l.descLineHeight() + descSize * 0.59043f, descSize);
                Fonts.SFPRO_DISPLAY.extract(g, l.descLines().get(i), x0, lineTop, descSize, ColorUtils.withAlpha(Theme.get().secondaryLabel(), a));
            }
            float previewX = panelX + l.previewX0();
            g.glass()
                    .dimensions(previewX, l.previewY0(), l.previewSize(), l.previewSize())
                    .cornerRadius(CARD_RADIUS * uiScale)
                    .style(new GlassStyle().blurRadius(0).tint(Theme.get().controlTint(), Theme.get().fillTertiary())
                            .refractionStrength(0f).refractionThickness(0f).refractionFactor(0f)
                            .refractionDispersion(0f).fresnelFactor(0f).glareFactor(0f).layer(EDITOR_CONTENT_LAYER)
                            .fadeKey(livePreviewFadeKey).scaled(uiScale).opacity(a))
                    .extract();
            float previewInset = 4f * uiScale;
            extractAnimationFitted(g, anim, previewX + previewInset, l.previewY0() + previewInset, l.previewSize() - previewInset * 2f, l.previewSize() - previewInset * 2f);
            Materialize.exit(pose);

            a = Materialize.enter(pose, Materialize.stagger(reveal, section++, sections), cx, (l.canvasY0() + l.canvasY1()) / 2f, uiScale);
            PixelGrid selected = anim.getFrame(selectedFrame);
            if (selected != null) {
                GridView view = gridView(l, panelX, selected);
                int[] hover = view.cellAt(mouseX, mouseY, selected.getWidth());
                // The scissor is needed only when zoomed in. At zoom 1 the grid's span equals the
                // canvas exactly.
                boolean clipped = this.gridZoom > MIN_GRID_ZOOM;
                if (clipped) {
                    g.enableScissor(Math.round(view.vx0()), Math.round(view.vy0()), Math.round(view.vx0() + view.size()), Math.round(view.vy0() + view.size()));
                }
                extractEditorGrid(g, selected, view.originX(), view.originY(), view.cell(), a, hover == null ? -1 : hover[0], hover == null ? -1 : hover[1]);
                if (clipped) {
                    g.disableScissor();
                }
            }
            float actionH = l.actionH();
            float actionGap = 4f * uiScale;
            float clearW = CLEAR_BUTTON_W * uiScale;
            // The paste button's field_22763 follows whether the clipboard holds a frame, and its
            // icon is dimmed to 35% alpha when it is empty.
            pasteFrameButton.field_22763 = frameClipboard != null;
            float actionSize = actionH * SMALL_BUTTON_RATIO;
            float actionY = l.actionY0() + (actionH - actionSize) / 2f;
            layoutFrameButton(copyFrameButton, x0, actionY, actionSize, actionSize, a);
            layoutFrameButton(pasteFrameButton, x0 + actionSize + actionGap, actionY, actionSize, actionSize, a);
            // The Clear button is right-aligned, 72% of the action row's height, and centered
            // vertically in the row.
            layoutFrameButton(clearFrameButton, x1 - clearW, l.actionY0() + (actionH - actionH * CLEAR_BUTTON_HEIGHT_RATIO) / 2f, clearW, actionH * CLEAR_BUTTON_HEIGHT_RATIO, a);
            g.widget(copyFrameButton, mouseX, mouseY, delta);
            g.widget(pasteFrameButton, mouseX, mouseY, delta);
            g.widget(clearFrameButton, mouseX, mouseY, delta);
            extractFrameButtonIcon(g, Icons.COPY, copyFrameButton, a, 0f, OUTLINE_ICON_RATIO);
            extractFrameButtonIcon(g, Icons.PASTE, pasteFrameButton, a * (frameClipboard != null ? 1f : DISABLED_ICON_ALPHA), 0f, OUTLINE_ICON_RATIO);
            // The frame counter is 1-based and centered between the two button groups.
            String frameLabel = "Frame " + (selectedFrame + 1) + " of " + frames.size();
            float counterSize = Type.CAPTION1.size() * uiScale;
            float counterW = Fonts.SFPRO_DISPLAY.width(frameLabel, counterSize);
            float counterBaseline = l.actionY0() + actionH / 2f + counterSize * 0.59043f / 2f;
            Fonts.SFPRO_DISPLAY.extract(g, frameLabel, cx - counterW / 2f, Fonts.SFPRO_DISPLAY.topForBaseline(counterBaseline, counterSize), counterSize, ColorUtils.withAlpha(Theme.get().secondaryLabel(), a));
            Materialize.exit(pose);

            float thumbSize = l.stripThumb();
            float buttonsReserve = FRAME_BUTTONS_RESERVE * uiScale;
            a = Materialize.enter(pose, Materialize.stagger(reveal, section++, sections), cx, (l.stripY0() + l.stripY1()) / 2f, uiScale);
            for (int i = 0; i < frames.size(); i++) {
                float fx = l.thumbX(i, x0);
                float fy = l.thumbY(i);
                boolean isSelected = i == selectedFrame;
                // Thumb cell size is thumbSize / width, with width floored at 1 to avoid dividing
                // by zero. Unselected thumbs use 45% of the section alpha.
                extractGrid(g, frames.get(i), fx, fy, thumbSize / Math.max(1, frames.get(i).getWidth()), isSelected ? a : a * UNSELECTED_THUMB_ALPHA);
                if (isSelected) {
                    // The selection ring sits 1 unit outside the thumb, at least one hairline
                    // thick, with its edges and thickness snapped to device pixels.
                    Matrix3x2f ringPose = g.pose();
                    float ringGap = 1f * uiScale;
                    float ringT = Math.max(WLScreen.hairlinePx(), 1f * uiScale);
                    ringT = DevicePixels.snapSizeY(ringT);
                    float r0x = DevicePixels.snapX(fx - ringGap - ringT, ringPose);
                    float r0y = DevicePixels.snapY(fy - ringGap - ringT, ringPose);
                    float r1x = DevicePixels.snapX(fx + thumbSize + ringGap + ringT, ringPose);
                    float r1y = DevicePixels.snapY(fy + thumbSize + ringGap + ringT, ringPose);
                    int ring = ColorUtils.withAlpha(SELECTED_THUMB_RING(), a);
                    g.fill(r0x, r0y, r1x, r0y + ringT, ring, null);
                    g.fill(r0x, r1y - ringT, r1x, r1y, ring, null);
                    g.fill(r0x, r0y, r0x + ringT, r1y, ring, null);
                    g.fill(r1x - ringT, r0y, r1x, r1y, ring, null);
                }
            }
            float buttonW = FRAME_BUTTON_W * uiScale;
            float buttonGap = FRAME_BUTTON_GAP * uiScale;
            // The add and remove buttons take 22-unit slots starting at x1 minus the reserve. Each
            // button is 78% of its slot and centered in it.
            float buttonsX0 = x1 - buttonsReserve;
            float buttonH = FRAME_BUTTON_W * uiScale;
            // field_22763 on the remove button follows whether more than one frame exists, the
            // same limit removeSelectedFrame enforces.
            removeFrameButton.field_22763 = frames.size() > 1;
            float smallW = buttonW * SMALL_BUTTON_RATIO;
            float smallH = buttonH * SMALL_BUTTON_RATIO;
            float smallY = l.stripY0() + (buttonH - smallH) / 2f;
            layoutFrameButton(addFrameButton, buttonsX0 + (buttonW - smallW) / 2f, smallY, smallW, smallH, a);
            layoutFrameButton(removeFrameButton, buttonsX0 + buttonW + buttonGap + (buttonW - smallW) / 2f, smallY, smallW, smallH, a);
            g.widget(addFrameButton, mouseX, mouseY, delta);
            g.widget(removeFrameButton, mouseX, mouseY, delta);
            extractFrameButtonIcon(g, Icons.PLUS, addFrameButton, a, 0f);
            extractFrameButtonIcon(g, Icons.MINUS, removeFrameButton, a * (frames.size() > 1 ? 1f : DISABLED_ICON_ALPHA), 0f);
            Materialize.exit(pose);

            // The beat is computed once and used for both enter calls, so the card's labels and
            // controls animate on one stagger step. The grid size pill is drawn between an exit
            // and the second enter, outside that transform.
            float cardBeat = Materialize.stagger(reveal, section++, sections);
            float cardCy = (l.cardY0() + l.cardY1()) / 2f;
            a = Materialize.enter(pose, cardBeat, cx, cardCy, uiScale);
            g.glass()
                    .dimensions(x0, l.cardY0(), x1 - x0, l.cardY1() - l.cardY0())
                    .cornerRadius(CARD_RADIUS * uiScale)
                    .style(cardStyle().scaled(uiScale).opacity(a))
                    .extract();
            float hair = WLScreen.hairlinePx();
            float rowInset = 10f * uiScale;
            int rowCount = showSpeed ? 4 : 3;
            for (int i = 1; i < rowCount; i++) {
                float sy = l.cardY0() + i * l.rowH();
                g.fill(x0 + rowInset, sy, x1 - rowInset, sy + hair, ColorUtils.withAlpha(Theme.get().separator(), a), null);
            }
            float rowLabelSize = Type.SUBHEADLINE.size() * uiScale;
            float rowTextX = x0 + rowInset;
            float rowCtrlX1 = x1 - rowInset;
            extractCardRowLabel(g, "Grid Size", rowTextX, l.gridSizeY(), l.rowH(), rowLabelSize, a);
            Materialize.exit(pose);
            gridSizePill.extract(g, a, rowCtrlX1, l.gridSizeY(), l.rowH(), mouseX, mouseY, delta);

            a = Materialize.enter(pose, cardBeat, cx, cardCy, uiScale);
            extractCardRowLabel(g, "Paint Color", rowTextX, l.paintY(), l.rowH(), rowLabelSize, a);
            float swatchSize = l.rowH() * 0.5f;
            float swatchX0 = rowCtrlX1 - swatchSize;
            float swatchY0 = l.paintY() + (l.rowH() - swatchSize) / 2f;
            // The swatch's bounds are stored so mouseClicked can anchor the color popover to the
            // same square.
            this.triggerSwatchX0 = swatchX0;
            this.triggerSwatchY0 = swatchY0;
            this.triggerSwatchSize = swatchSize;
            // The trigger swatch is hidden while its picker is open. Otherwise a pointer cursor is
            // requested when the mouse is over it.
            if (!this.colorPopover.isOpen()) {
                WLRenderSystem.cursors().requestIf(mouseX >= swatchX0 && mouseX < swatchX0 + swatchSize && mouseY >= swatchY0 && mouseY < swatchY0 + swatchSize, Cursors.Cursor.POINTER);
                g.glass()
                        .dimensions(swatchX0, swatchY0, swatchSize, swatchSize)
                        .cornerRadius(swatchSize * PREVIEW_CORNER_RATIO)
                        .style(new GlassStyle().blurRadius(10).layer(EDITOR_CONTENT_LAYER).fadeKey(pickerTriggerFadeKey).tint(paintColor.getRGB() & 0xFFFFFF, 1.25f).shadow(0, 0, 0, 0).shadowColor(Theme.get().shadowColor(), 0).scaled(uiScale).opacity(a))
                        .extract();
            }
            // Sliders start SETTINGS_LABEL_COLUMN scaled units right of the label text and end at
            // the row's right inset.
            float ctrlX0 = rowTextX + SETTINGS_LABEL_COLUMN * uiScale;
            if (showSpeed) {
                extractCardRowLabel(g, "Frame Time", rowTextX, l.speedY(), l.rowH(), rowLabelSize, a);
                speedSlider.extractInRow(g, dtSeconds, ctrlX0, rowCtrlX1, l.speedY(), l.rowH(), a, mouseX, mouseY, delta);
            }
            extractCardRowLabel(g, "Pixel Size", rowTextX, l.sizeY(), l.rowH(), rowLabelSize, a);
            sizeSlider.extractInRow(g, dtSeconds, ctrlX0, rowCtrlX1, l.sizeY(), l.rowH(), a, mouseX, mouseY, delta);
            Materialize.exit(pose);
        }

        private GlassStyle cardStyle() {
            return PopoverHost.surfaceStyle().layer(CARD_LAYER).fadeKey(cardFadeKey);
        }

        /**
         * Bounds are rounded to whole units through method_46421, method_46419, method_25358 and
         * method_53533, and method_25350 receives the section alpha. The radius of half the
         * shorter side gives round ends, and the text size is at least CAPTION1.
         */
        private void layoutFrameButton(WLButton button, float x, float y, float w, float h, float alpha) {
            button.method_46421(Math.round(x));
            button.method_46419(Math.round(y));
            button.method_25358(Math.round(w));
            button.method_53533(Math.round(h));
            button.method_25350(alpha);
            button.setCornerRadius(Math.min(w, h) / 2f);
            button.setTextSize(Math.max(Type.CAPTION1.size() * uiScale, h * 0.5f));
        }

        private void extractFrameButtonIcon(WLGraphics2D g, Icons.Icon icon, WLButton button, float alpha, float rotationDeg) {
            extractFrameButtonIcon(g, icon, button, alpha, rotationDeg, FRAME_ICON_RATIO);
        }

        /**
         * The icon is a ratio of the button's shorter side, centered in it, and drawn inside the
         * button's stretchContent. A rotation of 0 uses the plain draw call.
         */
        private void extractFrameButtonIcon(WLGraphics2D g, Icons.Icon icon, WLButton button, float alpha, float rotationDeg, float ratio) {
            float size = Math.min(button.method_25368(), button.method_25364()) * ratio;
            float ix = button.method_46426() + (button.method_25368() - size) / 2f;
            float iy = button.method_46427() + (button.method_25364() - size) / 2f;
            int color = ColorUtils.withAlpha(Theme.get().label(), alpha);
            button.stretchContent(() -> {
                if (rotationDeg == 0f) {
                    icon.extract(g, ix, iy, size, color);
                } else {
                    icon.extractRotated(g, ix, iy, size, color, rotationDeg);
                }
            });
        }

        private void extractCardRowLabel(WLGraphics2D g, String text, float x, float rowY, float rowH, float size, float alpha) {
            float cap = size * 0.59043f;
            // Places the baseline half the estimated cap height below the row's middle, as the
            // pill labels do.
            float baseline = rowY + rowH / 2f + cap * 0.5f;
            Fonts.SFPRO_DISPLAY.extract(g, text, x, Fonts.SFPRO_DISPLAY.topForBaseline(baseline, size), size, ColorUtils.withAlpha(Theme.get().label(), alpha));
        }

        /**
         * Clicks outside the editor panel can still land on a nested popover, so they are offered
         * to the color popover first and then to the grid size popover.
         */
        @Override
        public boolean mouseClickedOutside(MouseButtonEvent event, boolean doubleClick) {
            if (this.colorPopover.isOpen() && this.colorPopover.mouseClicked(event, doubleClick)) return true;
            return gridSizePopover.isOpen() && gridSizePopover.mouseClicked(event, doubleClick);
        }

        /**
         * While a nested popover is open, it receives every click. Otherwise only left and right
         * clicks count. A hit on the canvas starts painting, with right click erasing, and takes
         * priority. All other targets are left-click only, in this order: slider fields, slider
         * tracks, the grid size row, thumbnails, action buttons, the paint row.
         */
        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick, int panelX, int panelY, int panelW, int panelH) {
            if (this.colorPopover.isOpen()) return this.colorPopover.mouseClicked(event, doubleClick);
            if (gridSizePopover.isOpen()) return gridSizePopover.mouseClicked(event, doubleClick);
            int button = event.button();
            if (button != 0 && button != 1) return false;
            PixelGridAnimation anim = option.getValue();
            List<PixelGrid> frames = anim.getFrames();
            Layout l = computeLayout(panelY, panelW, anim);
            double mx = event.x();
            double my = event.y();
            float x0 = panelX + pad();
            float x1 = panelX + panelW - pad();

            PixelGrid painted = anim.getFrame(selectedFrame);
            int[] cell = painted == null ? null : gridView(l, panelX, painted).cellAt(mx, my, painted.getWidth());
            if (cell != null) {
                this.paintErasing = button == 1;
                this.painting = true;
                paintCell(cell[0], cell[1]);
                return true;
            }
            if (button != 0) return false;

            // If several fields are under the mouse, the last one in sliders() wins. Every
            // slider's focus is then set, so a click elsewhere clears any field focus.
            SliderControl clickedField = null;
            for (SliderControl slider : sliders()) {
                if (slider.isOverField(mx, my)) clickedField = slider;
            }
            for (SliderControl slider : sliders()) {
                slider.setFieldFocused(slider == clickedField);
            }
            if (clickedField != null) {
                clickedField.fieldClicked(event, doubleClick);
                return true;
            }
            for (SliderControl slider : sliders()) {
                if (slider.isOverTrack(mx, my)) {
                    this.draggingSlider = slider;
                    slider.startDrag(mx);
                    return true;
                }
            }

            // Anywhere across the Grid Size row opens the pill, not only the pill itself.
            if (inRect(mx, my, x0, l.gridSizeY(), x1, l.gridSizeY() + l.rowH())) {
                gridSizePill.open();
                return true;
            }

            float thumbSize = l.stripThumb();
            for (int i = 0; i < frames.size(); i++) {
                float fx = l.thumbX(i, x0);
                float fy = l.thumbY(i);
                if (inRect(mx, my, fx, fy, fx + thumbSize, fy + thumbSize)) {
                    selectedFrame = i;
                    return true;
                }
            }

            // Buttons are hit-tested with method_25405 and handed the click, and their result
            // becomes this handler's result.
            if (addFrameButton.method_25405(mx, my)) return addFrameButton.mouseClicked(event, doubleClick);
            if (removeFrameButton.method_25405(mx, my)) return removeFrameButton.mouseClicked(event, doubleClick);
            if (copyFrameButton.method_25405(mx, my)) return copyFrameButton.mouseClicked(event, doubleClick);
            if (pasteFrameButton.method_25405(mx, my)) return pasteFrameButton.mouseClicked(event, doubleClick);
            if (clearFrameButton.method_25405(mx, my)) return clearFrameButton.mouseClicked(event, doubleClick);

            if (inRect(mx, my, x0, l.paintY(), x1, l.paintY() + l.rowH())) {
                // The picker goes to the right of the editor panel, one gap away, clamped so it
                // ends 4 units from the screen edge. If the clamp would start it left of the
                // panel, it is placed left of the panel instead. For example, screen 800, panel
                // 300 + 296, picker 200: min(610, 596) = 596 is kept. Vertically it is centered on
                // the swatch and clamped between the screen margins.
                LiquidRect triggerAnchor = new LiquidRect(this.triggerSwatchX0, this.triggerSwatchY0, this.triggerSwatchSize, this.triggerSwatchSize, this.triggerSwatchSize * PREVIEW_CORNER_RATIO);
                class_1041 window = class_310.method_1551().method_22683();
                int screenW = window.method_4486();
                int screenH = window.method_4502();
                // A new picker is created on each open, so its drag state starts at NONE.
                ColorPickerPopover picker = new ColorPickerPopover(this.colorPopover);
                int pickerW = picker.preferredWidth();
                float resolvedScale = uiScale;
                int gap = Math.round(NESTED_PICKER_GAP * resolvedScale);
                int toRight = Math.round(panelX + panelW) + gap;
                int edgeMargin = Math.round(NESTED_PICKER_EDGE_MARGIN * resolvedScale);
                int boundsX = Math.min(toRight, screenW - edgeMargin - pickerW);
                if (boundsX < Math.round(panelX)) {
                    boundsX = Math.round(panelX) - gap - pickerW;
                }
                int pickerH = picker.preferredHeight();
                int margin = Math.round(PopoverHost.screenMargin());
                int boundsY = Math.round(this.triggerSwatchY0 + this.triggerSwatchSize / 2f - pickerH / 2f);
                boundsY = Math.max(margin, Math.min(boundsY, screenH - margin - pickerH));
                this.colorPopover.openCentered(triggerAnchor, boundsX, boundsY, pickerW, pickerH, screenW, screenH, picker);
                return true;
            }
            return false;
        }

        @Override
        public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY, int panelX, int panelY, int panelW, int panelH) {
            if (this.colorPopover.isOpen()) return this.colorPopover.mouseDragged(event, dragX, dragY);
            if (gridSizePopover.isOpen()) return gridSizePopover.mouseDragged(event, dragX, dragY);
            // While painting, each drag event paints the cell under the cursor. Positions off the
            // canvas paint nothing but still consume the event until release.
            if (this.painting) {
                PixelGridAnimation anim = option.getValue();
                Layout l = computeLayout(panelY, panelW, anim);
                PixelGrid painted = anim.getFrame(selectedFrame);
                int[] cell = painted == null ? null : gridView(l, panelX, painted).cellAt(event.x(), event.y(), painted.getWidth());
                if (cell != null) paintCell(cell[0], cell[1]);
                return true;
            }
            if (this.draggingSlider != null) {
                this.draggingSlider.dragTo(event.x());
                return true;
            }
            for (SliderControl slider : sliders()) {
                if (slider.isFieldFocused()) return slider.fieldDragged(event, dragX, dragY);
            }
            return false;
        }

        /**
         * Scroll outside the canvas returns false and is left for others. Inside the canvas, zoom
         * changes by 0.35 per scroll unit within 1 to 4, and pan is recomputed so the grid point
         * under the mouse stays put.
         */
        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY, int panelX, int panelY, int panelW, int panelH) {
            if (this.colorPopover.isOpen()) return this.colorPopover.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
            if (gridSizePopover.isOpen()) return gridSizePopover.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
            PixelGridAnimation anim = option.getValue();
            PixelGrid selected = anim.getFrame(selectedFrame);
            if (selected == null) return false;
            Layout l = computeLayout(panelY, panelW, anim);
            GridView before = gridView(l, panelX, selected);
            if (mouseX < before.vx0() || mouseX >= before.vx0() + before.size() || mouseY < before.vy0() || mouseY >= before.vy0() + before.size()) {
                return false;
            }
            // Zoom around the cursor: the grid point under the mouse stays in place.
            int cells = selected.getWidth();
            // Cursor position in cell units. For example, canvas 160 with 16 cells at zoom 1 gives
            // cell 10, so a mouse 40 units from the canvas left is at gridX 4.
            float gridX = (float) (mouseX - before.originX()) / before.cell();
            float gridY = (float) (mouseY - before.originY()) / before.cell();
            this.gridZoom = Math.max(MIN_GRID_ZOOM, Math.min(MAX_GRID_ZOOM, this.gridZoom + (float) scrollY * GRID_ZOOM_STEP));
            float window = l.canvasSize();
            float cellAfter = (window / cells) * this.gridZoom;
            float spanAfter = cellAfter * cells;
            float centeredX = before.vx0() + (window - spanAfter) / 2f;
            float centeredY = before.vy0() + (window - spanAfter) / 2f;
            // Continuing the example, one unit of upward scroll gives zoom 1.35, cell 13.5, span
            // 216 and a centered offset of -28. panX = 40 - 54 + 28 = 14, which is inside the
            // slack of 28, so gridX 4 stays under the mouse. gridView clamps any pan beyond the
            // slack on its next call.
            this.panX = (float) (mouseX - gridX * cellAfter) - centeredX;
            this.panY = (float) (mouseY - gridY * cellAfter) - centeredY;
            return true;
        }

        /**
         * Ends painting and any slider drag. It consumes every release unless a nested popover is
         * open.
         */
        @Override
        public boolean mouseReleased(MouseButtonEvent event) {
            if (this.colorPopover.isOpen()) return this.colorPopover.mouseReleased(event);
            if (gridSizePopover.isOpen()) return gridSizePopover.mouseReleased(event);
            this.painting = false;
            if (this.draggingSlider != null) {
                this.draggingSlider.release();
                this.draggingSlider = null;
            }
            return true;
        }

        /**
         * Keys and typed characters reach only the first slider whose field is focused. With no
         * open popover and no focused field, nothing is consumed.
         */
        @Override
        public boolean keyPressed(KeyEvent event) {
            if (this.colorPopover.isOpen()) return this.colorPopover.keyPressed(event);
            if (gridSizePopover.isOpen()) return gridSizePopover.keyPressed(event);
            for (SliderControl slider : sliders()) {
                if (slider.isFieldFocused()) return slider.fieldKeyPressed(event);
            }
            return false;
        }

        @Override
        public boolean charTyped(CharacterEvent event) {
            if (this.colorPopover.isOpen()) return this.colorPopover.charTyped(event);
            if (gridSizePopover.isOpen()) return gridSizePopover.charTyped(event);
            for (SliderControl slider : sliders()) {
                if (slider.isFieldFocused()) return slider.fieldCharTyped(event);
            }
            return false;
        }
    }

    /**
     * Nested picker content whose body is drawn and driven by the outer colorPickerBody. The drag
     * field sends mouse moves to the saturation/brightness box or the hue strip until release.
     * preferredHeight and layout stack the same sections and must stay in step.
     */
    private final class ColorPickerPopover implements PopoverHost.PopoverContent {
        private static final float WIDTH = 200f;
        private static final float PAD = 14f;
        private static final float GAP = 8f;
        private final PopoverHost host;
        private Drag drag = Drag.NONE;

        private enum Drag {NONE, BOX, HUE}

        ColorPickerPopover(PopoverHost host) {
            this.host = host;
        }

        private float pad() {
            return PAD * uiScale;
        }

        private float gap() {
            return GAP * uiScale;
        }

        @Override
        public int preferredWidth() {
            return Math.round(WIDTH * uiScale);
        }

        /**
         * Adds the same terms as layout, top to bottom. At scale 1: 14 + 68.8 + 18 + 26 + 26 +
         * 32.58 + 32.58 + 14 is about 231.96, rounded to 232.
         */
        @Override
        public int preferredHeight() {
            int w = this.preferredWidth();
            float available = w - this.pad() * 2f;
            float swSize = pickerSwatchSize(w);
            float h = this.pad()
                    + available * PICKER_BOX_ASPECT
                    + this.gap() + PICKER_HUE_H * uiScale
                    + this.gap() + PICKER_HEX_ROW_H * uiScale
                    + this.gap() + PICKER_HEX_ROW_H * uiScale
                    + this.gap() + PICKER_SWATCH_ROW_LABEL_H * uiScale + PICKER_SWATCH_LABEL_GAP * uiScale + swSize
                    + this.gap() + PICKER_SWATCH_ROW_LABEL_H * uiScale + PICKER_SWATCH_LABEL_GAP * uiScale + swSize
                    + this.pad();
            return Math.round(h);
        }

        @Override
        public float panelRefractionFactor() {
            return PANEL_REFRACTION_IOR;
        }

        @Override
        public GlassStyle originStyle() {
            // The origin glass is tinted with the current paint color, so the popover appears to
            // grow out of the swatch.
            return new GlassStyle().blurRadius(10).layer(host.panelLayer()).tint(paintColor.getRGB() & 0xFFFFFF, 1.25f);
        }

        @Override
        public int bloomColor() {
            // Combines a fixed alpha byte of 0x50 with the paint color's RGB.
            return 0x50000000 | (paintColor.getRGB() & 0xFFFFFF);
        }

        private record PickerLayout(float boxY0, float boxY1, float hueY0, float hexY0, float rgbY0,
                                    float popularLabelY, float popularSwatchY,
                                    float favoritesLabelY, float favoritesSwatchY) {
        }

        /**
         * Sections are stacked with one gap between them: box (40% of the padded width tall), hue
         * strip, hex row, RGB row, then the Main and favorites swatch rows, each with a label line
         * above.
         */
        private PickerLayout layout(int panelY, int panelW) {
            float available = panelW - this.pad() * 2f;
            float swSize = pickerSwatchSize(panelW);
            float boxY0 = panelY + this.pad();
            float boxY1 = boxY0 + available * PICKER_BOX_ASPECT;
            float hueY0 = boxY1 + this.gap();
            float hexY0 = hueY0 + PICKER_HUE_H * uiScale + this.gap();
            float rgbY0 = hexY0 + PICKER_HEX_ROW_H * uiScale + this.gap();
            float popularLabelY = rgbY0 + PICKER_HEX_ROW_H * uiScale + this.gap();
            float popularSwatchY = popularLabelY + PICKER_SWATCH_ROW_LABEL_H * uiScale + PICKER_SWATCH_LABEL_GAP * uiScale;
            float favoritesLabelY = popularSwatchY + swSize + this.gap();
            float favoritesSwatchY = favoritesLabelY + PICKER_SWATCH_ROW_LABEL_H * uiScale + PICKER_SWATCH_LABEL_GAP * uiScale;
            return new PickerLayout(boxY0, boxY1, hueY0, hexY0, rgbY0, popularLabelY, popularSwatchY, favoritesLabelY, favoritesSwatchY);
        }

        @Override
        public void extract(WLGraphics2D g, int panelX, int panelY, int panelW, int panelH, int mouseX, int mouseY, float delta, float reveal) {
            float x0 = panelX + this.pad();
            float x1 = panelX + panelW - this.pad();
            float cx = (x0 + x1) / 2f;
            PickerLayout l = this.layout(panelY, panelW);
            float dtSeconds = delta / 20f;
            Matrix3x2fStack pose = g.pose();
            int section = 0;
            // Six sections, each given its own stagger step and alpha, one per body part.
            int sections = 6;
            float a;
            a = Materialize.enter(pose, Materialize.stagger(reveal, section++, sections), cx, (l.boxY0() + l.boxY1()) / 2f, uiScale);
            colorPickerBody.extractBox(g, dtSeconds, x0, x1, l.boxY0(), l.boxY1(), this.drag == Drag.BOX, mouseX, mouseY, a);
            Materialize.exit(pose);
            a = Materialize.enter(pose, Materialize.stagger(reveal, section++, sections), cx, l.hueY0() + PICKER_HUE_H * uiScale / 2f, uiScale);
            colorPickerBody.extractHueStrip(g, dtSeconds, x0, x1, l.hueY0(), this.drag == Drag.HUE, mouseX, mouseY, a);
            Materialize.exit(pose);
            a = Materialize.enter(pose, Materialize.stagger(reveal, section++, sections), cx, l.hexY0() + PICKER_HEX_ROW_H * uiScale / 2f, uiScale);
            colorPickerBody.extractHexField(g, x0, l.hexY0(), x1 - x0, PICKER_HEX_ROW_H * uiScale, mouseX, mouseY, delta, a);
            Materialize.exit(pose);
            a = Materialize.enter(pose, Materialize.stagger(reveal, section++, sections), cx, l.rgbY0() + PICKER_HEX_ROW_H * uiScale / 2f, uiScale);
            colorPickerBody.extractRgbRow(g, x0, x1, l.rgbY0(), PICKER_HEX_ROW_H * uiScale, mouseX, mouseY, delta, a);
            Materialize.exit(pose);
            float swSize = pickerSwatchSize(panelW);
            a = Materialize.enter(pose, Materialize.stagger(reveal, section++, sections), cx, l.popularLabelY() + (PICKER_SWATCH_ROW_LABEL_H * uiScale + PICKER_SWATCH_LABEL_GAP * uiScale + swSize) / 2f, uiScale);
            colorPickerBody.extractSwatchLabel(g, "Main", x0, l.popularLabelY(), a);
            colorPickerBody.extractPopularRow(g, dtSeconds, x0, l.popularSwatchY(), swSize, mouseX, mouseY, a);
            Materialize.exit(pose);
            a = Materialize.enter(pose, Materialize.stagger(reveal, section++, sections), cx, l.favoritesLabelY() + (PICKER_SWATCH_ROW_LABEL_H * uiScale + PICKER_SWATCH_LABEL_GAP * uiScale + swSize) / 2f, uiScale);
            colorPickerBody.extractFavoritesLabel(g, x0, l.favoritesLabelY(), mouseX, mouseY, a);
            colorPickerBody.extractFavoritesRow(g, dtSeconds, x0, l.favoritesSwatchY(), swSize, mouseX, mouseY, a);
            Materialize.exit(pose);
        }

        /**
         * The favorites row accepts left and right clicks. After that, only left clicks go on to
         * the text fields, the box, the hue strip and the popular row. Any left click that hits
         * none of these is still consumed by returning true.
         */
        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick, int panelX, int panelY, int panelW, int panelH) {
            int button = event.button();
            if (button != 0 && button != 1) return false;
            double mx = event.x();
            double my = event.y();
            float x0 = panelX + this.pad();
            float x1 = panelX + panelW - this.pad();
            PickerLayout l = this.layout(panelY, panelW);
            float swSize = pickerSwatchSize(panelW);
            if (colorPickerBody.handleFavoritesRowClick(event, mx, my, x0, l.favoritesSwatchY(), swSize)) return true;
            if (button != 0) return false;
            if (colorPickerBody.fieldClicked(event, doubleClick, mx, my)) return true;
            // The box and hue strip are matched by their vertical band only, so x positions are
            // left to applyBox and applyHue.
            if (my >= l.boxY0() && my < l.boxY1()) {
                this.drag = Drag.BOX;
                colorPickerBody.applyBox(mx, my, x0, x1, l.boxY0(), l.boxY1());
                return true;
            }
            if (my >= l.hueY0() && my < l.hueY0() + PICKER_HUE_H * uiScale) {
                this.drag = Drag.HUE;
                colorPickerBody.applyHue(mx, x0, x1);
                return true;
            }
            if (colorPickerBody.handlePopularRowClick(event, mx, my, x0, l.popularSwatchY(), swSize)) return true;
            return true;
        }

        @Override
        public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY, int panelX, int panelY, int panelW, int panelH) {
            // Once a box or hue drag starts, it keeps following the mouse even outside the region.
            // Without a drag, a focused field receives the movement.
            if (this.drag != Drag.NONE) {
                PickerLayout l = this.layout(panelY, panelW);
                float x0 = panelX + this.pad();
                float x1 = panelX + panelW - this.pad();
                if (this.drag == Drag.BOX) {
                    colorPickerBody.applyBox(event.x(), event.y(), x0, x1, l.boxY0(), l.boxY1());
                } else {
                    colorPickerBody.applyHue(event.x(), x0, x1);
                }
                return true;
            }
            if (colorPickerBody.isFieldFocused()) return colorPickerBody.fieldDragged(event, dragX, dragY);
            return false;
        }

        @Override
        public boolean mouseReleased(MouseButtonEvent event) {
            // Ends any box or hue drag and consumes the release.
            this.drag = Drag.NONE;
            return true;
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            // Keys and typed characters are consumed only when a picker field is focused and
            // accepts them.
            return colorPickerBody.isFieldFocused() && colorPickerBody.fieldKeyPressed(event);
        }

        @Override
        public boolean charTyped(CharacterEvent event) {
            return colorPickerBody.isFieldFocused() && colorPickerBody.fieldCharTyped(event);
        }
    }
}
