/*
 * Shows a boolean option as a toggle at the right end of its row. When the user tries to switch on
 * an option that carries a warning, a confirmation popover opens first, and the value becomes true
 * only through confirm. While that popover is open, popoverActive stops the toggle from drawing
 * and from taking clicks. Switching off, and any option without a warning, writes the value at
 * once.
 */
package main.walksy.lib.core.gui.widget.options.types;

import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.api.config.option.Warning;
import main.walksy.lib.core.gui.modal.ConfirmPopover;
import main.walksy.lib.core.gui.widget.options.OptionRowWidget;
import main.walksy.lib.core.gui.widget.options.RowContext;
import main.walksy.lib.core.gui.widget.options.control.ToggleControl;
import main.walksy.lib.core.platform.input.MouseButtonEvent;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.texture.Icons;
import main.walksy.lib.core.toast.ToastLevel;

public class BooleanOptionWidget extends OptionRowWidget<Boolean> {

    private static final long FADE_KEY_BASE = 0x600B00L;
    private static final String CONFIRM_LABEL = "Turn On";

    private final ToggleControl toggle;
    /**
     * True while the confirmation popover is open.
     */
    private boolean popoverActive;

    public BooleanOptionWidget(Option<Boolean> option, RowContext ctx,
                               int x, int y, int width, int height) {
        super(option, ctx, x, y, width, height);
        this.toggle = new ToggleControl(
                () -> Boolean.TRUE.equals(this.option.getValue()),
                this.uiScale, FADE_KEY_BASE, this::requestToggle, null, option);
    }

    @Override
    protected void extractControl(WLGraphics2D graphics, int mouseX, int mouseY, float dt,
                                  float alpha, boolean available) {
        // While the popover is open the toggle is settled, and neither it nor the cursor request
        // is drawn.
        if (popoverActive) {
            toggle.settle();
            return;
        }
        WLRenderSystem.cursors().requestControl(toggle.isOverControl(mouseX, mouseY)
                && !coveredByOverlay(mouseX, mouseY), available);
        toggle.setAvailability(availability());
        // The toggle is right-aligned 8 scaled units in from the row's right edge.
        toggle.extract(graphics, dt, bandAlpha(),
                method_46426() + method_25368() - 8.0f * uiScale,
                method_46427(), rowLabelHeight());
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Clicks are refused while the popover is open or the row is not interactive.
        return !popoverActive && isInteractive() && toggle.mouseClicked(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // Only a drag that began on the toggle is handled.
        if (!toggle.isPressed()) return false;
        if (!isInteractive()) { // greyed out mid-grab: never drive value
            toggle.cancel();
            return false;
        }
        return toggle.mouseDragged(event);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return toggle.mouseReleased(event);
    }

    /**
     * Enabling an option that carries a warning opens a confirmation popover first;
     * disabling, and warning-free options, commit immediately.
     */
    protected void requestToggle(boolean next) {
        Warning warning = option.getWarning();
        if (next && warning != null) {
            ConfirmPopover popover = new ConfirmPopover(
                    warning.message(), CONFIRM_LABEL,
                    () -> confirm(warning),
                    () -> popoverActive = false,
                    () -> closePopover(),
                    () -> toggle.originStyle(30),
                    30)
                    .title(warning.title())
                    .icon(Icons.WARNING, ToastLevel.WARNING.accent())
                    .onCancel(warning.onNo());
            // popoverActive takes openPopover's result. If the host does not open the popover, the
            // flag stays false and the value is left unchanged. One of the popover's callbacks
            // clears the flag.
            popoverActive = openPopover(toggle.anchorRect(), popover);
            return;
        }
        option.setValue(next);
    }

    /** Commits the change, then fires the warning's confirm action. */
    private void confirm(Warning warning) {
        // The value is written before onYes runs, so the action already sees the option switched
        // on.
        option.setValue(true);
        if (warning.onYes() != null) warning.onYes().run();
    }
}
