package main.walksy.lib.core.gui.widget.options.control;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import main.walksy.lib.core.gui.liquid.LiquidRect;
import main.walksy.lib.core.gui.liquid.MorphProfile;
import main.walksy.lib.core.gui.modal.PopoverHost;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.widget.ModWidget;
import main.walksy.lib.core.gui.widget.ResetButton;
import main.walksy.lib.core.gui.widget.options.OptionRowWidget;
import main.walksy.lib.core.gui.widget.options.RowContext;
import main.walksy.lib.core.platform.input.MouseButtonEvent;
import main.walksy.lib.core.render.Cursors;
import main.walksy.lib.core.render.DevicePixels;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.font.msdf.MsdfFont;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.render.texture.Icons;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.MathUtils;

import net.minecraft.class_3532;

import org.joml.Matrix3x2fStack;

/**
 * Pill for a {@code List}/enum option row that opens a value-list popover.
 */
public final class PillSelectorWidget<T> {

    private static final float TEXT_INSET = 8f;
    private static final float HOVER_SPEED = 14f;
    private static final float ROW_HOVER_HIGHLIGHT = 0.5f;
    private static final float ROW_INSET_X = 4f;
    private static final float ROW_INSET_Y = 3f;
    private static final float DIM_ALPHA = 0.75f;
    private static final float MATERIALIZE_IN_SPEED = 20f;
    private static final float MATERIALIZE_OUT_SPEED = 12f;
    private static final int GLASS_BLUR = 10;

    private final Supplier<T> value;
    private final Consumer<T> onChange;
    private final List<T> values;
    private final Function<T, String> label;
    private final GlassStyle pillStyle;
    private final float uiScale;
    private final int panelLayer;

    /// Context opener — opens the value-list popover at an anchor.
    private final RowContext.OpenAt openAt;
    private final Runnable closePopover;

    /// Pill hit rect (local) and its projection to screen space.
    private float pillX0, pillY0, pillW, pillH;
    private float screenX0, screenY0, screenW, screenH;
    /// When set, the screen rect is taken as the local pill rect instead of being projected
    /// through the pose
    private boolean localAnchors;
    /// Value popover morph running — swallows the pill's own hover/draw.
    private boolean popoverActive;
    /// Landing fade — the amount reported by the popover while it hands back.
    private float landing;

    private float hoverAnim;

    public PillSelectorWidget(Supplier<T> value, Consumer<T> onChange, List<T> values,
                              Function<T, String> label, GlassStyle pillStyle,
                              float uiScale, int panelLayer, RowContext.OpenAt openAt,
                              Runnable closePopover) {
        this.value = value;
        this.onChange = onChange;
        this.values = values;
        this.label = label;
        this.pillStyle = pillStyle;
        this.uiScale = uiScale;
        this.panelLayer = panelLayer;
        this.openAt = openAt;
        this.closePopover = closePopover;
    }

    /// Keeps the popover anchor in local coordinates instead of projecting it through the pose
    public PillSelectorWidget<T> localAnchors() {
        // Returns this so it can be chained after the constructor.
        this.localAnchors = true;
        return this;
    }

    public static GlassStyle defaultStyle() {
        return ResetButton.knobStyle(12);
    }

    private float widestValueWidth(final float scaledLabelSize) {
        float widest = 0f;
        for (final T v : values) {
            widest = Math.max(widest, Fonts.SFPRO_DISPLAY.width(this.label.apply(v), scaledLabelSize));
        }
        return widest;
    }

    /// Pill width for the widest value label — the host sizes its control column from this
    public float preferredWidth() {
        final float scaledLabelSize = OptionRowWidget.LABEL_SIZE * this.uiScale;
        // Widest label plus chevron (0.7 of the label size), a 5-unit gap and two text insets, all
        // scaled. With scaled label size 10, widest 40 and uiScale 1, this gives 40 + 7 + 5 + 16 =
        // 68.
        return widestValueWidth(scaledLabelSize) + scaledLabelSize * 0.7f + 5f * this.uiScale + 2f * TEXT_INSET * this.uiScale;
    }

