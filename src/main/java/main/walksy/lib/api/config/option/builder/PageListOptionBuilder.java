package main.walksy.lib.api.config.option.builder;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.api.config.option.OptionGroup;

// A list of named entries, each opening its own page built from the entry's name.
public class PageListOptionBuilder extends OptionBuilder<List<String>> {

    public PageListOptionBuilder(String name, Supplier<List<String>> getter, List<String> defaultValue,
                                 Consumer<List<String>> setter) {
        super(name, getter, defaultValue, setter, List.class);
        this.pageList = true;
    }

    // The names are given (e.g. the global teams): no adding or removing here.
    public PageListOptionBuilder readOnlyNames() {
        this.readOnlyNames = true;
        return this;
    }

    public PageListOptionBuilder options(Function<String, List<Option<?>>> perPage) {
        this.pageOptions = perPage;
        return this;
    }

    public PageListOptionBuilder groups(Function<String, List<OptionGroup>> perPage) {
        this.pageGroups = perPage;
        return this;
    }

    public PageListOptionBuilder onRenamed(BiConsumer<String, String> onRenamed) {
        this.onRenamed = onRenamed;
        return this;
    }

    public PageListOptionBuilder onRemoved(Consumer<String> onRemoved) {
        this.onRemoved = onRemoved;
        return this;
    }
}
