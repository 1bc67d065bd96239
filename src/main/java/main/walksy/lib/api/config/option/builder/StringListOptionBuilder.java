/*
 * Configures a list-of-strings option. `entries` can attach a catalogue, which `build` copies into
 * the option.
 */
package main.walksy.lib.api.config.option.builder;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import main.walksy.lib.api.config.value.ListEntries;

public class StringListOptionBuilder extends OptionBuilder<List<String>> {

    public StringListOptionBuilder(String name, Supplier<List<String>> getter, List<String> defaultValue,
                                   Consumer<List<String>> setter) {
        // Generics are erased, so the raw List.class is the most precise type available.
        super(name, getter, defaultValue, setter, List.class);
    }

    // Entries are picked from this catalogue instead of typed.
    public StringListOptionBuilder entries(ListEntries entries) {
        this.listEntries = entries;
        return this;
    }
}