    /// Draws the pill label + chevron — unless a popover owns it (opening morph + pinned list).
    /// Hit-testing uses the pill-local rect; the screen rect is projected for the popover anchor
    public void extract(final WLGraphics2D graphics, final float alpha, final float x1, final float rowY,
                        final float rowH, final int mouseX, final int mouseY, final float delta) {
        final float pillHeight = 16f * this.uiScale;
        final float pillY = rowY + (rowH - pillHeight) / 2f;
        final var currentValue = this.value.get();
        final String valueLabel = this.label.apply(currentValue);
        final float scaledLabelSize = OptionRowWidget.LABEL_SIZE * this.uiScale;
        final float scaledChevSize = scaledLabelSize * 0.7f;
        final float pillWidth = preferredWidth();
        final float px0 = x1 - pillWidth;
        this.pillX0 = px0;
        this.pillY0 = pillY;
        this.pillW = pillWidth;
        this.pillH = pillHeight;
        // Project the pill rect through an axis-aligned pose (scale + translation only).
        // Local-anchor hosts skip projection.
        final Matrix3x2fStack pose = graphics.pose();
        final boolean posed = !this.localAnchors && DevicePixels.isAxisAligned(pose);
        this.screenX0 = posed ? pose.m00() * px0 + pose.m20() : px0;
        this.screenY0 = posed ? pose.m11() * pillY + pose.m21() : pillY;
        this.screenW = posed ? pose.m00() * pillWidth : pillWidth;
        this.screenH = posed ? pose.m11() * pillHeight : pillHeight;
        final boolean hovered = !this.popoverActive && isOverPill(mouseX, mouseY);
        WLRenderSystem.cursors().requestIf(hovered, Cursors.Cursor.POINTER);
        // delta is divided by 20 to get seconds for approach. The hover eases toward 1 or 0 at
        // HOVER_SPEED.
        this.hoverAnim = MathUtils.approach(this.hoverAnim, hovered ? 1f : 0f, HOVER_SPEED, delta / 20f);
        if (this.popoverActive) {
            // Popover owns the label; only the pill surface is drawn, faded by the landing amount
            if (this.landing > 0.001f) {
                graphics.glass().dimensions(px0, pillY, pillWidth, pillHeight)
                        .cornerRadius(pillHeight / 2f)
                        .style(this.pillStyle.scaled(this.uiScale).opacity(alpha * this.landing))
                        .hover(this.hoverAnim)
                        .extract();
            }
            return;
        }
        graphics.glass().dimensions(px0, pillY, pillWidth, pillHeight)
                .cornerRadius(pillHeight / 2f)
                .style(this.pillStyle.scaled(this.uiScale).opacity(alpha))
                .hover(this.hoverAnim)
                .extract();

        // Label drawn through ResetButton.lift on the pill's layer
        ResetButton.lift(this.pillStyle.getLayer() > 30, this.pillStyle.getLayer(),
                () -> extractPillLabel(graphics, valueLabel, scaledLabelSize, scaledChevSize, alpha));
    }

    /// Pill label + chevron at the cached pill rect
    private void extractPillLabel(final WLGraphics2D graphics, final String valueLabel, final float scaledLabelSize,
                                  final float scaledChevSize, final float alpha) {
        final float capHeight = scaledLabelSize * 0.59043f;
        // Baseline sits half a cap height below the pill centre, so capital letters are centred
        // vertically.
        final float baseline = this.pillY0 + this.pillH / 2f + capHeight * 0.5f;
        final float labelTopY = Fonts.SFPRO_DISPLAY.topForBaseline(baseline, scaledLabelSize);
        final float labelX = this.pillX0 + TEXT_INSET * this.uiScale;

        Fonts.SFPRO_DISPLAY_MEDIUM.extract(graphics, valueLabel, labelX, labelTopY, scaledLabelSize,
                ColorUtils.withAlpha(Theme.get().label(), alpha));

        final float chevX = this.pillX0 + this.pillW - TEXT_INSET * this.uiScale - scaledChevSize;
        final float chevY = this.pillY0 + (this.pillH - scaledChevSize) / 2f;
        Icons.CHEVRON.extractRotated(graphics, chevX, chevY, scaledChevSize,
                ColorUtils.withAlpha(Theme.get().secondaryLabel(), alpha), 90f);
    }

