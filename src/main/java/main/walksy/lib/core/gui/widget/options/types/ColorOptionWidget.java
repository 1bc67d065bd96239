package main.walksy.lib.core.gui.widget.options.types;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.api.config.value.WLColor;
import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.animation.Materialize;
import main.walksy.lib.core.gui.liquid.LiquidRect;
import main.walksy.lib.core.gui.modal.PopoverHost;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.widget.AbstractTextEditWidget;
import main.walksy.lib.core.gui.widget.SearchBar;
import main.walksy.lib.core.gui.widget.WLButton;
import main.walksy.lib.core.gui.widget.options.OptionRowWidget;
import main.walksy.lib.core.gui.widget.options.RowContext;
import main.walksy.lib.core.gui.widget.options.control.ColorPickerBody;
import main.walksy.lib.core.gui.widget.options.control.LiquidKnob;
import main.walksy.lib.core.gui.widget.options.control.LiquidKnob2D;
import main.walksy.lib.core.platform.input.CharacterEvent;
import main.walksy.lib.core.platform.input.KeyEvent;
import main.walksy.lib.core.platform.input.MouseButtonEvent;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.MathUtils;

import net.minecraft.class_3532;
import org.lwjgl.glfw.GLFW;

public class ColorOptionWidget extends OptionRowWidget<WLColor> {

    private static final AtomicLong FADE_KEYS = new AtomicLong(0xC01000L);

    // ============= Layer Constants =================

    private static final int PICKER_TRACK_LAYER = 31;
    private static final int PICKER_FILL_LAYER = 32;
    private static final int PICKER_KNOB_LAYER = 33;

    // ============= Animation Constants =================
    private static final float HOVER_SPEED = 14f; // the speed that Swatch grows to hover state
    private static final float HOVER_POP = 1.5f; // the size the Swatch grows once hovered
    private static final float SWATCH_TINT_BOOST = 1.25f; // tint strength of the popover's origin style
    private static final float PATTERN_SPEED = 10f; // the speed the checkered pattern reappears once the picker closes

    private static final float PICKER_WIDTH = 200f; // popover width
    private static final float PICKER_PAD = 12f;
    private static final float PICKER_GAP = 8f;
    private static final float BOX_ASPECT = 0.55f;
    private static final float HUE_H = 10f;
    private static final float ALPHA_CHECKER_CELL = 5f;
    private static final float SLIDER_ROW_H = 14f;
    private static final float CHROMA_ROW_H = 16f;
    private static final float HEX_ROW_H = 18f;
    private static final float SLIDER_TRACK_H = 4f; // track height
    private static final float SLIDER_KNOB_REST_H = 10f; // resting knob height
    private static final float SLIDER_KNOB_PRESS_H = 16f; // pressed knob height
    private static final float SLIDER_KNOB_RATIO = 1.4f; // knob w/h ratio
    private static final float SWITCH_W = 30f; // on/off switch width
    private static final float SWITCH_H = 13f; // on/off switch height
    private static final float SWITCH_KNOB_RATIO = 1.5f; // on/off knob ratio
    private static final float SWITCH_KNOB_INSET = 1.2f; // knob inset from the switch track's edges
    private static final float SWITCH_KNOB_OUTSET = 3.5f; // switches press pop
    private static final float CHROMA_DRAG_START_THRESHOLD = 2f; // mouse offset when dragging switch
    private static final float SPEED_FIELD_RESERVE = 26f; // width reserved for the speed field
    private static final float SPEED_FIELD_GAP = 4f;
    private static final float HUE_KNOB_REST_DIAMETER = 9f;
    private static final float HUE_KNOB_PRESS_DIAMETER = 18f;
    private static final float SWATCH_GAP = 3f;
    private static final float SWATCH_ROW_LABEL_H = 10f;
    private static final float SWATCH_LABEL_GAP = 3f;

    // ============= Style instances =================
    private final GlassStyle swatchStyle;
    private final GlassStyle swatchBackingStyle;
    private final GlassStyle trackStyle;
    private final GlassStyle fillStyle;
    private final GlassStyle speedFieldStyle;
    private final GlassStyle switchOffStyle;
    private final GlassStyle switchOnStyle;
    private final long switchTrackFadeKey;
    private final LiquidKnob speedKnob;
    private final LiquidKnob chromaKnob;
    private final LiquidKnob2D alphaKnob;
    private final ColorPickerBody colorPickerBody;
    private final SpeedField speedField;
    private final AbstractTextEditWidget[] textFields;
    private float hoverAnim;
    private boolean pickerActive;
    private float patternReveal = 1f;
    private float backingX, backingY, backingW, backingH;

    private static int CHECKER_LIGHT() {
        return Theme.get().checkerLight();
    }

    private static int CHECKER_DARK() {
        return Theme.get().checkerDark();
    }

    private static int CHECKER_MEAN() {
        return Theme.get().checkerMean();
    }

