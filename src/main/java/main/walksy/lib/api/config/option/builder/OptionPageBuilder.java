package main.walksy.lib.api.config.option.builder;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import main.walksy.lib.api.config.option.Option;

// A page selector: its value is the id of the page whose options are shown below it.
public class OptionPageBuilder extends OptionBuilder<String> {

    public OptionPageBuilder(String name, Supplier<String> getter, String defaultValue, Consumer<String> setter) {
        super(name, getter, defaultValue, setter, String.class);
        this.pageSelector = true;
    }

    // Pages are cycled in the order they are added.
    public OptionPageBuilder page(String id, List<Option<?>> options) {
        pages.put(id, List.copyOf(options));
        return this;
    }
}