    /// Whether {@code mx,my} lies over the cached pill rect
    public boolean isOverPill(final double mx, final double my) {
        return mx >= this.pillX0 && mx < this.pillX0 + this.pillW
                && my >= this.pillY0 && my < this.pillY0 + this.pillH;
    }

    // -------- popover --------

    /// The pill's own base — the dropdown-pill silhouette before the morph lifts it into glass
    private GlassStyle flatBase() {
        return this.pillStyle.copy().layer(this.panelLayer)
                .outlineDirectional(Theme.get().outlineWidth(), Theme.get().shadowColor(), 0, 0, 0, 0);
    }

    /// The bevel-rim liquid glass the flat pill morphs into — same treatment as the shared knob
    private GlassStyle glassBase() {
        return LiquidKnob.bevelKnobStyle(this.panelLayer)
                .blurRadius(GLASS_BLUR).fadeKey(this.pillStyle.getFadeKey());
    }

    /**
     * Corner radius of half the height keeps the anchor a full capsule.
     */
    private LiquidRect screenRect() {
        return new LiquidRect(this.screenX0, this.screenY0, this.screenW, this.screenH,
                this.screenH / 2f);
    }

    /// Whether the value-list popover is active
    public boolean isOpen() {
        return this.popoverActive;
    }

    /// Opens the value list with the applied value sorted first
    public void open() {
        if (this.popoverActive) {
            return;
        }
        // The current value always becomes row 0, and every equal entry is dropped from the rest.
        // If the current value is not in values, the list gets one extra row. A null entry in
        // values would throw on equals.
        final var current = this.value.get();
        final var reordered = new ArrayList<T>(this.values.size());
        reordered.add(current);
        for (final T v : this.values) {
            if (!v.equals(current)) {
                reordered.add(v);
            }
        }
        final LiquidRect anchor = screenRect();
        final float rowHeight = this.pillH * 1.4f;
        final float textSize = OptionRowWidget.LABEL_SIZE * this.uiScale;
        // Current value pinned at the anchor, the rest fanning out below
        final float targetX = this.screenX0;
        // Centres row 0 on the pill's vertical centre. With pillH 16, rowHeight is 22.4 and
        // targetY is screenY0 + 8 - 11.2, which is screenY0 - 3.2.
        final float targetY = this.screenY0 + this.screenH / 2f - rowHeight / 2f; // current value's row rides the anchor
        // Set before handing off so the pill stops drawing its label and hover at once. It also
        // makes repeat open() calls return early until onClosed clears it.
        this.popoverActive = true;
        this.openAt.accept(anchor, targetX, targetY,
                new ValueListPopover(reordered, rowHeight, textSize));
    }

    private final class ValueListPopover implements PopoverHost.PopoverContent {
        /// Dropdown morph profile
        private static final MorphProfile DROPDOWN_MORPH = MorphProfile.dropdown();

        private final List<T> constants;
        private final float rowHeight;
        private final float textSize;
        private final float[] hoverAnim;
        private final GlassStyle flatBase;
        private final GlassStyle glassBase;
        private final GlassStyle hoverShade;

        /// Materialization: blends the origin style from flat to glass
        private float materialize;
        private float hostAlpha = 1f;
        private boolean closing;
        /// Value captured when closing begins; the pinned row shows it
        private T confirmedForClose;

        ValueListPopover(final List<T> constants, final float rowHeight, final float targetTextSize) {
            this.constants = constants;
            this.rowHeight = rowHeight;
            this.textSize = targetTextSize;
            this.hoverAnim = new float[constants.size()];
            this.flatBase = flatBase();
            this.glassBase = glassBase();
            // Hover shade base — row style one layer above the panel
            this.hoverShade = ModWidget.rowStyle().layer(PillSelectorWidget.this.panelLayer + 1)
                    .fadeKey(PillSelectorWidget.this.pillStyle.getFadeKey() ^ 0x54adeL);
        }

