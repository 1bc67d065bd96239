/*
 * Draws and drives the body of a color picker: a saturation/brightness box, a hue strip, a hex
 * field, three R/G/B fields and two swatch rows (the theme palette and the user's favorites). Each
 * extract method reads the live color from the supplier and renders from it. The matching apply
 * and handle methods turn mouse positions and clicks into calls on the hue, box, hex or swatch
 * consumers, and the class never writes the color itself. Callers pass the same rectangles to the
 * extract and apply/handle methods, because hit-testing recomputes geometry from them. Key and
 * character input goes to whichever text field is focused, and every glass surface takes its fade
 * key from one contiguous range starting at fadeKeyBase.
 */
package main.walksy.lib.core.gui.widget.options.control;

import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import main.walksy.lib.api.config.value.WLColor;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.modal.PopoverHost;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.widget.AbstractTextEditWidget;
import main.walksy.lib.core.gui.widget.options.OptionRowWidget;
import main.walksy.lib.core.platform.input.CharacterEvent;
import main.walksy.lib.core.platform.input.KeyEvent;
import main.walksy.lib.core.platform.input.MouseButtonEvent;
import main.walksy.lib.core.render.Cursors;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.render.texture.Icons;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.MathUtils;

import net.minecraft.class_3532;

/**
 * Hover animations only advance inside the extract methods, so the owner must call them every
 * frame for swatch growth to ease in and out.
 */
public final class ColorPickerBody {

    /** Snap rate (per second) for per-cell hover interpolation. */
    private static final float HOVER_SPEED = 14.0f;
    
    /**
     * Every render and handler reads through this supplier, and nothing here caches the color, so
     * a consumer call shows up only once the supplier returns the new value.
     */
    private final Supplier<WLColor> color;
    private final HueConsumer onHue;
    private final BoxConsumer onBox;
    /**
     * Receives a 24-bit 0xRRGGBB value with no alpha, from both the hex field and the R/G/B
     * channel fields.
     */
    private final IntConsumer onHex;
    /**
     * Receives the int stored in the palette or in the favorites list, passed through unchanged.
     */
    private final IntConsumer onSwatch;
    /**
     * Multiplies every metric and padding in this class; metrics are stored unscaled.
     */
    private final float uiScale;
    private final Metrics metrics;
    private final Layers layers;
    /**
     * Equals fadeKeyBase + 6, the first key after the six reserved for the two knobs, the hex
     * field and the three channel fields.
     */
    private final long swatchBlockBase;

    private final LiquidKnob2D boxKnob;
    private final LiquidKnob2D hueKnob;
    private final HexField hexField;

    /** RGB channel inputs: index 0..2 = R, G, B. */
    private final ChannelField[] channelFields = new ChannelField[3];
    
    /**
     * Hover progress in 0..1 for popular cell i; its length matches the palette because of the
     * static length check.
     */
    private final float[] popularHoverAnim = new float[SWATCH_COLUMNS];
    /**
     * Slot 0 belongs to the "+" cell and slot k to favorite k-1.
     */
    private final float[] favoritesHoverAnim = new float[SWATCH_COLUMNS];

    private static final String FAVORITES_LABEL = "Favorites";

    public static final int SWATCH_COLUMNS = 12;
    /**
     * 6 + 12 * 2 = 30 keys: offsets 0–5 for knobs and fields, 6–17 for popular cells, and 18–29
     * for the favorites block, whose final key is also used by the "+" cell.
     */
    public static final int FADE_KEY_COUNT = 6 + SWATCH_COLUMNS * 2;

    /**
     * Asks the theme again on each call, and the swatch-row loops call it once per iteration.
     */
    public static int[] POPULAR_COLORS() {
        return Theme.get().systemPalette();
    }

    static {
        // Runs at class initialization, so a palette of the wrong length makes the class fail to
        // load instead of overrunning the per-cell hover arrays and fade-key block later.
        if (POPULAR_COLORS().length != SWATCH_COLUMNS) {
            throw new IllegalStateException(
                "POPULAR_COLORS() must have exactly SWATCH_COLUMNS entries");
        }
    }

    private static final float BOX_RADIUS = 6f;

    /**
     * Multiplies the card fill alpha so text fields get a denser tint than the card behind them.
     */
    private static final float FIELD_FILL_BOOST = 2.4f;

    private static final float RGB_GROUP_GAP = 6f;

    private static final float RGB_LABEL_W = 10f;

    private static final String[] RGB_LABELS = {"R", "G", "B"};

