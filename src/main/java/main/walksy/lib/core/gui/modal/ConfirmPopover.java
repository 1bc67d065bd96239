/*
 * Popover content that asks for confirmation: an optional icon and wrapped title, a wrapped
 * message, and a Cancel and a confirm button, all sized by the UI scale read at construction. The
 * host reads the preferred size and calls extract each frame with the panel bounds. It forwards
 * presses and releases to the buttons and calls onClosed on close. Wrapped lines are cached
 * lazily, and the buttons are built on the first extract, so input before then is not handled. The
 * confirm button sets a flag that onClosed checks to decide whether onCancel also runs.
 */
package main.walksy.lib.core.gui.modal;

import java.util.List;
import java.util.function.Supplier;

import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.liquid.LiquidRect;
import main.walksy.lib.core.gui.style.PopoverStyle;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.widget.WLButton;
import main.walksy.lib.core.platform.input.MouseButtonEvent;
import main.walksy.lib.core.render.TextQueueMark;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.msdf.MsdfFont;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.render.texture.Icons;
import main.walksy.lib.core.utils.ColorUtils;

import org.jetbrains.annotations.Nullable;

public final class ConfirmPopover implements PopoverHost.PopoverContent {

    private static final float PADDING = 12f;
    private static final float GAP = 8f;
    private static final float TITLE_GAP = 4f;
    private static final float ICON_GAP = 6f;
    private static final float ICON_SCALE = 1.2f;
    private static final float CAP_RATIO = 0.59043f;
    private static final float BUTTON_H = 20f;

    /** Width before UI scaling. */
    private static final float WIDTH = 190f;

    private final String message;
    private final String confirmLabel;
    private final Runnable onConfirm;
    private final Runnable onClosed;
    private final Runnable dismiss;
    private final Supplier<GlassStyle> originStyle;
    private final int panelLayer;
    /**
     * Read once, so this instance's sizes and cached wraps keep the scale from construction time.
     */
    private final float uiScale = WLScreen.uiScaleFactor();

    private PopoverStyle style;
    private String title = "";
    private Icons.Icon icon;
    private int iconColor;
    private Runnable onCancel;
    private boolean confirmed;

    private WLButton confirmButton;
    private WLButton cancelButton;
    /**
     * Filled lazily by messageLines and titleLines, where null means wrap again; title and icon
     * clear titleLines because the icon indent narrows the title's wrap width.
     */
    private List<String> lines;
    private List<String> titleLines;

    public ConfirmPopover(String message, String confirmLabel, Runnable onConfirm, Runnable onClosed, Runnable dismiss, Supplier<GlassStyle> originStyle, int panelLayer) {
        // A null message becomes empty, giving zero body lines.
        this.message = message == null ? "" : message;
        this.confirmLabel = confirmLabel;
        this.onConfirm = onConfirm;
        this.onClosed = onClosed;
        this.dismiss = dismiss;
        this.originStyle = originStyle;
        this.panelLayer = panelLayer;
    }

    public ConfirmPopover style(PopoverStyle style) {
        this.style = style;
        return this;
    }

    /** Optional title rendered above the message; leave unset for a message-only confirm. */
    public ConfirmPopover title(String title) {
        // Stripping makes a blank title count as no title in hasTitle.
        this.title = title == null ? "" : title.strip();
        this.titleLines = null;
        return this;
    }

    /** Optional leading icon drawn in the top-left of the title row. */
    public ConfirmPopover icon(Icons.Icon icon, int color) {
        this.icon = icon;
        this.iconColor = color;
        this.titleLines = null;
        return this;
    }

    /** Fired when the popover closes without having been confirmed. */
    public ConfirmPopover onCancel(Runnable onCancel) {
        this.onCancel = onCancel;
        return this;
    }

    @Override
    public PopoverStyle style() {
        return style == null ? PopoverStyle.getDefault() : style;
    }

    @Override
    public int preferredWidth() {
        return Math.round(WIDTH * uiScale);
    }

    @Override
    public int preferredHeight() {
        float pad = PADDING * uiScale;
        float body = messageLines().size() * Type.SUBHEADLINE.lineHeight() * uiScale;
        float buttonH = BUTTON_H * uiScale;
        // Example at scale 1 with no header and two message lines of height h: 12*2 + 0 + 2h + 8 +
        // 20 = 52 + 2h.
        return Math.round(pad * 2f + headerHeight() + body + GAP * uiScale + buttonH);
    }

    @Override
    public @Nullable GlassStyle originStyle() {
        return originStyle == null ? null : originStyle.get();
    }

    @Override
    public void onClosed() {
        // onClosed always runs first, then onCancel, but only if the confirm button never fired.
        if (onClosed != null) onClosed.run();
        if (!confirmed && onCancel != null) onCancel.run();
    }

