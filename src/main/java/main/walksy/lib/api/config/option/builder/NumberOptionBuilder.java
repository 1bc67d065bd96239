/*
 * Configures a numeric slider option. The constructor takes the value type from the default's
 * runtime class and seeds the range and step. `range` and `increment` overwrite these before
 * `build` copies them into the option.
 */
package main.walksy.lib.api.config.option.builder;

import java.util.function.Consumer;
import java.util.function.Supplier;

// A slider. Its type is the boxed class of the default; the range defaults to 0..100.
public class NumberOptionBuilder<T extends Number> extends OptionBuilder<T> {

    public NumberOptionBuilder(String name, Supplier<T> getter, T defaultValue, Consumer<T> setter) {
        // `getClass()` on the default means a null default throws a NullPointerException here; a
        // default of 5 gives Integer.class.
        super(name, getter, defaultValue, setter, defaultValue.getClass());
        this.min = 0;
        this.max = 100;
        // An Integer default steps by 1; any other Number, such as a Float 0.5, steps by 0.1 until
        // `increment` replaces it.
        this.increment = defaultValue instanceof Integer ? 1 : 0.1;
    }

    public NumberOptionBuilder<T> range(T min, T max) {
        this.min = min;
        this.max = max;
        return this;
    }

    public NumberOptionBuilder<T> increment(T step) {
        this.increment = step;
        return this;
    }
}