    /**
     * All sizes are unscaled and multiplied by uiScale at use; each rest diameter also sets how
     * far its knob's travel is inset from the edges.
     */
    public record Metrics(float boxKnobRestDiameter, float boxKnobPressDiameter, float hueKnobRestDiameter, float hueKnobPressDiameter, float hueHeight, float swatchGap, float swatchHoverGrow, float swatchRowLabelHeight, float swatchLabelGap, float swatchLabelSize, int swatchRowLabelColor) {

        public static Metrics rowPicker() {
            return new Metrics(9f, 13f, 9f, 18f, 10f, 3f, 0.60f, 10f, 3f, 9f, Theme.get().label());
        }

        public static Metrics embeddedPicker() {
            // Identical to rowPicker except for the hue knob's press diameter, 16 instead of 18.
            return new Metrics(9f, 13f, 9f, 16f, 10f, 3f, 0.60f, 10f, 3f, 9f, Theme.get().label());
        }
    }

    /**
     * Layer ids passed into the glass styles, plus the popover boundary layer that wraps the box
     * and hue gradients.
     */
    public record Layers(int knobLayer, int hexFieldLayer, int swatchLayer, int contentBoundaryLayer) {

    }

    public interface HueConsumer {
        /**
         * Called with the hue fraction from applyHue, in 0..1 across the strip.
         */
        void accept(float hue);
    }

    public interface BoxConsumer {
        /**
         * Called from applyBox with saturation from the horizontal position and brightness from
         * the vertical position (top is 1).
         */
        void accept(float saturation, float brightness);
    }

    public ColorPickerBody(Supplier<WLColor> color, HueConsumer onHue, BoxConsumer onBox, IntConsumer onHex, IntConsumer onSwatch, float uiScale, long fadeKeyBase, Metrics metrics, Layers layers) {
        this.color = color;
        this.onHue = onHue;
        this.onBox = onBox;
        this.onHex = onHex;
        this.onSwatch = onSwatch;
        this.uiScale = uiScale;
        this.metrics = metrics;
        this.layers = layers;

        // Fade keys: boxKnob 0, hueKnob 1, hexField 2, channels 3..5;
        // the swatch cells use the block starting at 6.
        this.swatchBlockBase = fadeKeyBase + 6L;

        // The knobs start from the color at construction time; afterwards each extract call passes
        // live values.
        final WLColor initial = color.get();
        // The box knob's y coordinate is 1 - brightness, so full brightness sits at the top edge,
        // matching applyBox.
        this.boxKnob = new LiquidKnob2D(
            initial.getSaturation(), 1.0f - initial.getBrightness(),
            uiScale, fadeKeyBase,
            layers.knobLayer(),
            metrics.boxKnobRestDiameter(), metrics.boxKnobPressDiameter())
            .withoutInnerShadow();
        // The hue knob's y coordinate is fixed at 0.5; only its x coordinate tracks the hue.
        this.hueKnob = new LiquidKnob2D(
            initial.getHue(), 0.5f,
            uiScale, fadeKeyBase + 1L,
            layers.knobLayer(),
            metrics.hueKnobRestDiameter(), metrics.hueKnobPressDiameter())
            .withoutInnerShadow();
        // Assigned before its declaration appears below; this is legal because a final field only
        // needs assigning once in the constructor.
        this.hexFieldStyle = fieldStyle(layers.hexFieldLayer(), fadeKeyBase + 2L);
        this.hexField = new HexField();
        // R/G/B channel inputs each get their own recessed field style.
        for (int i = 0; i < 3; i++) {
            // Channel i takes fade key fadeKeyBase + 3 + i, so R, G and B use offsets 3, 4 and 5.
            this.channelFields[i] = new ChannelField(i, fieldStyle(layers.hexFieldLayer(), fadeKeyBase + 3L + i));
        }

    }
    private final GlassStyle hexFieldStyle;

    /** Recessed glass style for a color text field (hex / RGB channel). */
    private GlassStyle fieldStyle(int layer, long fadeKey) {
        // Builds a new style per call, so the hex field and each channel field get their own fade
        // key on a shared look.
        return PopoverHost.surfaceStyle()
            .tint(Theme.get().cardFill(), Theme.tintAlpha(Theme.get().cardFillAlpha() * FIELD_FILL_BOOST))
            .layer(layer)
            .fadeKey(fadeKey);
    }