    @Override
    public void extract(WLGraphics2D graphics, int panelX, int panelY, int panelW, int panelH, int mouseX, int mouseY, float delta, float reveal) {
        float pad = PADDING * uiScale;
        float left = panelX + pad;
        float y = panelY + pad;

        // The finally block ends the popover stratum and hands over the text mark taken here, even
        // if drawing text throws.
        TextQueueMark textMark = WLRenderSystem.textMark();
        WLRenderSystem.contentStratum().beginPopover(panelLayer);
        try {
            if (hasHeader()) {
                MsdfFont titleFont = Type.HEADLINE.regular();
                float titleSize = Type.HEADLINE.size() * uiScale;
                if (icon != null) {
                    float iconSize = iconSize();
                    // Centre the icon on the first title line.
                    float iconY = hasTitle()
                            ? y + titleSize * 0.704785f - iconSize / 2f
                            : y;

                    icon.extract(graphics, left, iconY, iconSize, ColorUtils.withAlpha(iconColor, reveal));
                }

                int titleColor = ColorUtils.withAlpha(style().title(), reveal);
                float titleY = y;
                // Each title line's baseline is one font size below its top; later lines step by
                // the headline line height, indented past the icon when there is one.
                for (String line : titleLines()) {
                    float baseline = titleY + titleSize;
                    titleFont.extract(graphics, line, left + titleIndent(), titleFont.topForBaseline(baseline, titleSize), titleSize, titleColor);
                    titleY += Type.HEADLINE.lineHeight() * uiScale;
                }
                y += headerHeight();
            }

            MsdfFont bodyFont = Type.SUBHEADLINE.regular();
            float body = Type.SUBHEADLINE.size() * uiScale;
            float lineHeight = Type.SUBHEADLINE.lineHeight() * uiScale;
            // With a title the message is drawn in the secondary label colour, and without one in
            // the primary label colour.
            int bodyColor = ColorUtils.withAlpha(hasTitle() ? style().secondaryLabel() : style().label(), reveal);
            for (String line : messageLines()) {
                float baseline = y + body;
                bodyFont.extract(graphics, line, left, bodyFont.topForBaseline(baseline, body), body, bodyColor);
                y += lineHeight;
            }
        } finally {
            WLRenderSystem.contentStratum().endPopover();

            WLRenderSystem.markPopoverText(textMark);
        }

        float gap = GAP * uiScale;
        float buttonH = BUTTON_H * uiScale;
        // The buttons are pinned to the panel's bottom edge and split the inner width, minus the
        // gap, equally. Example at scale 1 with panel width 190: (190 - 24 - 8) / 2 = 79 each.
        float buttonY = panelY + panelH - pad - buttonH;
        float buttonW = (panelW - pad * 2f - gap) / 2f;

        // The buttons are built once, one layer above the panel. Confirm sets the flag before
        // running onConfirm and dismiss, so a close triggered inside those calls already sees it.
        if (confirmButton == null) {
            cancelButton = new WLButton(0, 0, 1, 1, "Cancel", b -> dismiss.run()).flat();
            confirmButton = new WLButton(0, 0, 1, 1, confirmLabel, b -> {
                confirmed = true;
                onConfirm.run();
                dismiss.run();
            }).flat();
            cancelButton.style().layer(panelLayer + 1);
            confirmButton.style().layer(panelLayer + 1);
        }
        // Bounds and reveal are reapplied every frame, so the buttons track the current panel
        // bounds and reveal value.
        place(cancelButton, left, buttonY, buttonW, buttonH, reveal);
        place(confirmButton, left + buttonW + gap, buttonY, buttonW, buttonH, reveal);

        graphics.widget(cancelButton, mouseX, mouseY, delta);
        graphics.widget(confirmButton, mouseX, mouseY, delta);
    }

    private void place(WLButton button, float x, float y, float w, float h, float reveal) {
        button.method_46421(Math.round(x));
        button.method_46419(Math.round(y));
        button.method_25358(Math.round(w));
        button.method_53533(Math.round(h));
        // A corner radius of half the height makes each button a pill.
        button.setCornerRadius(h / 2f);
        button.method_25350(reveal);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick, int panelX, int panelY, int panelW, int panelH) {
        // Before the first extract there are no buttons, so the event is not consumed.
        if (cancelButton == null) return false;
        if (cancelButton.method_25405(event.x(), event.y())) return cancelButton.mouseClicked(event, doubleClick);
        if (confirmButton.method_25405(event.x(), event.y())) return confirmButton.mouseClicked(event, doubleClick);

        // A press that hits neither button is still reported as handled.
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (cancelButton == null) return false;

        // The non-short-circuit OR gives the release to both buttons, even after the first one
        // handles it.
        boolean handled = cancelButton.mouseReleased(event);
        handled |= confirmButton.mouseReleased(event);

        return handled;
    }

    private boolean hasTitle() {
        return !title.isEmpty();
    }

    private boolean hasHeader() {
        return hasTitle() || icon != null;
    }

    private float iconSize() {
        return Type.HEADLINE.size() * ICON_SCALE * uiScale;
    }

    private float titleIndent() {
        return icon == null ? 0f : iconSize() + ICON_GAP * uiScale;
    }

    private float headerHeight() {
        if (!hasHeader()) return 0f;

        float titleBlock = titleLines().size() * Type.HEADLINE.lineHeight() * uiScale;
        // The header takes the taller of the title block and the icon, plus TITLE_GAP only when
        // message lines follow.
        float block = Math.max(titleBlock, icon == null ? 0f : iconSize());
        return block + (messageLines().isEmpty() ? 0f : TITLE_GAP * uiScale);
    }

    private float contentWidth() {
        return preferredWidth() - PADDING * uiScale * 2f;
    }

    private List<String> titleLines() {
        if (titleLines == null) {
            // The wrap width narrows by the icon indent, so the icon must be set before the first
            // wrap or the cache cleared, as icon() does.
            titleLines = Type.HEADLINE.regular().wrap(title, Type.HEADLINE.size() * uiScale, contentWidth() - titleIndent());
        }
        return titleLines;
    }

    private List<String> messageLines() {
        if (lines == null) {
            lines = Type.SUBHEADLINE.regular().wrap(message, Type.SUBHEADLINE.size() * uiScale, contentWidth());
        }
        return lines;
    }

    /**
     * The corner radius of half the height gives a pill shape.
     */
    public static LiquidRect pillAnchor(float x, float y, float w, float h) {
        return new LiquidRect(x, y, w, h, h / 2f);
    }
}
