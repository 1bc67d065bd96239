/*
 * Shows a string option as a row with a previous arrow on the left, a next arrow on the right and
 * the current value centred between them, and cycles the value through the option's page ids. Each
 * frame, extract sizes and places both arrow buttons from the row height, eases a fade toward a
 * dimmer level while the option is unavailable, and draws the truncated label. Button bounds and
 * enabled state are set only while drawing, so click hit tests use the last drawn layout. An arrow
 * click calls step, which stores the neighbouring page id and then runs the change callback.
 */
package main.walksy.lib.core.gui.widget.options;

import java.util.List;

import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.modal.PopoverHost;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.widget.WLButton;
import main.walksy.lib.core.gui.widget.WLWidget;
import main.walksy.lib.core.platform.input.MouseButtonEvent;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.texture.Icons;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.MathUtils;

import net.minecraft.class_3532;

public class OptionPageWidget extends WLWidget {

    private static final float LABEL_SIZE = Type.SUBHEADLINE.size();
    private static final float PADDING = 8f;
    private static final float AVAIL_SPEED = 10f;

    /**
     * Arrow button side as a fraction of row height; a 25-pixel row gives 18-pixel buttons.
     */
    private static final float BUTTON_RATIO = 0.72f;
    /**
     * Chevron size as a fraction of the button side; an 18-pixel button gives a 7.56-pixel icon.
     */
    private static final float ICON_RATIO = 0.42f;
    private static final float LABEL_GAP = 6f;

    private static int LABEL_COLOR() {
        return Theme.get().label();
    }

    private static int LABEL_COLOR_DISABLED() {
        return Theme.get().tertiaryLabel();
    }

    private final Option<String> option;
    private final RowContext ctx;
    private final float uiScale;

    /**
     * Snapshot of the page keys taken once, in the map's key iteration order, which sets the
     * cycling order.
     */
    private final List<String> pageIds;
    private final Runnable onPageChanged;
    private final WLButton prevButton, nextButton;
    /**
     * Starts at 1, so a row built for an unavailable option fades down from full opacity instead
     * of appearing dimmed at once.
     */
    private float availAnim = 1f;

    public OptionPageWidget(Option<String> option, RowContext ctx, Runnable onPageChanged, int x, int y, int width, int height) {
        super(x, y, width, height);
        this.option = option;
        this.ctx = ctx;
        this.uiScale = WLScreen.uiScaleFactor();
        this.pageIds = List.copyOf(option.getPages().keySet());
        this.onPageChanged = onPageChanged;
        // Placeholder 1x1 bounds; extractArrow replaces them every frame.
        this.prevButton = WLButton.icon(0, 0, 1, 1, button -> this.step(-1));
        this.nextButton = WLButton.icon(0, 0, 1, 1, button -> this.step(1));
    }

    private void step(int delta) {
        // With zero or one page there is nothing to cycle to.
        if (this.pageIds.size() < 2) {
            return;
        }
        // A value not among the page ids gives indexOf -1, which is clamped so stepping starts
        // from the first page.
        int current = Math.max(0, this.pageIds.indexOf(this.option.getValue()));
        // floorMod wraps both ways: with 3 pages, stepping -1 from index 0 gives 2 and stepping +1
        // from 2 gives 0.
        int next = Math.floorMod(current + delta, this.pageIds.size());
        this.option.setValue(this.pageIds.get(next));
        if (this.onPageChanged != null) {
            this.onPageChanged.run();
        }
    }

    private boolean isInteractive() {
        return this.field_22763 && this.option.isAvailable();
    }

