package main.walksy.lib.core.gui.widget.options.types;

import java.util.concurrent.atomic.AtomicLong;

import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.core.gui.widget.SearchBar;
import main.walksy.lib.core.gui.widget.options.OptionRowWidget;
import main.walksy.lib.core.gui.widget.options.RowContext;
import main.walksy.lib.core.gui.widget.options.control.TextFieldControl;
import main.walksy.lib.core.platform.input.CharacterEvent;
import main.walksy.lib.core.platform.input.KeyEvent;
import main.walksy.lib.core.platform.input.MouseButtonEvent;
import main.walksy.lib.core.render.WLGraphics2D;

/**
 * Renders a {@link String} option: its name/description plus an editable text field
 * acting as the control. Clicking the field focuses it and places the caret; clicking
 * off the field drops focus.
 */
public class StringOptionWidget extends OptionRowWidget<String> {

    private static final AtomicLong FADE_KEYS = new AtomicLong(5743536L);

    private final TextFieldControl field;

    public StringOptionWidget(Option<String> option, RowContext ctx, int x, int y, int width, int height) {
        super(option, ctx, x, y, width, height);
        field = new TextFieldControl(option.getValue(), option::setValue, (String) null,
                SearchBar.defaultStyle().fadeKey(FADE_KEYS.incrementAndGet()), uiScale);
    }

    @Override
    protected void extractControl(WLGraphics2D graphics, int mouseX, int mouseY, float dt, float alpha, boolean available) {
        field.syncText(option.getValue());
        float h = rowLabelHeight() * 0.72f;
        float y = method_46427() + (rowLabelHeight() - h) / 2f;
        float controlLeft = controlAreaX();
        float controlRight = method_46426() + method_25368() - 8f * uiScale;
        field.extract(graphics, controlLeft, y, controlRight - controlLeft, h, mouseX, mouseY, dt, alpha, available,
                available && !coveredByOverlay(mouseX, mouseY));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() != 0 || !isInteractive()) return false;

        // Clicking the field focuses it and positions the caret; clicking anywhere else
        // drops focus.
        if (!field.isOver(event.x(), event.y())) {
            field.setFocused(false);
            return false;
        }
        field.setFocused(true);
        field.clicked(event, doubleClick);
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return field.isFocused() && field.dragged(event, dragX, dragY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        return field.isFocused() && field.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return field.isFocused() && field.charTyped(event);
    }

    @Override
    public void method_25365(boolean focused) {
        super.method_25365(focused);
        // Losing row focus clears the field's focus; otherwise the field keeps it.
        if (!focused) field.setFocused(false);
    }
}