    public ColorOptionWidget(Option<WLColor> option, RowContext ctx, int x, int y, int width, int height) {
        super(option, ctx, x, y, width, height);
        swatchStyle = WLButton.panelLens(WLButton.defaultStyle())
                .blurRadius(10)
                .fadeKey(FADE_KEYS.incrementAndGet())
                // shadow off
                .shadow(0f, 0f, 0f, 0f)
                .shadowColor(Theme.get().shadowColor(), 0f);

        swatchBackingStyle = swatchStyle.copy()
                .refractionStrength(0f)
                .refractionThickness(0f)
                .refractionFactor(1f)
                .refractionDispersion(0f)
                .refractionReach(0f)
                .brightEdge(0f)
                .edgeDarken(Theme.get().edgeDarkenColor(), 0f)
                .innerShadow(0f)
                .rimLight(Theme.get().rimLightColor(), 0f);
        trackStyle = LiquidKnob.grayTrackStyle().layer(PICKER_TRACK_LAYER);
        fillStyle = LiquidKnob.accentFillStyle().layer(PICKER_FILL_LAYER);
        speedFieldStyle = SearchBar.defaultStyle().layer(PICKER_TRACK_LAYER).fadeKey(FADE_KEYS.incrementAndGet());
        switchOffStyle = LiquidKnob.grayTrackStyle().layer(PICKER_TRACK_LAYER);
        switchOnStyle = switchOffStyle.copy().tint(LiquidKnob.ACCENT_COLOR(), 1.25f);
        switchTrackFadeKey = FADE_KEYS.incrementAndGet();

        var color = option.getValue();

        speedKnob = new LiquidKnob(speed01(color.getRainbowSpeed()), SLIDER_KNOB_RATIO, this.uiScale, FADE_KEYS.addAndGet(4), PICKER_KNOB_LAYER);
        chromaKnob = new LiquidKnob(color.isRainbow() ? 1f : 0f, SWITCH_KNOB_RATIO, this.uiScale, FADE_KEYS.addAndGet(4), PICKER_KNOB_LAYER);
        alphaKnob = new LiquidKnob2D(color.getAlpha() / 255f, 0.5f, this.uiScale, FADE_KEYS.addAndGet(4), PICKER_KNOB_LAYER, HUE_KNOB_REST_DIAMETER, HUE_KNOB_PRESS_DIAMETER).withoutInnerShadow();

        // The picker body (SV box + hue + hex/RGB inputs + swatch strips). Layers: knobs on
        // top, tracks and swatches behind.
        final long colorPickerFadeKeyBase = FADE_KEYS.addAndGet(30) - 30 + 1;
        colorPickerBody = new ColorPickerBody(
                this.option::getValue,
                t -> mutate(c -> {
                    c.setHue(t);
                    c.syncValueFromHsb();
                }),
                (sat, val) -> mutate(c -> {
                    c.setSaturation(sat);
                    c.setBrightness(val);
                    c.syncValueFromHsb();
                }),
                rgb -> {
                    var current = this.option.getValue();
                    var fresh = new WLColor((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, current.getAlpha());
                    fresh.setAdditions(current.getAdditions());
                    this.option.setValue(fresh);
                },
                this::applySwatchColor,
                this.uiScale,
                colorPickerFadeKeyBase,
                ColorPickerBody.Metrics.rowPicker(),
                new ColorPickerBody.Layers(PICKER_KNOB_LAYER, PICKER_TRACK_LAYER, PICKER_TRACK_LAYER, 30));

        speedField = new SpeedField();
        textFields = new AbstractTextEditWidget[]{speedField};
    }

    /**
     * Rainbow speed (0-100) → knob position (0-1).
     */
    private static float speed01(int speed) {
        return Math.max(0f, Math.min(1f, speed / 100f));
    }

    /**
     * The colour of checker cell {@code (col, row)}: even parity is dark, odd parity light.
     */
    private static int checkerColor(int col, int row, int dark, int light) {
        return ((col + row) & 1) == 0 ? dark : light;
    }

    private void mutate(Consumer<WLColor> mutator) {
        var updated = option.getValue().copy();
        mutator.accept(updated);
        option.setValue(updated);
    }

    /**
     * A color picked from the swatches: RGB is replaced, while alpha and the
     * additions are kept.
     */
    private void applySwatchColor(int argb) {
        var current = option.getValue();
        var fresh = new WLColor((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, current.getAlpha());
        fresh.setAdditions(current.getAdditions());
        option.setValue(fresh);
    }

    // ============= Row controls =================

    @Override
    protected void extractControl(WLGraphics2D graphics, int mouseX, int mouseY, float dt, float a, boolean controlActive) {
        var color = option.getValue();

        // The swatch capsule, right-aligned in the row and sized from the label height.
        backingH = rowLabelHeight() * 0.65f;
        backingW = backingH * 1.9f; // the capsule's width
        backingX = method_46426() + method_25368() - (8f * uiScale) - backingW;
        backingY = method_46427() + (rowLabelHeight() - backingH) / 2f;
        boolean hovered = controlActive && isOverSwatch(mouseX, mouseY) && !coveredByOverlay(mouseX, mouseY);
        WLRenderSystem.cursors().requestControl(isOverSwatch(mouseX, mouseY) && !coveredByOverlay(mouseX, mouseY), controlActive);
        hoverAnim = MathUtils.approach(hoverAnim, hovered ? 1f : 0f, HOVER_SPEED, dt);

        // While the picker is open the swatch is just its anchor — the popover draws
        // its own identical shape, so skip this pass to avoid a doubled/ghosted copy.
        if (pickerActive) {
            hoverAnim = 0f;
            return;
        }

        // The backing follows the row's fade; the pattern colour follows its availability.
        float fade = bandAlpha();
        float icon = availability();

        // raw-Glass backing: a panel-lens capsule, grown by the hover pop.
        float pop = hoverAnim * HOVER_POP * uiScale;
        float bx0 = backingX - pop, by0 = backingY - pop, bx1 = backingX + backingW + pop, by1 = backingY + backingH + pop;
        graphics.glass()
                .dimensions(bx0, by0, bx1 - bx0, by1 - by0)
                .cornerRadius((backingH + pop * 2f) / 2f)
                .style(swatchBackingStyle.scaled(uiScale).opacity(fade))
                .extract();

        // The pattern eases 0→1 after a picker closes, growing the checkers from the flat
        // mean colour out to the full pattern instead of snapping.
        patternReveal = MathUtils.approach(patternReveal, 1f, PATTERN_SPEED, dt);

        int themeTrack = Theme.get().trackFillSolid() | 0xFF000000;
        int target = color.getRGB() | 0xFF000000;
        int rgb = ColorUtils.lerpColor(themeTrack, target, icon);
        extractCheckerboardCapsule(graphics, bx0, by0, bx1, by1, fade, rgb, color.getAlpha() / 255f, patternReveal);
    }

    /**
     * A transparency-aware capsule: a checkerboard whose light and dark cells are each mixed
     * toward the target colour by its alpha, so an opaque colour shows flat and a transparent one
     * shows the checkers. Square cells of one radius fill the body, two checkered circles form the
     * end caps; {@code reveal} eases 0→1 to grow the pattern from the flat mean colour.
     */
    private void extractCheckerboardCapsule(WLGraphics2D graphics, float x0, float y0, float x1, float y1,
                                            float a, int targetRgb, float colorAlpha, float reveal) {
        float r = (y1 - y0) / 2f;
        if (r <= 0 || x1 - x0 <= 0) return;

        int mean = ColorUtils.lerpColor(CHECKER_MEAN(), targetRgb, colorAlpha);
        int light = ColorUtils.withAlpha(ColorUtils.lerpColor(mean, ColorUtils.lerpColor(CHECKER_LIGHT(), targetRgb, colorAlpha), reveal), a);
        int dark = ColorUtils.withAlpha(ColorUtils.lerpColor(mean, ColorUtils.lerpColor(CHECKER_DARK(), targetRgb, colorAlpha), reveal), a);

        float cell = r;
        float gx0 = x0 + r, gx1 = x1 - r;
        float centerY = (y0 + y1) / 2f;
        int cols = Math.max(1, (int) Math.ceil((gx1 - gx0) / cell));

        // End caps; the right one flips with an odd column count to continue the body's parity.
        extractTintedCheckerCircle(graphics, x0 + r, centerY, r, dark, light, false);
        boolean flip = (cols & 1) != 0;
        extractTintedCheckerCircle(graphics, x1 - r, centerY, r, dark, light, flip);

        // The body: plain per-pixel cell quads, flat and saturated — no refraction.
        for (int col = 0; col < cols; col++) {
            float cx0 = gx0 + col * cell;
            float cx1 = Math.min(gx1, cx0 + cell);
            if (cx1 <= cx0) continue;
            graphics.fill(cx0, y0, cx1, y0 + r, checkerColor(col, 0, dark, light), null);
            graphics.fill(cx0, y0 + r, cx1, y1, checkerColor(col, 1, dark, light), null);
        }
    }

    /**
     * A checkered circle drawn as four quadrants in alternating colours; {@code flip} swaps
     * which colour each quadrant gets.
     */
    private void extractTintedCheckerCircle(WLGraphics2D graphics, float cx, float cy, float r,
                                            int dark, int light, boolean flip) {
        int tl = flip ? dark : light, tr = flip ? light : dark;
        int br = flip ? dark : light, bl = flip ? light : dark;
        extractCheckerCircleQuadrant(graphics, cx, cy, r, cx - r, cy - r, tl);
        extractCheckerCircleQuadrant(graphics, cx, cy, r, cx, cy - r, tr);
        extractCheckerCircleQuadrant(graphics, cx, cy, r, cx, cy, br);
        extractCheckerCircleQuadrant(graphics, cx, cy, r, cx - r, cy, bl);
    }

    // Scissors to one quadrant (with a margin on its outer sides for the anti-aliased edge)
    // and fills the whole circle in that quadrant's colour.
    private void extractCheckerCircleQuadrant(WLGraphics2D graphics, float cx, float cy, float r,
                                              float qx0, float qy0, int color) {
        float margin = 1f;
        boolean leftHalf = qx0 < cx;
        boolean topHalf = qy0 < cy;
        float sx0f = leftHalf ? qx0 - margin : qx0;
        float sx1f = leftHalf ? qx0 + r : qx0 + r + margin;
        float sy0f = topHalf ? qy0 - margin : qy0;
        float sy1f = topHalf ? qy0 + r : qy0 + r + margin;

        int sx0 = (int) Math.floor(sx0f);
        int sy0 = (int) Math.floor(sy0f);
        int sx1 = (int) Math.ceil(sx1f);
        int sy1 = (int) Math.ceil(sy1f);

        graphics.enableScissor(sx0, sy0, sx1, sy1);
        try {
            graphics.fillRoundedGradient(cx - r, cy - r, cx + r, cy + r, color, color, color, color, r);
        } finally {
            graphics.disableScissor();
        }
    }

    private boolean isOverSwatch(double mouseX, double mouseY) {
        float slop = 2f * uiScale;
        return mouseX >= backingX - slop && mouseX <= backingX + backingW + slop && mouseY >= backingY - slop && mouseY <= backingY + backingH + slop;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() != 0 || !isInteractive() || ctx == null || ctx.onOpenPopover() == null) return false;
        if (!isOverSwatch(event.x(), event.y())) return false;
        pickerActive = true;
        var anchor = new LiquidRect(backingX, backingY, backingW, backingH, backingH / 2f);
        ctx.onOpenPopover().accept(anchor, new PickerPopover());
        return true;
    }

    // ============= Popover content =================

    /**
     * The color picker's popover: SV box, hue strip, opacity slider, chroma switch with its
     * speed slider, hex and RGB inputs, then the <em>Main</em> and <em>Favourites</em> swatch
     * strips. The SpeedField is the only text input owned here; the hex/RGB fields and swatches
     * live in {@link ColorPickerBody}.
     */
    private final class PickerPopover implements PopoverHost.PopoverContent {

        // 1. SV box
        // 2. hue strip
        // 3. opacity slider
        // 4. chroma switch
        // 5. speed slider (only while rainbow is on)
        // 6. hex input
        // 7. RGB input row
        // 8. Main swatches
        // 9. Favourite swatches
        private static final int SECTIONS = 9;

        /**
         * What the in-flight drag is moving — one variant per draggable surface, so exactly one
         * value-mapping is active and a drag can't touch two sliders at once. {@code NONE} means no
         * drag. Read by {@link #mouseDragged} (which axis maps) and {@link #mouseReleased}
         * (the chroma flip-vs-tap).
         */
        private enum Drag {NONE, HUE, BOX, ALPHA, SPEED, CHROMA}

        private Drag drag = Drag.NONE;
        private float dragT;
        private boolean chromaPressed;
        private boolean chromaDragStarted;
        private float chromaPressX;

        /**
         * The picker chrome scales with the screen ({@link ColorOptionWidget#uiScale}); the fixed
         * metrics are multiplied by it.
         */
        private float s() { return uiScale; }

        private float pad() { return PICKER_PAD * s(); }
        private float gap() { return PICKER_GAP * s(); }

        /**
         * The opacity row only shows (and takes layout space) for options whose alpha is editable.
         */
        private boolean showAlphaRow() {
            return option.isAlphaEditable();
        }

        private boolean showChromaRow() {
            return option.isChromaEditable();
        }

        /** The speed slider rides under the whole chroma row, and only matters once rainbow is on. */
        private boolean showSpeedRow() {
            return showChromaRow() && option.getValue().isRainbow();
        }

        // Layout, top → bottom: the box, the hue strip, then opacity, chroma with its speed
        // slider, then the two input strips (hex, RGB) and the two swatch strips. The closed
        // branches advance the section counter by the rows they don't draw so the stagger index
        // can't drift.
        private float boxY0(int panelY) {
            return panelY + pad();
        }

        private float boxY1(int panelY, int panelW) {
            return boxY0(panelY) + ((panelW - pad() * 2) * BOX_ASPECT);
        }

        private float hueY(int panelY, int panelW) {
            return boxY1(panelY, panelW) + gap();
        }

        private float opacitySliderY(int panelY, int panelW) {
            return hueY(panelY, panelW) + HUE_H * s() + gap();
        }

        private float chromaY(int panelY, int panelW) {
            return opacitySliderY(panelY, panelW) + (showAlphaRow() ? HUE_H * s() + gap() : 0f);
        }

        /** The speed knob row; when chroma is closed there is no row, only the counter slot. */
        private float speedY(int panelY, int panelW) {
            return chromaY(panelY, panelW) + (showChromaRow() ? CHROMA_ROW_H * s() + SLIDER_TRACK_H * s() : 0f);
        }

        private float hexY(int panelY, int panelW) {
            return speedY(panelY, panelW) + (showSpeedRow() ? SLIDER_ROW_H * s() + gap() : 0f);
        }

        private float rgbY(int panelY, int panelW) {
            return hexY(panelY, panelW) + HEX_ROW_H * s() + gap();
        }

        // Twelve swatches fill the content width, with eleven SWATCH_GAP gaps between them.
        private float swatchSize(int panelW) {
            float contentWidth = panelW - pad() * 2;
            return (contentWidth - 11f * SWATCH_GAP * s()) / 12f;
        }

        // Each strip: a section gap, its label, a small gap, then the swatch row.
        private float popularLabelY(int panelY, int panelW) {
            return rgbY(panelY, panelW) + HEX_ROW_H * s() + gap();
        }

        private float popularSwatchY(int panelY, int panelW) {
            return popularLabelY(panelY, panelW) + SWATCH_ROW_LABEL_H * s() + SWATCH_LABEL_GAP * s();
        }

        // Same cadence once more: one section gap under the main row, then its label + row.
        private float favoritesLabelY(int panelY, int panelW) {
            return popularSwatchY(panelY, panelW) + swatchSize(panelW) + gap();
        }

        private float favoritesSwatchY(int panelY, int panelW) {
            return favoritesLabelY(panelY, panelW) + SWATCH_ROW_LABEL_H * s() + SWATCH_LABEL_GAP * s();
        }

        /** The chroma switch's track origin, derived from its right edge. */
        private float chromaSwitchX0(float x1) {
            return x1 - SWITCH_W * s();
        }

        /** Half the resting switch knob's width. */
        private float chromaHalfRestW() {
            float restH = SWITCH_H * s() - SWITCH_KNOB_INSET * s() * 2f;
            return restH * SWITCH_KNOB_RATIO / 2f;
        }

        /** The knob-centre park for the OFF end, inset from the track's left end. */
        private float chromaTravelMin(float x1) {
            return chromaSwitchX0(x1) + SWITCH_KNOB_INSET * s() + chromaHalfRestW();
        }

        /** The knob-centre park for the ON end. */
        private float chromaTravelMax(float x1) {
            return x1 - SWITCH_KNOB_INSET * s() - chromaHalfRestW();
        }

        /** The speed field's track right edge: the panel edge less the reserve's width and gap. */
        private float speedTrackX1(float x1) {
            return x1 - SPEED_FIELD_RESERVE * s() - SPEED_FIELD_GAP * s();
        }

        @Override
        public int preferredWidth() {
            return Math.round(PICKER_WIDTH * s());
        }

        @Override
        public int preferredHeight() {
            int w = preferredWidth();
            float last = favoritesSwatchY(0, w) + swatchSize(w) + pad();
            return Math.round(last);
        }

        @Override
        public GlassStyle originStyle() {
            // The swatch style, tinted with the colour as it appears over the checker mean,
            // so the popover grows out of the swatch itself.
            var c = option.getValue();
            int apparent = ColorUtils.lerpColor(CHECKER_MEAN(), c.getRGB() | 0xFF000000, c.getAlpha() / 255f);
            return swatchStyle.scaled(uiScale).layer(30).tint(apparent & 0xFFFFFF, SWATCH_TINT_BOOST);
        }

        @Override
        public int bloomColor() {
            // A ~31% alpha of the swatch color.
            return 0x50000000 | (option.getValue().getRGB() & 0xFFFFFF);
        }

        @Override
        public boolean growFromTop() {
            return true; // the swatch sits just above the modal, so grow toward it
        }

        @Override
        public void onClosed() {
            pickerActive = false;
            patternReveal = 0f; // re-materialise the swatch's checkered pattern from flat after closing
        }

        @Override
        public void extract(WLGraphics2D graphics, int panelX, int panelY, int panelW, int panelH,
                            int mouseX, int mouseY, float delta, float reveal) {
            var colorPickerBody = ColorOptionWidget.this.colorPickerBody;
            var color = option.getValue();
            float x0 = panelX + pad(), x1 = panelX + panelW - pad();
            float cx = (x0 + x1) / 2f;
            float dtSeconds = delta / 20f;

            int section = 0;

            // Every section materializes in turn (stagger + scale around its centre).
            float by0 = boxY0(panelY), by1 = boxY1(panelY, panelW);
            float a = Materialize.enter(graphics.pose(), Materialize.stagger(reveal, section++, SECTIONS), cx, (by0 + by1) / 2f, s());
            colorPickerBody.extractBox(graphics, dtSeconds, x0, x1, by0, by1, drag == Drag.BOX, mouseX, mouseY, a);
            Materialize.exit(graphics.pose());

            float hy0 = hueY(panelY, panelW);
            a = Materialize.enter(graphics.pose(), Materialize.stagger(reveal, section++, SECTIONS), cx, hy0 + HUE_H * s() / 2f, s());
            colorPickerBody.extractHueStrip(graphics, dtSeconds, x0, x1, hy0, drag == Drag.HUE, mouseX, mouseY, a);
            Materialize.exit(graphics.pose());

            if (showAlphaRow()) {
                float sliderY = opacitySliderY(panelY, panelW);
                a = Materialize.enter(graphics.pose(), Materialize.stagger(reveal, section++, SECTIONS), cx, sliderY + HUE_H * s() / 2f, s());
                extractAlphaSlider(graphics, dtSeconds, color, x0, x1, sliderY, drag == Drag.ALPHA ? dragT : color.getAlpha() / 255f, drag == Drag.ALPHA, a);
                Materialize.exit(graphics.pose());
            } else {
                section++;
            }

            if (showChromaRow()) {
                float chY = chromaY(panelY, panelW);
                a = Materialize.enter(graphics.pose(), Materialize.stagger(reveal, section++, SECTIONS), cx, chY + CHROMA_ROW_H * s() / 2f, s());
                extractChromaRow(graphics, dtSeconds, color, x0, x1, chY, a);
                Materialize.exit(graphics.pose());
            } else {
                section++;
            }

            if (showSpeedRow()) {
                float spY = speedY(panelY, panelW);
                float track1 = speedTrackX1(x1);
                a = Materialize.enter(graphics.pose(), Materialize.stagger(reveal, section++, SECTIONS), cx, spY + SLIDER_ROW_H * s() / 2f, s());
                extractSlider(graphics, dtSeconds, x0, track1, spY, drag == Drag.SPEED ? dragT : speed01(color.getRainbowSpeed()), drag == Drag.SPEED, speedKnob, a);

                // The speed field sits in the reserve right of the speed track.
                var f = speedField;
                f.method_46421(Math.round(track1 + SPEED_FIELD_GAP * s()));
                f.method_46419(Math.round(spY));
                f.method_25358(Math.round(SPEED_FIELD_RESERVE * s()));
                f.method_53533(Math.round(SLIDER_ROW_H * s()));
                if (!f.method_25370()) f.setValue(String.valueOf(color.getRainbowSpeed()));
                f.method_25350(a);
                graphics.widget(f, mouseX, mouseY, delta);
                Materialize.exit(graphics.pose());
            } else {
                section++;
            }

            float hy = hexY(panelY, panelW), hexH = HEX_ROW_H * s();
            a = Materialize.enter(graphics.pose(), Materialize.stagger(reveal, section++, SECTIONS), cx, hy + hexH / 2f, s());
            colorPickerBody.extractHexField(graphics, x0, hy, x1 - x0, hexH, mouseX, mouseY, delta, a);
            Materialize.exit(graphics.pose());

            float rgy = rgbY(panelY, panelW);
            a = Materialize.enter(graphics.pose(), Materialize.stagger(reveal, section++, SECTIONS), cx, rgy + HEX_ROW_H * s() / 2f, s());
            colorPickerBody.extractRgbRow(graphics, x0, x1, rgy, HEX_ROW_H * s(), mouseX, mouseY, delta, a);
            Materialize.exit(graphics.pose());

            float swSize = swatchSize(panelW);
            float pLabelY = popularLabelY(panelY, panelW);
            float pSwatchY = popularSwatchY(panelY, panelW);
            a = Materialize.enter(graphics.pose(), Materialize.stagger(reveal, section++, SECTIONS), cx, pLabelY + (SWATCH_ROW_LABEL_H * s() + SWATCH_LABEL_GAP * s() + swSize) / 2f, s());
            colorPickerBody.extractSwatchLabel(graphics, "Main", x0, pLabelY, a);
            colorPickerBody.extractPopularRow(graphics, dtSeconds, x0, pSwatchY, swSize, mouseX, mouseY, a);
            Materialize.exit(graphics.pose());

            float fLabelY = favoritesLabelY(panelY, panelW);
            float fSwatchY = favoritesSwatchY(panelY, panelW);
            a = Materialize.enter(graphics.pose(), Materialize.stagger(reveal, section++, SECTIONS), cx, fLabelY + (SWATCH_ROW_LABEL_H * s() + SWATCH_LABEL_GAP * s() + swSize) / 2f, s());
            colorPickerBody.extractFavoritesLabel(graphics, x0, fLabelY, mouseX, mouseY, a);
            colorPickerBody.extractFavoritesRow(graphics, dtSeconds, x0, fSwatchY, swSize, mouseX, mouseY, a);
            Materialize.exit(graphics.pose());
        }

        // ---- Drawers ----

        /** The opacity strip: a checkered field with the colour fading in from transparent on
         *  the left to opaque on the right, and the alpha knob on top. */
        private void extractAlphaSlider(WLGraphics2D graphics, float dt, WLColor color, float x0, float x1,
                                        float rowY, float target01, boolean dragging, float reveal) {
            // Whole-pixel edges so the checker cells don't shimmer as the row moves.
            float y0 = WLScreen.snapPhysical(rowY);
            float y1 = WLScreen.snapPhysical(y0 + HUE_H * s());
            float r = (y1 - y0) / 2f;
            int rgb = color.getRGB() | 0xFF000000;
            float gx0 = x0 + r, gx1 = x1 - r;
            WLRenderSystem.contentStratum().beginPopover();
            try {
                int lightCell = ColorUtils.withAlpha(CHECKER_LIGHT(), reveal), darkCell = ColorUtils.withAlpha(CHECKER_DARK(), reveal);
                float cell = ALPHA_CHECKER_CELL * s();
                int cols = Math.max(1, (int) Math.ceil((gx1 - gx0) / cell));
                float centerY = (y0 + y1) / 2f;
                // Checkered left cap, then the body's checker columns.
                graphics.fillCheckerCircle(x0 + r, centerY, r, reveal, false);
                for (int col = 0; col < cols; col++) {
                    float cx0 = gx0 + col * cell, cx1 = Math.min(gx1, cx0 + cell);
                    if (cx1 <= cx0) continue;
                    graphics.fill(cx0, y0, cx1, y0 + r, checkerColor(col, 0, darkCell, lightCell), null);
                    graphics.fill(cx0, y0 + r, cx1, y1, checkerColor(col, 1, darkCell, lightCell), null);
                }
            } finally {
                WLRenderSystem.contentStratum().endPopover();
            }
            WLRenderSystem.contentStratum().beginPopover();
            try {
                int transparent = ColorUtils.withAlpha(rgb, 0f), opaque = ColorUtils.withAlpha(rgb, reveal);
                graphics.fillRoundedGradient(gx0, y0, gx1, y1, transparent, opaque, opaque, transparent, 0);
                // The opaque right end cap.
                graphics.fillRoundedGradient(x1 - 2 * r, y0, x1, y1, opaque, opaque, opaque, opaque, r);
            } finally {
                WLRenderSystem.contentStratum().endPopover();
            }
            float centerY = (y0 + y1) / 2f, insetX = HUE_KNOB_REST_DIAMETER * s() / 2f;
            alphaKnob.extract(graphics, dt, target01, 0.5f, dragging, false, x0 + insetX, x1 - insetX, centerY, centerY, reveal);
        }

        private void extractSlider(WLGraphics2D graphics, float dt, float x0, float x1, float y, float target01, boolean dragging, LiquidKnob knob, float reveal) {
            // Glass track, the knob, then the accent fill up to the knob's centre.
            float h = SLIDER_TRACK_H * s(), sy0 = y + (SLIDER_ROW_H * s() - h) / 2f;
            graphics.glass().dimensions(x0, sy0, x1 - x0, h).cornerRadius(h / 2f).style(trackStyle.copy().scaled(s()).opacity(reveal)).extract();
            float restH = SLIDER_KNOB_REST_H * s(), travelMin = x0 + restH * SLIDER_KNOB_RATIO / 2f, travelMax = x1 - restH * SLIDER_KNOB_RATIO / 2f;
            knob.extract(graphics, dt, target01, dragging, dragging, travelMin, travelMax, sy0 + h / 2f, restH, SLIDER_KNOB_PRESS_H * s(), reveal);
            float fillW = (travelMin + (travelMax - travelMin) * class_3532.method_15363(knob.position01(), 0f, 1f)) - x0;
            graphics.glass().dimensions(x0, sy0, fillW, h).cornerRadius(h / 2f).style(fillStyle.copy().scaled(s()).opacity(reveal)).extract();
        }

        /**
         * The chroma row: label + the on/off switch (raw-Glass track, liquid knob). On is
         * rainbow, so the row drives rainbow directly; the speed slider below shows whenever
         * it is on.
         */
        private void extractChromaRow(WLGraphics2D graphics, float dt, WLColor color, float x0, float x1, float y, float reveal) {
            // cap height as a fraction of the font size.
            float textSize = LABEL_SIZE * s();
            float cap = textSize * 0.59043f;
            float baseline = y + CHROMA_ROW_H * s() / 2f + cap * 0.5f;
            Fonts.SFPRO_DISPLAY.extract(graphics, "Chroma", x0, Fonts.SFPRO_DISPLAY.topForBaseline(baseline, textSize), textSize, ColorUtils.withAlpha(Theme.get().label(), reveal));

            float swW = SWITCH_W * s(), swH = SWITCH_H * s(), sx0 = chromaSwitchX0(x1), syc = y + CHROMA_ROW_H * s() / 2f;
            float restH = swH - SWITCH_KNOB_INSET * s() * 2f;
            boolean dragging = drag == Drag.CHROMA && chromaPressed && chromaDragStarted;
            float knobTarget = dragging ? dragT : color.isRainbow() ? 1f : 0f;
            chromaKnob.extract(graphics, dt, knobTarget, chromaPressed, dragging,
                    chromaTravelMin(x1), chromaTravelMax(x1), syc, restH, swH + 7 * s(), reveal);
            // Position-keyed lerp between the gray OFF track and the accent ON track, under a
            // fixed fade key.
            var track = GlassStyle.lerp(switchOffStyle, switchOnStyle, chromaKnob.position01()).layer(PICKER_TRACK_LAYER)
                    .fadeKey(switchTrackFadeKey).scaled(s()).opacity(reveal);
            graphics.glass().dimensions(sx0, syc - swH / 2f, swW, swH).cornerRadius(swH / 2f).style(track).extract();
        }

        /**
         * Maps the mouse across the opacity track's full horizontal extent to 0-1.
         */
        private float alphaT(double mouseX, float x0, float x1) {
            return class_3532.method_15363((float) ((mouseX - x0) / (x1 - x0)), 0f, 1f);
        }

        /**
         * Maps the mouse across the knob-centre travel of a slider to 0-1.
         */
        private float sliderT(double mouseX, float x0, float x1) {
            float restH = SLIDER_KNOB_REST_H * s(), travelMin = x0 + restH * SLIDER_KNOB_RATIO / 2f, travelMax = x1 - restH * SLIDER_KNOB_RATIO / 2f;
            return class_3532.method_15363((float) ((mouseX - travelMin) / (travelMax - travelMin)), 0f, 1f);
        }

        // ---- Interaction ----

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick, int panelX, int panelY, int panelW, int panelH) {
            if (event.button() != 0 && event.button() != 1) return false;

            var colorPickerBody = ColorOptionWidget.this.colorPickerBody;
            double mx = event.x(), my = event.y();
            float x0 = panelX + pad(), x1 = panelX + panelW - pad();

            // Right-click only acts on the Favourites row.
            if (event.button() == 1) {
                colorPickerBody.handleFavoritesRowClick(event, mx, my, x0, favoritesSwatchY(panelY, panelW), swatchSize(panelW));
                return true;
            }
            var color = option.getValue();

            if (colorPickerBody.fieldClicked(event, doubleClick, mx, my)) {
                for (var tf : textFields) tf.method_25365(false);
                return true;
            }

            AbstractTextEditWidget clicked = null;
            for (var tf : textFields) {
                if (tf == speedField && !showSpeedRow()) continue;
                if (mx >= tf.method_46426() && mx < tf.method_46426() + tf.method_25368() && my >= tf.method_46427() && my < tf.method_46427() + tf.method_25364()) clicked = tf;
            }
            colorPickerBody.clearFieldFocus();
            for (var tf : textFields) tf.method_25365(tf == clicked);
            if (clicked != null) {
                clicked.onClick(event, doubleClick);
                return true;
            }

            // The SV box: the whole rect maps, clamped (colorPickerBody.applyBox).
            float by0 = boxY0(panelY), by1 = boxY1(panelY, panelW);
            if (my >= by0 && my < by1 && mx >= x0 && mx < x1) {
                drag = Drag.BOX;
                colorPickerBody.applyBox(mx, my, x0, x1, by0, by1);
                return true;
            }
            // The hue strip: a full-width target (colorPickerBody.applyHue).
            float hy0 = hueY(panelY, panelW);
            if (my >= hy0 && my < hy0 + HUE_H * s() && mx >= x0 && mx < x1) {
                drag = Drag.HUE;
                colorPickerBody.applyHue(mx, x0, x1);
                return true;
            }

            float ay0 = opacitySliderY(panelY, panelW);
            if (option.isAlphaEditable() && my >= ay0 && my < ay0 + HUE_H * s() && mx >= x0 && mx < x1) {
                drag = Drag.ALPHA;
                dragT = alphaT(mx, x0, x1);
                mutate(c -> c.setAlpha(Math.round(dragT * 255f)));
                return true;
            }
            float cy0 = chromaY(panelY, panelW), syc = cy0 + CHROMA_ROW_H * s() / 2f, swH = SWITCH_H * s();
            float chromaSlop = 2f * s();
            if (showChromaRow() && mx >= chromaSwitchX0(x1) - chromaSlop && mx <= x1 + chromaSlop && my >= syc - swH / 2f - chromaSlop && my <= syc + swH / 2f + chromaSlop) {
                drag = Drag.CHROMA;
                chromaPressed = true;
                chromaDragStarted = false;
                chromaPressX = (float) mx;
                return true;
            }
            float sy = speedY(panelY, panelW), track1 = speedTrackX1(x1);
            if (showSpeedRow() && my >= sy && my < sy + SLIDER_ROW_H * s() && mx >= x0 && mx < track1) {
                drag = Drag.SPEED;
                dragT = sliderT(mx, x0, track1);
                mutate(c -> c.setRainbowSpeed(Math.round(dragT * 100f)));
                return true;
            }

            float swSize = swatchSize(panelW), pSwatchY = popularSwatchY(panelY, panelW);
            if (colorPickerBody.handlePopularRowClick(event, mx, my, x0, pSwatchY, swSize)) return true;

            float fSwatchY = favoritesSwatchY(panelY, panelW);
            if (colorPickerBody.handleFavoritesRowClick(event, mx, my, x0, fSwatchY, swSize)) return true;

            return true; // the modal swallows: a click outside content is a no-op, not a dismiss
        }

        @Override
        public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY, int panelX, int panelY, int panelW, int panelH) {
            var colorPickerBody = ColorOptionWidget.this.colorPickerBody;
            double mx = event.x(), my = event.y();
            float x0 = panelX + pad(), x1 = panelX + panelW - pad();
            switch (drag) {
                case HUE -> colorPickerBody.applyHue(mx, x0, x1);
                case BOX -> colorPickerBody.applyBox(mx, my, x0, x1, boxY0(panelY), boxY1(panelY, panelW));
                case ALPHA -> {
                    dragT = alphaT(mx, x0, x1);
                    mutate(c -> c.setAlpha(Math.round(dragT * 255f)));
                }
                case SPEED -> {
                    dragT = sliderT(mx, x0, speedTrackX1(x1));
                    mutate(c -> c.setRainbowSpeed(Math.round(dragT * 100f)));
                }
                case CHROMA -> {
                    if (!chromaDragStarted && Math.abs((float) mx - chromaPressX) > CHROMA_DRAG_START_THRESHOLD * s()) chromaDragStarted = true;
                    if (chromaDragStarted) {
                        float travelMin = chromaTravelMin(x1), travelMax = chromaTravelMax(x1);
                        dragT = class_3532.method_15363((float) ((mx - travelMin) / (travelMax - travelMin)), 0f, 1f);
                    }
                }
                case NONE -> {
                    if (colorPickerBody.isFieldFocused()) return colorPickerBody.fieldDragged(event, dragX, dragY);
                    var f = focusedTextField();
                    return f != null && f.mouseDragged(event, dragX, dragY);
                }
            }
            return true;
        }

