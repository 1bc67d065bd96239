/*
 * Shows an enum option as a pill selector holding every constant of the value's enum type, with
 * each constant shown through EnumNames::pretty. The pill reads and writes the option through
 * getValue and setValue. The selector opens as a popover, using the row context's open and close
 * callbacks.
 */
package main.walksy.lib.core.gui.widget.options.types;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.core.gui.widget.options.OptionRowWidget;
import main.walksy.lib.core.gui.widget.options.RowContext;
import main.walksy.lib.core.gui.widget.options.control.PillSelectorWidget;
import main.walksy.lib.core.platform.input.MouseButtonEvent;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.utils.EnumNames;

public class EnumOptionWidget extends OptionRowWidget<Enum> {

    /**
     * A shared counter, so each new widget gets a fresh fade key (the first gets the base plus 1).
     */
    private static final AtomicLong FADE_KEYS = new AtomicLong(0x00E4E4E4L);

    private final PillSelectorWidget<Enum> pill;

    public EnumOptionWidget(Option<Enum> option, RowContext ctx,
                            int x, int y, int width, int height) {
        super(option, ctx, x, y, width, height);
        GlassStyle pillStyle = PillSelectorWidget.defaultStyle()
                .fadeKey(FADE_KEYS.incrementAndGet());
        // The constants come from the current value's declaring class, so the option must hold a
        // non-null value at construction. getDeclaringClass also covers constants that have their
        // own bodies.
        Enum[] declared = (Enum[]) option.getValue().getDeclaringClass().getEnumConstants();
        this.pill = new PillSelectorWidget<>(option::getValue, option::setValue,
                Arrays.asList(declared), EnumNames::pretty, pillStyle, uiScale, 30,
                this.ctx == null ? null : this.ctx.onOpenPopoverAt(),
                this.ctx == null ? null : this.ctx.onClosePopover());
    }

    @Override
    protected void extractControl(WLGraphics2D graphics, int mouseX, int mouseY, float dt,
                                  float alpha, boolean available) {
        // The pill is right-aligned 8 scaled units in from the row's edge. It receives dt
        // multiplied by 20.
        pill.extract(graphics, alpha, method_46426() + method_25368() - 8.0f * uiScale, method_46427(),
                rowLabelHeight(), mouseX, mouseY, dt * 20f);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // A click is ignored if the row is not interactive, the pill is already open, an overlay
        // covers the point, or the point misses the pill.
        if (!isInteractive() || pill.isOpen() || coveredByOverlay(event.x(), event.y())
                || !pill.isOverPill(event.x(), event.y())) {
            return false;
        }
        // The selector list opens as a popover; without a popover host the click is ignored.
        if (ctx == null || ctx.onOpenPopoverAt() == null) return false;
        pill.open();
        return true;
    }
}