        /// The pill's surface blends flat→glass with the materialization
        @Override
        public GlassStyle originStyle() {
            // Clamped because approach may leave materialize fractionally outside 0..1.
            final float m = class_3532.method_15363(this.materialize, 0f, 1f);
            final var s = GlassStyle.lerp(this.flatBase, this.glassBase, m);
            // Blur flips on halfway so the backdrop never dips mid-morph
            s.blurRadius(m < 0.5f ? this.flatBase.getBlurRadius() : GLASS_BLUR);
            return s.scaled(PillSelectorWidget.this.uiScale);
        }

        /// The pill surface keeps its origin style instead of fading out
        @Override
        public boolean keepsOriginStyle() {
            return true;
        }

        /// No bounce on open
        @Override
        public boolean bouncyOpen() {
            return false;
        }

        /// The value list does not ride the content
        @Override
        public boolean ridesContent() {
            return false;
        }

        @Override
        public MorphProfile morphProfile() {
            return DROPDOWN_MORPH;
        }

        @Override
        public boolean bridged() {
            return false;
        }

        @Override
        public void onCloseBegan() {
            // From here on, hover and clicks are ignored and materialize heads back to 0.
            this.closing = true;
            // Capture the value shown in the pill while closing
            this.confirmedForClose = PillSelectorWidget.this.value.get();
        }

        @Override
        public void onClosed() {
            // Clearing both lets the pill draw its own label again and drops the landing fade.
            PillSelectorWidget.this.popoverActive = false;
            PillSelectorWidget.this.landing = 0f;
        }

        @Override
        public LiquidRect liveAnchor() {
            return screenRect();
        }

        /// The popover lands back on the pill's anchor
        @Override
        public boolean landsOnAnchor() {
            return true;
        }

        @Override
        public void landing(final float remaining) {
            // Feeds the pill's surface fade while popoverActive is still set.
            PillSelectorWidget.this.landing = remaining;
        }

        @Override
        public void hostAlpha(final float alpha) {
            this.hostAlpha = alpha;
        }

        @Override
        public int preferredWidth() {
            // Popover matches the pill's width, rounded to whole pixels.
            return Math.round(PillSelectorWidget.this.pillW);
        }

        @Override
        public int preferredHeight() {
            // One row per entry, including the pinned current value.
            return Math.round(this.rowHeight * this.constants.size());
        }

