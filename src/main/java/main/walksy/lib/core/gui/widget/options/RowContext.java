package main.walksy.lib.core.gui.widget.options;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.core.gui.liquid.LiquidRect;
import main.walksy.lib.core.gui.modal.PopoverHost;

/**
 * What an option row may ask of its host pane: show an option's description, and open or close the pane's
 * popover (anchored under the row, centred on the pane, or at a point). Any component may be null.
 */
public record RowContext(Consumer<Option<?>> onFocusDescription,
                         BiConsumer<LiquidRect, PopoverHost.PopoverContent> onOpenPopover,
                         BiConsumer<LiquidRect, PopoverHost.PopoverContent> onOpenCenteredPopover,
                         RowContext.OpenAt onOpenPopoverAt,
                         Runnable onClosePopover) {

    /** Opens a popover growing out of {@code anchor} with its panel at ({@code x}, {@code y}). */
    @FunctionalInterface
    public interface OpenAt {
        void accept(LiquidRect anchor, float x, float y, PopoverHost.PopoverContent content);
    }
}