    /**
     * Draws the saturation/brightness gradient inside the popover boundary, then the box knob on
     * top of it; mx and my are not read.
     */
    public void extractBox(WLGraphics2D graphics, float dt, float boxX0, float boxX1, float boxY0, float boxY1, boolean dragging, int mx, int my, float opacity) {
        final WLColor c = color.get();
        final int white = ColorUtils.withAlpha(0xFFFFFFFF, opacity);
        // Takes the hue at full saturation and brightness, forces it opaque, then scales its alpha
        // by opacity like the other corners.
        final int hue = ColorUtils.withAlpha((WLColor.getHSBColor(c.getHue(), 1f, 1f).getRGB() & 0x00FFFFFF) | 0xFF000000, opacity);
        final int black = ColorUtils.withAlpha(0xFF000000, opacity);
        // begin and end must pair up; the finally block ends the popover even if the fill throws.
        WLRenderSystem.contentStratum().beginPopover(layers.contentBoundaryLayer());
        try {
            // The corner colors are white, the pure hue and black twice, giving a horizontal blend
            // from white to hue and a vertical fade to black.
            graphics.fillRoundedGradient(boxX0, boxY0, boxX1, boxY1, white, hue, black, black, BOX_RADIUS * uiScale);
        } finally {
            WLRenderSystem.contentStratum().endPopover();
        }
        // Insets the knob's travel by half its rest diameter, so at saturation 0 or 1 the knob
        // stays within the box edges.
        final float boxKnobInset = metrics.boxKnobRestDiameter() * uiScale / 2f;
        boxKnob.extract(graphics, dt, c.getSaturation(), 1.0f - c.getBrightness(), dragging, c.isPulse(), boxX0 + boxKnobInset, boxX1 - boxKnobInset, boxY0 + boxKnobInset, boxY1 - boxKnobInset, opacity);
    }

    /**
     * Maps the cursor to fractions of the box, passed through class_3532.method_15363 with bounds
     * 0 and 1. For a box from 0 to 100 with the cursor at (25, 75), saturation is 0.25 and
     * brightness is 1 - 0.75 = 0.25.
     */
    public void applyBox(double mouseX, double mouseY, float boxX0, float boxX1, float boxY0, float boxY1) {
        final float sat = class_3532.method_15363((float) ((mouseX - boxX0) / (boxX1 - boxX0)), 0f, 1f);
        final float br = class_3532.method_15363(1.0f - (float) ((mouseY - boxY0) / (boxY1 - boxY0)), 0f, 1f);
        onBox.accept(sat, br);
    }

    public void extractHueStrip(WLGraphics2D graphics, float dt, float hueX0, float hueX1, float hueY0, boolean dragging, int mx, int my, float opacity) {
        final WLColor c = color.get();
        // Both edges snap to physical pixels, and the height comes from metrics.hueHeight scaled
        // by uiScale.
        hueY0 = WLScreen.snapPhysical(hueY0);
        float hueY1 = WLScreen.snapPhysical(hueY0 + metrics.hueHeight() * uiScale);

        // Half the height, so the end caps are full semicircles.
        float r = (hueY1 - hueY0) / 2f;

        final int[] stops = new int[7];
        // Seven stops at hues 0, 1/6, ..., 1; the first and last are the same hue at opposite
        // ends.
        for (int i = 0; i <= 6; i++) {
            stops[i] = ColorUtils.withAlpha(
                (WLColor.getHSBColor(i / 6f, 1f, 1f).getRGB() & 0x00FFFFFF) | 0xFF000000, opacity);
        }

        // Solid rounded end caps, then six square-cornered gradient segments between them.
        WLRenderSystem.contentStratum().beginPopover(layers.contentBoundaryLayer());
        try {
            // The left cap is a solid rounded square of width 2r in the first stop; the gradient
            // below covers its right half.
            graphics.fillRoundedGradient(hueX0, hueY0, hueX0 + r * 2f, hueY1, stops[0], stops[0], stops[0], stops[0], r);

            // The right cap is the same shape in the last stop.
            graphics.fillRoundedGradient(hueX1 - r * 2f, hueY0, hueX1, hueY1, stops[6], stops[6], stops[6], stops[6], r);

            final float gX0 = hueX0 + r;
            final float gX1 = hueX1 - r;
            // Six equal segments between the cap centers. For a strip from 0 to 130 with r = 5,
            // the segments run from 5 to 125, 20 units each.
            final float segW = (gX1 - gX0) / 6f;
            for (int i = 0; i < 6; i++) {
                // Each segment blends from stops[i] to stops[i+1] with radius 0, so neighbouring
                // segments meet without seams.
                graphics.fillRoundedGradient(gX0 + i * segW, hueY0, gX0 + (i + 1) * segW, hueY1, stops[i], stops[i + 1], stops[i + 1], stops[i], 0);
            }
        } finally {
            WLRenderSystem.contentStratum().endPopover();
        }

        final float rowKnobInset = metrics.hueKnobRestDiameter() * uiScale / 2f;
        final float ny = (hueY0 + hueY1) / 2f;
        // Passing ny as both vertical bounds pins the knob to the strip's center line; only x
        // moves.
        hueKnob.extract(graphics, dt, c.getHue(), 0.5f, dragging, c.isRainbow(), hueX0 + rowKnobInset, hueX1 - rowKnobInset, ny, ny, opacity);
    }

