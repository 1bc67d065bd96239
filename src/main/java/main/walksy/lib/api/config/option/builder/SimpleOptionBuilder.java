package main.walksy.lib.api.config.option.builder;

import java.util.function.Consumer;
import java.util.function.Supplier;

// Every kind without settings of its own: strings, enums, buttons, HUD spaces, textures, inventories,
// pixel animations, previews, links and key binds.
public class SimpleOptionBuilder<T> extends OptionBuilder<T> {

    public SimpleOptionBuilder(String name, Supplier<T> getter, T defaultValue, Consumer<T> setter, Class<T> type) {
        super(name, getter, defaultValue, setter, type);
    }

    // An inventory option edits a 27-slot container instead of a player inventory.
    public SimpleOptionBuilder<T> container() {
        this.container = true;
        return this;
    }
}