        @Override
        public void extract(final WLGraphics2D graphics, final int panelX, final int panelY,
                            final int panelWidth, final int panelHeight, final int mouseX, final int mouseY,
                            final float delta, final float reveal) {
            final float s = PillSelectorWidget.this.uiScale;
            final float dtSeconds = delta / 20f;
            // Materialization follows open/close
            this.materialize = MathUtils.approach(this.materialize,
                    this.closing ? 0f : 1f, this.closing
                            ? MATERIALIZE_OUT_SPEED : MATERIALIZE_IN_SPEED, dtSeconds);

            final float labelCapHeight = this.textSize * 0.59043f;
            final float hoverInsetX = ROW_INSET_X * s;
            final float hoverInsetY = ROW_INSET_Y * s;
            // Hover shade is inset on all sides and fully rounded to the inset row height.
            final float hoverRadius = (this.rowHeight - hoverInsetY * 2f) / 2f;

            // Row 0 is the selected value, drawn at the pill's own screen rect.
            // The pill surface itself comes from originStyle(), not here.
            for (int i = 0; i < this.constants.size(); i++) {
                // While closing, skip the other row holding the confirmed value — it is shown in the pill
                if (this.confirmedForClose != null && i != 0
                        && this.constants.get(i).equals(this.confirmedForClose)) {
                    continue;
                }
                final float ry0 = panelY + i * this.rowHeight;
                final boolean isSelected = i == 0;
                // Hover uses the full panel width and row band. Rows skipped while closing keep
                // their last hoverAnim.
                final boolean isHovered = !this.closing && mouseX >= panelX && mouseX < panelX + panelWidth
                        && mouseY >= ry0 && mouseY < ry0 + this.rowHeight;
                WLRenderSystem.cursors().requestIf(isHovered, Cursors.Cursor.POINTER);
                this.hoverAnim[i] = MathUtils.approach(this.hoverAnim[i], isHovered ? 1f : 0f, HOVER_SPEED, dtSeconds);

                // Half-strength hover shade; none on the selected row
                if (!isSelected && this.hoverAnim[i] > 0.001f) {
                    // Scaled by the style opacity, the reveal, the hover amount and the
                    // half-strength factor. At full reveal and hover this is half the shade
                    // opacity.
                    final float shadeAlpha = this.hoverShade.getOpacity() * reveal * this.hoverAnim[i] * ROW_HOVER_HIGHLIGHT;
                    graphics.glass()
                            .dimensions(panelX + hoverInsetX, ry0 + hoverInsetY,
                                    panelWidth - hoverInsetX * 2f, this.rowHeight - hoverInsetY * 2f)
                            .cornerRadius(hoverRadius)
                            .style(this.hoverShade.scaled(s).opacity(shadeAlpha))
                            .extract();
                }

                // Selected row mirrors the pill: confirmed value in medium weight, centered on the
                // pill, with its chevron; it follows the host alpha instead of the reveal
                final String txt = isSelected && this.confirmedForClose != null
                        ? PillSelectorWidget.this.label.apply(this.confirmedForClose)
                        : PillSelectorWidget.this.label.apply(this.constants.get(i));
                // The selected row is placed at the pill's screen rect, not its panel row, so it
                // stays on the pill while the panel morphs.
                final float baseline = isSelected
                        ? PillSelectorWidget.this.screenY0 + PillSelectorWidget.this.screenH / 2f + labelCapHeight * 0.5f
                        : ry0 + this.rowHeight / 2f + labelCapHeight * 0.5f;
                final float labelTopY = Fonts.SFPRO_DISPLAY.topForBaseline(baseline, this.textSize);
                final float baseLabelX = isSelected ? PillSelectorWidget.this.screenX0 : panelX;
                final float labelX = baseLabelX + TEXT_INSET * s;

                // Plain value rows step from 75% to 100% alpha on hover; the selected row stays full
                final float valueAlpha = isSelected ? this.hostAlpha : reveal;
                final float brightness = Math.max(this.hoverAnim[i], isSelected ? 1f : 0f);
                // With DIM_ALPHA 0.75, a hover of 0.5 gives 0.75 + 0.25 * 0.5, which is 0.875.
                final float rowAlpha = DIM_ALPHA + (1f - DIM_ALPHA) * brightness;
                final MsdfFont font = isSelected ? Fonts.SFPRO_DISPLAY_MEDIUM : Fonts.SFPRO_DISPLAY;
                font.extract(graphics, txt, labelX, labelTopY, this.textSize,
                        ColorUtils.withAlpha(Theme.get().label(), valueAlpha * rowAlpha));

                if (isSelected) {
                    final float chevronSize = this.textSize * 0.7f;
                    final float chevronX = PillSelectorWidget.this.screenX0 + PillSelectorWidget.this.screenW
                            - TEXT_INSET * s - chevronSize;
                    final float chevronY = PillSelectorWidget.this.screenY0 + (PillSelectorWidget.this.screenH - chevronSize) / 2f;
                    Icons.CHEVRON.extractRotated(graphics, chevronX, chevronY, chevronSize,
                            ColorUtils.withAlpha(Theme.get().secondaryLabel(), this.hostAlpha), 90f);
                }
            }
        }

        @Override
        public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick, final int panelX,
                                    final int panelY, final int panelWidth, final int panelHeight) {
            // Clicks during the close fall through
            if (this.closing) {
                return false;
            }
            // Truncating cast maps the click to a row index. Row 0 is the pinned current value, so
            // picking it re-applies the unchanged value and still closes.
            final int row = (int) ((event.y() - panelY) / this.rowHeight);
            if (row < 0 || row >= this.constants.size()) {
                return false;
            }
            // onChange runs before closePopover. This way onCloseBegan reads the newly picked
            // value into confirmedForClose, and the pinned row shows the pick while closing.
            PillSelectorWidget.this.onChange.accept(this.constants.get(row));
            // Close after a pick, if the host supplied a closer
            if (PillSelectorWidget.this.closePopover != null) {
                PillSelectorWidget.this.closePopover.run();
            }
            return true;
        }
    }
}