    /**
     * Uses the full strip width, with no knob inset. With hueX0 = 0, hueX1 = 130 and mouseX = 65,
     * the hue is 0.5; positions outside the strip go through method_15363 with bounds 0 and 1.
     */
    public void applyHue(double mouseX, float hueX0, float hueX1) {
        onHue.accept(class_3532.method_15363((float) ((mouseX - hueX0) / (hueX1 - hueX0)), 0f, 1f));
    }

    public void extractHexField(WLGraphics2D graphics, float hexX0, float hexY0, float hexFieldW, float hexFieldH, int mx, int my, float dt, float opacity) {
        hexField.method_46421(Math.round(hexX0));
        hexField.method_46419(Math.round(hexY0));
        hexField.method_25358(Math.round(hexFieldW));
        hexField.method_53533(Math.round(hexFieldH));
        // The text is rewritten from the live color only while method_25370 is false, so text
        // being edited is not overwritten each frame; afterwards, any partial input is replaced by
        // the current color.
        if (!hexField.method_25370()) {
            final WLColor c = color.get();
            // Six uppercase hex digits without '#': red 255, green 128, blue 0 gives "FF8000".
            hexField.setValue(String.format("%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue()));
        }
        hexField.method_25350(opacity);
        graphics.widget(hexField, mx, my, dt);
    }

    /** R/G/B text fields splitting the row three ways, each carrying its own "R"/"G"/"B" label. */
    public void extractRgbRow(WLGraphics2D graphics, float rowX0, float rowX1, float rowY, float rowH, int mx, int my, float dt, float opacity) {
        final WLColor c = color.get();
        // Two gaps are removed before splitting into three groups. For a row from 0 to 120 at
        // uiScale 1, totalW is 108, groupW 36 and the field width 36 - 10 = 26, so the groups
        // start at 0, 42 and 84.
        final float totalW = rowX1 - rowX0 - 2f * RGB_GROUP_GAP * uiScale;
        final float groupW = totalW / 3f;
        final float labelW = RGB_LABEL_W * uiScale;
        final float fieldW = groupW - labelW;

        // Labels vertically centered on the row by their cap height.
        final float labelSize = OptionRowWidget.LABEL_SIZE * uiScale;
        // The baseline sits half a cap height (0.59043 of the size) below the row center, which
        // visually centers capital letters.
        final float labelBaseline = rowY + rowH / 2f + labelSize * (0.59043f / 2f);
        final float labelTop = Fonts.SFPRO_DISPLAY.topForBaseline(labelBaseline, labelSize);

        final int[] values = {c.getRed(), c.getGreen(), c.getBlue()};
        for (int i = 0; i < 3; i++) {
            final float gx = rowX0 + i * (groupW + RGB_GROUP_GAP * uiScale);
            Fonts.SFPRO_DISPLAY.extract(graphics, RGB_LABELS[i], gx, labelTop, labelSize, ColorUtils.withAlpha(Theme.get().label(), opacity));
            final ChannelField field = channelFields[i];
            field.method_46421(Math.round(gx + labelW));
            field.method_46419(Math.round(rowY));
            field.method_25358(Math.round(fieldW));
            field.method_53533(Math.round(rowH));
            // The same rule as the hex field: an edited channel keeps its text until method_25370
            // reports false.
            if (!field.method_25370()) {
                field.setValue(String.valueOf(values[i]));
            }
            field.method_25350(opacity);
            graphics.widget(field, mx, my, dt);
        }
    }

    /** Focuses the field under the cursor (the last one in order if several match) and
     * blurs the others; returns false when no field was hit. */
    public boolean fieldClicked(MouseButtonEvent event, boolean isDoubleClick, double mouseX, double mouseY) {
        // The loop does not break, so when hit boxes overlap the last field in fields() order
        // wins; the test is half-open on the right and bottom edges.
        AbstractTextEditWidget target = null;
        for (AbstractTextEditWidget f : fields()) {
            if (mouseX >= f.method_46426() && mouseX < f.method_46426() + f.method_25368()
                && mouseY >= f.method_46427() && mouseY < f.method_46427() + f.method_25364()) {
                target = f;
            }
        }
        // A second pass sets focus on the target and clears it on every other field; with no
        // target, all fields are cleared.
        for (AbstractTextEditWidget f : fields()) {
            f.method_25365(f == target);
        }
        if (target == null) {
            return false;
        }
        // Only the hit field receives the click, after focus has been settled.
        target.onClick(event, isDoubleClick);
        return true;
    }

    /** Blur every field. */
    public void clearFieldFocus() {
        for (AbstractTextEditWidget f : fields()) {
            f.method_25365(false);
        }
    }

    /** True while any body text field (hex / RGB) is focused. */
    public boolean isFieldFocused() {
        return focusedField() != null;
    }

    /**
     * Like the key and char handlers below, returns false without a focused field and otherwise
     * returns what the focused field reports.
     */
    public boolean fieldDragged(MouseButtonEvent event, double dragX, double dragY) {
        final AbstractTextEditWidget f = focusedField();
        return f != null && f.mouseDragged(event, dragX, dragY);
    }

    public boolean fieldKeyPressed(KeyEvent event) {
        final AbstractTextEditWidget f = focusedField();
        return f != null && f.keyPressed(event);
    }

    public boolean fieldCharTyped(CharacterEvent event) {
        final AbstractTextEditWidget f = focusedField();
        return f != null && f.charTyped(event);
    }

    /**
     * Fixes the order hex, R, G, B, which sets the priority for focus lookup and click
     * hit-testing; a new array is built on each call.
     */
    private AbstractTextEditWidget[] fields() {
        return new AbstractTextEditWidget[]{hexField, channelFields[0], channelFields[1], channelFields[2]};
    }

    /**
     * Returns the first field in that order whose method_25370 is true, or null.
     */
    private AbstractTextEditWidget focusedField() {
        for (AbstractTextEditWidget f : fields()) {
            if (f.method_25370()) {
                return f;
            }
        }
        return null;
    }

    /** Decimal editor for one RGB channel. Accepts digits only; the
     * parsed value is clamped to 0..255 and merged into the current color. */
    private final class ChannelField extends AbstractTextEditWidget {
        private final int channel;
        private final GlassStyle style;

        ChannelField(int channel, GlassStyle style) {
            super(0, 0, 1, 1);
            this.channel = channel;
            this.style = style;
            // Three characters cap the value at 999 before clamping.
            setMaxLength(3);
        }

        @Override
        protected void insertText(String raw) {
            // Removes non-digit characters before inserting, so pasting "12a3" inserts "123";
            // Character.isDigit decides what counts as a digit.
            final StringBuilder digits = new StringBuilder(raw.length());
            for (int i = 0; i < raw.length(); i++) {
                final char ch = raw.charAt(i);
                if (Character.isDigit(ch)) {
                    digits.append(ch);
                }
            }
            super.insertText(digits.toString());
        }

        @Override
        protected void onTextChanged() {
            final String text = getValue();
            // An emptied field leaves the color unchanged until new digits arrive.
            if (text.isEmpty()) {
                return;
            }
            final int parsed;
            try {
                parsed = Integer.parseInt(text);
            } catch (NumberFormatException ex) {
                return;
            }
            // Over-range input is clamped: "300" sends 255 for this channel.
            final int clamped = Math.max(0, Math.min(255, parsed));
            final WLColor current = color.get();
            // The other two channels come from the live color. Setting G to 200 on (10, 20, 30)
            // sends 0x0AC81E.
            final int r = channel == 0 ? clamped : current.getRed();
            final int g = channel == 1 ? clamped : current.getGreen();
            final int b = channel == 2 ? clamped : current.getBlue();
            onHex.accept(r << 16 | g << 8 | b);
        }

        @Override
        protected void extract(WLGraphics2D graphics, int mouseX, int mouseY, float alpha) {
            // Opacity comes from getAlpha, limited to 0..1; nearly invisible fields skip all
            // drawing.
            final float opacity = Math.max(0f, Math.min(1f, getAlpha()));
            if (opacity <= 0.001f) {
                return;
            }
            final float dt = WLRenderSystem.frameDeltaSeconds();

            extractFieldGlass(graphics, style, opacity, uiScale, dt);

            // 4 units of scaled padding on each side, with the inner width never below 4.
            final float textX = method_46426() + 4f * uiScale;
            final float innerW = Math.max(4f, method_25368() - 8f * uiScale);
            // Text size is the row label size, but no more than 55% of the field height, so short
            // fields shrink the text.
            final float textSize = Math.min(OptionRowWidget.LABEL_SIZE * uiScale, method_25364() * 0.55f);

            final String display = layoutText(textX, innerW, textSize);

            // Estimates the cap height as 70% of the size and puts the baseline half of it below
            // the center.
            final float capHeight = textSize * 0.70f;
            final float centerY = method_46427() + method_25364() / 2f;
            final float baseline = centerY + capHeight * 0.5f;
            final float textTop = Fonts.SFPRO_DISPLAY.topForBaseline(baseline, textSize);
            if (!display.isEmpty()) {
                Fonts.SFPRO_DISPLAY.extract(graphics, display, textX, textTop, textSize, ColorUtils.withAlpha(Theme.get().label(), opacity));
            }

            // An empty prefix, because nothing is drawn before the digits.
            extractCaretAndSelection(graphics, "", textX, textSize, opacity, uiScale);
        }
    }

    /** Hex editor. Accepts up to 6 chars; fires {@code onHex} with the
     * parsed RGB int when the value is exactly 6 valid hex digits. */
    private final class HexField extends AbstractTextEditWidget {
        HexField() {
            super(0, 0, 1, 1);
            // Six characters are exactly one RRGGBB value.
            setMaxLength(6);
        }

        @Override
        protected void onTextChanged() {
            // Strips any '#' and surrounding spaces, and acts only on exactly six characters, so
            // partial input such as "FF80" does nothing while typing; "FF8000" sends 0xFF8000.
            final String raw = getValue().replace("#", "").trim();
            if (raw.length() != 6) {
                return;
            }
            try {
                onHex.accept(Integer.parseInt(raw, 16));
            } catch (NumberFormatException ex) {
                // Not valid hex; leave the live color untouched.
            }
        }

        @Override
        protected void extract(WLGraphics2D graphics, int mouseX, int mouseY, float alpha) {
            final float opacity = Math.max(0f, Math.min(1f, getAlpha()));
            if (opacity <= 0.001f) {
                return;
            }
            final float dt = WLRenderSystem.frameDeltaSeconds();

            extractFieldGlass(graphics, hexFieldStyle, opacity, uiScale, dt);

            // 5 units of padding here, against 4 in the channel fields.
            final float textX = method_46426() + 5f * uiScale;
            final float innerW = Math.max(4f, method_25368() - 10f * uiScale);
            final float textSize = Math.min(OptionRowWidget.LABEL_SIZE * uiScale, method_25364() * 0.55f);

            final String display = layoutText(textX, innerW, textSize);

            final float capHeight = textSize * 0.70f;
            final float centerY = method_46427() + method_25364() / 2f;
            final float baseline = centerY + capHeight * 0.5f;
            final float textTop = Fonts.SFPRO_DISPLAY.topForBaseline(baseline, textSize);
            if (!display.isEmpty()) {
                // '#' is drawn before the text, and the same prefix goes to the caret call below
                // so the caret and selection line up with the shifted glyphs.
                Fonts.SFPRO_DISPLAY.extract(graphics, "#" + display, textX, textTop, textSize, ColorUtils.withAlpha(Theme.get().label(), opacity));
            }

            extractCaretAndSelection(graphics, "#", textX, textSize, opacity, uiScale);
        }
    }

    /** Flat GlassStyle for swatch cells: blur, refraction, fresnel,
     * glare, edge effects, rim light and shadows all switched off. */
    private static GlassStyle swatchCellStyle() {
        // Builds a new GlassStyle on every call, so each cell's chained fade key, layer, opacity
        // and tint start from this flat base.
        return new GlassStyle()
            .blurRadius(0)
            .refractionStrength(0f)
            .refractionThickness(0f)
            .refractionDispersion(0f)
            .refractionReach(0f)
            .fresnelFactor(0f)
            .fresnelRange(0f)
            .glareFactor(0f)
            .glareRange(0f)
            .edgeDarken(0f)
            .brightEdge(0f)
            .rimLight(Theme.get().rimLightColor(), 0f)
            .innerShadow(0f)
            .shadow(0f, 0f, 0f, 0f)
            .shadowColor(Theme.get().shadowColor(), 0f);
    }

    /** Renders one color-swatch cell as a glass tile tinted with the
     * swatch color. The hover progress grows the cell around its center. */
    private void extractSwatchCell(
        WLGraphics2D graphics,
        float x, float y,
        float size,
        int argb,
        float hoverProgress, long fadeKeyBase, float alphaMul
    ) {
        // Resolve the grown geometry.
        final float grow = hoverProgress * metrics.swatchHoverGrow() * uiScale;
        // Growth expands the cell equally on all sides. At full hover with swatchHoverGrow 0.6 and
        // uiScale 2, grow is 1.2, so a 20-unit cell becomes 22.4 and shifts up and left by 1.2,
        // keeping its center.
        final float gx = x - grow;
        final float gy = y - grow;
        final float gs = size + grow * 2f;

        // The corner radius is 28% of the grown size; the tint drops the alpha byte and uses only
        // the RGB bits.
        graphics.glass()
            .dimensions(gx, gy, gs, gs)
            .cornerRadius(gs * 0.28f)
            .style(swatchCellStyle().scaled(uiScale).fadeKey(fadeKeyBase).layer(layers.swatchLayer()).opacity(alphaMul)
                .tint(0xFFFFFF & argb, 1.25f))
            .extract();
    }

    /** True when {@code (mouseX, mouseY)} lies inside the swatch cell rect
     * at {@code (x, y, size, size)}. */
    private boolean isOverCell(double mouseX, double mouseY, float x, float y, float size) {
        // Half-open bounds, so adjacent cells never both report a hit on a shared edge.
        return mouseX >= x && mouseX < x + size && mouseY >= y && mouseY < y + size;
    }

    /** O(1) cell-index lookup for a swatch row starting at {@code startX},
     * with {@code swSize}-square cells separated by a uniform gap;
     * -1 when the cursor is left of the row or inside a gap. */
    private static int swatchIndexAt(double mouseX, float startX, float swSize, float gap) {
        // Subtracts the row start and divides by the cell pitch (size + gap). With swSize 10 and
        // gap 3, a local x of 27 gives column 2, offset 1, so index 2; a local x of 24 gives
        // column 1, offset 11 > 10, which is a gap, so -1.
        final float localX = (float) (mouseX - startX);
        if (localX < 0) {
            return -1;
        }
        final float cell = swSize + gap;
        final int col = (int) (localX / cell);
        final float inCellX = localX - col * cell;
        if (inCellX > swSize) {
            return -1;
        }
        // There is no upper bound, so callers must check the index against their list size.
        return col;
    }

    /** Draws a swatch-row section label, vertically centered in the
     * label band, in the metrics' row-label color and size. */
    public void extractSwatchLabel(WLGraphics2D graphics, String text, float x, float y, float alphaMul) {
        final float size = metrics.swatchLabelSize() * uiScale;
        final float capHeight = size * 0.59043f;
        // The label is centered in the band of height swatchRowLabelHeight by placing the baseline
        // half a cap height below the band's middle.
        final float baseline = y + metrics.swatchRowLabelHeight() * uiScale / 2f + capHeight * 0.5f;
        Fonts.SFPRO_DISPLAY.extract(graphics, text, x, Fonts.SFPRO_DISPLAY.topForBaseline(baseline, size), size, ColorUtils.withAlpha(metrics.swatchRowLabelColor(), alphaMul));
    }

    /** Favorites-row header convenience. */
    public void extractFavoritesLabel(WLGraphics2D graphics, float x, float y, int mouseX, int mouseY, float alphaMul) {
        extractSwatchLabel(graphics, FAVORITES_LABEL, x, y, alphaMul);
    }

    /** Renders the popular swatch row: one cell per entry of
     * {@code POPULAR_COLORS()}, separated by the metrics' gap.
     * Hit-test is the {@code handlePopularRowClick} sibling. */
    public void extractPopularRow(WLGraphics2D graphics, float dt, float startX, float startY, float swSize, int mx, int my, float alphaMul) {
        final float gap = metrics.swatchGap() * uiScale;
        for (int i = 0; i < POPULAR_COLORS().length; i++) {
            // The same pitch as swatchIndexAt, so the drawn cells and the click hit-test agree.
            final float cellX = startX + i * (swSize + gap);
            final boolean hovered = isOverCell(mx, my, cellX, startY, swSize);
            // The pointer cursor is requested only for the hovered cell.
            WLRenderSystem.cursors().requestIf(hovered, Cursors.Cursor.POINTER);
            // Moves the progress toward 1 while hovered and toward 0 otherwise, at HOVER_SPEED,
            // scaled by the frame delta.
            popularHoverAnim[i] = MathUtils.approach(popularHoverAnim[i], hovered ? 1.0f : 0.0f, HOVER_SPEED, dt);
            extractSwatchCell(graphics, cellX, startY, swSize, POPULAR_COLORS()[i], popularHoverAnim[i], swatchBlockBase + i, alphaMul);
        }
    }

    public boolean handlePopularRowClick(MouseButtonEvent event, double mouseX, double mouseY, float startX, float startY, float swSize) {
        // Only button 0 selects a swatch.
        if (event.button() != 0) {
            return false;
        }
        // Once the cursor is inside the row's vertical band, the click is consumed (true) even
        // over a gap or past the last cell.
        if (mouseY < startY || mouseY >= startY + swSize) {
            return false;
        }
        final int idx = swatchIndexAt(mouseX, startX, swSize, metrics.swatchGap() * uiScale);
        if (idx >= 0 && idx < POPULAR_COLORS().length) {
            onSwatch.accept(POPULAR_COLORS()[idx]);
        }
        return true;
    }

    /** Renders the Favorites swatch row: cell 0 is the "add current
     * color" trigger (plus icon on a control-tinted tile), cells 1..N are
     * the user favorites, each hover-grown. */
    public void extractFavoritesRow(WLGraphics2D graphics, float dt, float startX, float startY, float swSize, int mx, int my, float alphaMul) {
        // The favorites list is read fresh every frame, so additions and removals show up on the
        // next draw.
        final List<Integer> favorites = WalksyLib.getInstance().getFavoriteColors().get();

        final float gap = metrics.swatchGap() * uiScale;

        // Cell 0: the "+ add current color" trigger — control-tinted fill, plus glyph.
        {
            final boolean plusHovered = isOverCell(mx, my, startX, startY, swSize);
            WLRenderSystem.cursors().requestIf(plusHovered, Cursors.Cursor.POINTER);
            favoritesHoverAnim[0] = MathUtils.approach(favoritesHoverAnim[0], plusHovered ? 1.0f : 0.0f, HOVER_SPEED, dt);
            final float grow = favoritesHoverAnim[0] * metrics.swatchHoverGrow() * uiScale;
            final float gx0 = startX - grow;
            final float gy0 = startY - grow;
            final float gs = swSize + grow * 2f;
            // swatchBlockBase + 23, the last key of the whole range (fadeKeyBase + 29).
            final long plusFadeKey = swatchBlockBase + SWATCH_COLUMNS * 2L - 1L;
            graphics.glass()
                .dimensions(gx0, gy0, gs, gs)
                .cornerRadius(gs * 0.28f)
                .style(swatchCellStyle().scaled(uiScale).fadeKey(plusFadeKey).layer(layers.swatchLayer()).opacity(alphaMul)
                    .tint(Theme.get().controlTint(), Theme.get().fillPrimary()))
                .extract();
            // The plus icon is 40% of the grown tile, centered within it.
            final float plusSize = gs * 0.40f;
            Icons.PLUS.extract(graphics, gx0 + (gs - plusSize) / 2f, gy0 + (gs - plusSize) / 2f, plusSize, ColorUtils.withAlpha(Theme.get().label(), alphaMul));
        }

        // Favorite cells start after the "+" cell, separated by uniform gap width.
        final long favBase = swatchBlockBase + SWATCH_COLUMNS;
        for (int i = 0; i < favorites.size(); i++) {
            // Favorites are offset by one pitch because column 0 holds the "+" cell, matching idx
            // - 1 in the click handler.
            final float cellX = startX + (i + 1) * (swSize + gap);
            final boolean hovered = isOverCell(mx, my, cellX, startY, swSize);
            WLRenderSystem.cursors().requestIf(hovered, Cursors.Cursor.POINTER);
            final int slot = i + 1;
            favoritesHoverAnim[slot] = MathUtils.approach(favoritesHoverAnim[slot], hovered ? 1.0f : 0.0f, HOVER_SPEED, dt);
            // Favorite i uses key favBase + i, inside the favorites half of the swatch block.
            extractSwatchCell(graphics, cellX, startY, swSize, favorites.get(i), favoritesHoverAnim[slot], favBase + i, alphaMul);
        }
    }

    public boolean handleFavoritesRowClick(MouseButtonEvent event, double mouseX, double mouseY, float startX, float startY, float swSize) {
        final int button = event.button();
        // Button 0 applies or adds a color; button 1 deletes one; other buttons fall through
        // unhandled.
        if (button != 0 && button != 1) {
            return false;
        }
        if (mouseY < startY || mouseY >= startY + swSize) {
            return false;
        }

        // Read at click time so the index maps onto the same list the last frame drew.
        final List<Integer> favorites = WalksyLib.getInstance().getFavoriteColors().get();

        final int idx = swatchIndexAt(mouseX, startX, swSize, metrics.swatchGap() * uiScale);
        if (button == 1) {
            // Right-click deletes the hovered favorite cell; "+" slot is a no-op.
            if (idx >= 1 && idx - 1 < favorites.size()) {
                // Passes the favorite's color value, taken from the list at idx - 1, to remove; a
                // right-click on the "+" cell or past the end does nothing but is still consumed.
                WalksyLib.getInstance().getFavoriteColors().remove(favorites.get(idx - 1).intValue());
            }
            return true;
        }

        // Left-click: idx 0 adds current opaque color; idx>=1 applies favorite at idx-1.
        if (idx == 0) {
            // Forces the alpha byte to 0xFF on whatever getRGB returns, so the stored favorite is
            // always opaque.
            WalksyLib.getInstance().getFavoriteColors().add(color.get().getRGB() | 0xFF000000);
        } else if (idx > 0 && idx - 1 < favorites.size()) {
            // Applies the favorite through the same consumer the popular row uses.
            onSwatch.accept(favorites.get(idx - 1));
        }
        return true;
    }

}
