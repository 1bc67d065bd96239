/*
 * Shows a numeric option as a slider row whose value snaps to the option's increment and stays
 * within its bounds. The slider reads the live value through a method reference and writes back
 * through snap, so the option holds the only copy of the value. Mouse input goes to the slider's
 * text field or its track, and key and character input reach the slider only while its field has
 * focus.
 */
package main.walksy.lib.core.gui.widget.options.types;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.core.gui.widget.options.OptionRowWidget;
import main.walksy.lib.core.gui.widget.options.RowContext;
import main.walksy.lib.core.gui.widget.options.control.SliderControl;
import main.walksy.lib.core.platform.input.CharacterEvent;
import main.walksy.lib.core.platform.input.KeyEvent;
import main.walksy.lib.core.platform.input.MouseButtonEvent;
import main.walksy.lib.core.render.WLGraphics2D;

public class NumberOptionWidget extends OptionRowWidget<Number> {
    /**
     * Each slider takes a fresh key from this shared counter, so keys from separate widgets differ
     * by five.
     */
    private static final AtomicLong FADE_KEYS = new AtomicLong(4240352L);
    /**
     * Min, max and increment are read once, when the field is set; later changes to the option's
     * bounds do not reach the slider.
     */
    private final SliderControl slider = new SliderControl(
            this::value, this.min(), this.max(), this.increment(),
            FADE_KEYS.addAndGet(5L) - 4L,
            v -> this.option.setValue(this.snap(v)),
            true, v -> this.formatValue(), SliderControl.Metrics.row(), this.uiScale, null);

    public NumberOptionWidget(Option<Number> option, RowContext ctx, int x, int y, int width, int height) {
        super(option, ctx, x, y, width, height);
    }

    private double min() {
        return option.getMin().doubleValue();
    }

    private double max() {
        return option.getMax().doubleValue();
    }

    private double increment() {
        return option.getIncrement().doubleValue();
    }

    private double value() {
        return option.getValue().doubleValue();
    }

    private Number snap(double raw) {
        double min = this.min();
        double max = this.max();
        double inc = this.increment();
        double snapped = raw;
        if (inc > 0.0D) {
            // With min 0, increment 0.5 and raw 3.3, the step count 6.6 rounds to 7, which gives
            // 3.5.
            snapped = min + Math.round((raw - min) / inc) * inc;
        }
        // Clamping after rounding keeps a step that rounded past max inside the range.
        snapped = Math.max(min, Math.min(max, snapped));
        Number current = option.getValue();
        // The current value's type picks the result type, so an Integer option stays Integer; any
        // other type comes back as a Double.
        if (current instanceof Integer) return (int) Math.round(snapped);
        if (current instanceof Float) return (float) snapped;
        return snapped;
    }

    private String formatValue() {
        Number v = option.getValue();
        if (v instanceof Integer) return String.valueOf(v.intValue());
        double inc = this.increment();
        // An increment of 0.05 gives ceil(1.30) = 2 decimals; an increment that is zero, negative
        // or at least 1 falls back to 2.
        int decimals = (inc > 0.0D && inc < 1.0D) ? Math.max(1, (int) Math.ceil(-Math.log10(inc))) : 2;
        // Locale.ROOT keeps a dot as the decimal separator whatever the default locale is.
        return String.format(Locale.ROOT, "%." + decimals + "f", v.doubleValue());
    }

    @Override
    protected void extractControl(WLGraphics2D graphics, int mouseX, int mouseY, float dt, float alpha, boolean available) {
        slider.setAvailability(this.availability());
        slider.extractInRow(graphics, dt, this.controlAreaX(), this.method_46426() + this.method_25368() - 8f * this.uiScale, this.method_46427(), this.rowLabelHeight(), this.bandAlpha(), mouseX, mouseY, dt);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() == 0 && isInteractive()) {
            // A primary click on the field focuses it, and a click anywhere else clears that focus
            // before the track is tested.
            if (slider.isOverField(event.x(), event.y())) {
                slider.setFieldFocused(true);
                slider.fieldClicked(event, doubleClick);
                return true;
            }
            slider.setFieldFocused(false);
            if (slider.isOverTrack(event.x(), event.y())) {
                slider.startDrag(event.x());
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // While the field has focus, drags go to the field and never move the track.
        if (slider.isFieldFocused()) {
            return slider.fieldDragged(event, dragX, dragY);
        }
        if (slider.isDragging() && isInteractive()) {
            slider.dragTo(event.x());
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        boolean was = slider.isDragging();
        // Release runs on every mouse release, but the event counts as handled only when a drag
        // was under way.
        slider.release();
        return was;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        return slider.isFieldFocused() && slider.fieldKeyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return slider.isFieldFocused() && slider.fieldCharTyped(event);
    }

    @Override
    public void method_25365(boolean focused) {
        super.method_25365(focused);
        // Losing row focus also drops field focus, so later keys no longer reach the field.
        if (!focused) {
            slider.setFieldFocused(false);
        }
    }
}