    @Override
    protected void extract(WLGraphics2D graphics, int mouseX, int mouseY, float delta) {
        float dt = WLRenderSystem.frameDeltaSeconds();
        boolean hovered = this.method_49606() && this.field_22763 && !coveredByOverlay(mouseX, mouseY);
        boolean available = this.option.isAvailable();

        WLRenderSystem.cursors().requestControl(this.method_49606() && this.field_22763 && !coveredByOverlay(mouseX, mouseY), available);
        // Target 0.4 while unavailable; the value is multiplied into alpha below, so a disabled
        // row settles at 40% of its opacity.
        this.availAnim = MathUtils.approach(this.availAnim, available ? 1f : 0.4f, AVAIL_SPEED, dt);

        // Reported every frame while hovered, so the description tracks the pointer.
        if (hovered && this.ctx != null && this.ctx.onFocusDescription() != null) {
            this.ctx.onFocusDescription().accept(this.option);
        }

        float alpha = class_3532.method_15363(this.getAlpha(), 0f, 1f) * this.availAnim;
        // Skips layout and drawing once the row is effectively invisible.
        if (alpha <= 0.001f) return;

        float h = this.method_25364();
        float btnSize = h * BUTTON_RATIO;
        float y = this.method_46427() + (h - btnSize) / 2f;
        float leftX = this.method_46426() + PADDING * this.uiScale;
        float rightX = this.method_46426() + this.method_25368() - PADDING * this.uiScale - btnSize;
        boolean hoverEnabled = available && !coveredByOverlay(mouseX, mouseY);

        this.extractArrow(graphics, this.prevButton, 180f, leftX, y, btnSize, mouseX, mouseY, dt, alpha, available, hoverEnabled);
        this.extractArrow(graphics, this.nextButton, 0f, rightX, y, btnSize, mouseX, mouseY, dt, alpha, available, hoverEnabled);

        String current = this.option.getValue();
        float labelLeft = leftX + btnSize + LABEL_GAP * this.uiScale;
        float labelRight = rightX - LABEL_GAP * this.uiScale;
        // Floor of 4 keeps truncation working with a positive width when the arrows nearly meet.
        float room = Math.max(4f, labelRight - labelLeft);
        // Caps the font at 55% of row height so short rows keep the text inside.
        float size = Math.min(LABEL_SIZE * this.uiScale, h * 0.55f);
        String label = Fonts.SFPRO_DISPLAY.truncate(current == null ? "" : current, size, room);
        float textWidth = Fonts.SFPRO_DISPLAY.width(label, size);
        // Centres the possibly truncated label within the space between the arrows.
        float textX = labelLeft + (room - textWidth) / 2f;
        float baseline = this.method_46427() + h / 2f + size * 0.59043f * 0.5f;

        Fonts.SFPRO_DISPLAY.extract(graphics, label, textX, Fonts.SFPRO_DISPLAY.topForBaseline(baseline, size), size, ColorUtils.withAlpha(available ? LABEL_COLOR() : LABEL_COLOR_DISABLED(), alpha));
    }

    private void extractArrow(WLGraphics2D graphics, WLButton button, float rotationDegrees, float x, float y, float size, int mouseX, int mouseY, float dt, float alpha, boolean available, boolean hoverEnabled) {
        button.method_46421(Math.round(x));
        button.method_46419(Math.round(y));
        button.method_25358(Math.round(size));
        button.method_53533(Math.round(size));
        button.setCornerRadius(size / 2f);
        // Arrows are disabled when the option is unavailable or there is only one page.
        button.field_22763 = available && this.pageIds.size() > 1;
        button.method_25350(alpha);
        // Sends the pointer away when hover is off, so the button draws unhovered under a popover
        // or while unavailable.
        int mx = hoverEnabled ? mouseX : WLScreen.POINTER_AWAY;
        int my = hoverEnabled ? mouseY : WLScreen.POINTER_AWAY;

        graphics.widget(button, mx, my, dt);

        float iconSize = size * ICON_RATIO;
        int iconColor = button.field_22763 ? Theme.get().label() : OptionPageWidget.LABEL_COLOR_DISABLED();
        button.stretchContent(() -> Icons.CHEVRON.extractRotated(graphics, button.method_46426() + (button.method_25368() - iconSize) / 2f, button.method_46427() + (button.method_25364() - iconSize) / 2f, iconSize, ColorUtils.withAlpha(iconColor, alpha), rotationDegrees));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only one arrow takes a click; the previous arrow is checked first.
        if (!this.isInteractive()) return false;

        if (this.prevButton.method_25405(event.x(), event.y())) {
            return this.prevButton.mouseClicked(event, doubleClick);
        } else if (this.nextButton.method_25405(event.x(), event.y())) {
            return this.nextButton.mouseClicked(event, doubleClick);
        }

        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Both buttons are released without a short circuit, so each clears its pressed state even
        // if the other handled the event.
        boolean handled = WLButton.release(this.prevButton, event);
        handled |= WLButton.release(this.nextButton, event);
        return handled;
    }

    /**
     * True when the point lies inside any open popover panel, which then takes hover away from
     * this row.
     */
    private static boolean coveredByOverlay(double mouseX, double mouseY) {
        return PopoverHost.anyPanelContains(mouseX, mouseY);
    }
}
