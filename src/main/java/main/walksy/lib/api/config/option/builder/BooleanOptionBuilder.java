/*
 * Builds a Boolean option from a getter, default and setter, with an optional warning.
 */
package main.walksy.lib.api.config.option.builder;

import java.util.function.Consumer;
import java.util.function.Supplier;

import main.walksy.lib.api.config.option.Warning;

public class BooleanOptionBuilder extends OptionBuilder<Boolean> {

    public BooleanOptionBuilder(String name, Supplier<Boolean> getter, boolean defaultValue, Consumer<Boolean> setter) {
        super(name, getter, defaultValue, setter, Boolean.class);
    }

    // Asks for confirmation before the option is turned on.
    public BooleanOptionBuilder warning(Warning warning) {
        // A later call replaces an earlier warning; returning this keeps the chain going.
        this.warning = warning;
        return this;
    }
}