        @Override
        public boolean mouseReleased(MouseButtonEvent event) {
            if (drag == Drag.CHROMA) {
                boolean value = option.getValue().isRainbow();
                if (chromaDragStarted) {
                    // A drag resolves on the half: set directly, never re-toggled.
                    boolean next = dragT > 0.5f;
                    if (next != value) mutate(c -> c.setRainbow(next));
                } else if (chromaPressed) {
                    mutate(c -> c.setRainbow(!value));    // a bare tap flips, whichever half the press sat in
                }
                chromaPressed = chromaDragStarted = false;
            }
            drag = Drag.NONE;
            return false;
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            var colorPickerBody = ColorOptionWidget.this.colorPickerBody;
            if (colorPickerBody.isFieldFocused()) return colorPickerBody.fieldKeyPressed(event);
            var f = focusedTextField();
            return f != null && f.keyPressed(event);
        }

        @Override
        public boolean charTyped(CharacterEvent event) {
            var colorPickerBody = ColorOptionWidget.this.colorPickerBody;
            if (colorPickerBody.isFieldFocused()) return colorPickerBody.fieldCharTyped(event);
            var f = focusedTextField();
            return f != null && f.charTyped(event);
        }

        private AbstractTextEditWidget focusedTextField() {
            for (var tf : textFields) if (tf.method_25370()) return tf;
            return null;
        }
    }

    // ============= the speed field =================

    /**
     * The speed sub-row's text box: digits only, clamped to 0-100 and applied live as the
     * text changes.
     */
    private final class SpeedField extends AbstractTextEditWidget {

        SpeedField() {
            super(0, 0, 1, 1);
            setMaxLength(3);
        }

        @Override
        protected void insertText(String raw) {
            var digits = new StringBuilder(raw.length());
            for (int i = 0; i < raw.length(); i++) {
                char c = raw.charAt(i);
                if (Character.isDigit(c)) digits.append(c);
            }
            super.insertText(digits.toString());
        }

        @Override
        protected void onTextChanged() {
            String text = getValue();
            if (text.isEmpty()) return;
            int parsed;
            try {
                parsed = Integer.parseInt(text);
            } catch (NumberFormatException ignored) {
                return;
            }
            int clamped = Math.max(0, Math.min(100, parsed));
            mutate(c -> c.setRainbowSpeed(clamped));
        }

        @Override
        protected void extract(WLGraphics2D graphics, int mouseX, int mouseY, float alpha) {
            alpha = Math.max(0f, Math.min(1f, getAlpha()));
            if (alpha <= 0.001f) return;
            float dt = WLRenderSystem.frameDeltaSeconds();
            extractFieldGlass(graphics, speedFieldStyle, alpha, uiScale, dt);
            // Body text vertically centered in the capsule.
            float textStartX = method_46426() + 4f * uiScale;
            float innerWidth = Math.max(4f, method_25368() - 8f * uiScale);
            float size = Math.min(LABEL_SIZE * uiScale, method_25364() * 0.55f);
            String visible = layoutText(textStartX, innerWidth, size);
            float capHeight = size * 0.7f;
            float baseline = method_46427() + method_25364() / 2f + capHeight * 0.5f;
            float textTop = Fonts.SFPRO_DISPLAY.topForBaseline(baseline, size);
            if (!visible.isEmpty()) {
                Fonts.SFPRO_DISPLAY.extract(graphics, visible, textStartX, textTop, size,
                        ColorUtils.withAlpha(Theme.get().label(), alpha));
            }
            extractCaretAndSelection(graphics, "", textStartX, size, alpha, uiScale);
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            if (handleCommonKeyPress(event)) return true;
            if (method_25370() && field_22763) {
                switch (event.key()) {
                    case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_ESCAPE, GLFW.GLFW_KEY_KP_ENTER -> {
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
