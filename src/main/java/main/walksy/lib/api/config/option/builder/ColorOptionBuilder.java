/*
 * Builds a WLColor option from a getter, default and setter, tagging it with WLColor.class and
 * adding no settings of its own.
 */
package main.walksy.lib.api.config.option.builder;

import java.util.function.Consumer;
import java.util.function.Supplier;

import main.walksy.lib.api.config.value.WLColor;

public class ColorOptionBuilder extends OptionBuilder<WLColor> {

    public ColorOptionBuilder(String name, Supplier<WLColor> getter, WLColor defaultValue, Consumer<WLColor> setter) {
        super(name, getter, defaultValue, setter, WLColor.class);
    }
}
