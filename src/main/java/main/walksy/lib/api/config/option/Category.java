package main.walksy.lib.api.config.option;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

// One tab of a config: its groups, then its ungrouped options. Its name is its key in the saved file.
public final class Category {

    private final String name;
    private final List<OptionGroup> groups;
    private final List<Option<?>> options;
    private final boolean library;

    private Category(Builder builder) {
        this.name = builder.name;
        this.groups = List.copyOf(builder.groups);
        this.options = List.copyOf(builder.options);
        this.library = builder.library;
        // Options learn where they sit, so the change log can say so.
        for (OptionGroup group : groups) {
            group.getOptions().forEach(option -> option.attach(this, group.getName()));
        }
        options.forEach(option -> option.attach(this, null));
    }

    public static Builder builder(String name) {
        return new Builder(name);
    }

    public String name() {
        return name;
    }

    public List<OptionGroup> groups() {
        return groups;
    }

    // The ungrouped options.
    public List<Option<?>> options() {
        return options;
    }

    // Whether this is one of WalksyLib's own pages rather than a mod's.
    public boolean isLibrary() {
        return library;
    }

    // Every option of the category, grouped or not, including the options on their pages.
    public Stream<Option<?>> allOptions() {
        return Stream.concat(groups.stream().flatMap(group -> group.getOptions().stream()), options.stream())
                .flatMap(Category::withPages);
    }

    private static Stream<Option<?>> withPages(Option<?> option) {
        if (!option.hasPages()) {
            return Stream.of(option);
        }
        return Stream.concat(Stream.of(option),
                option.getPages().values().stream().flatMap(List::stream).flatMap(Category::withPages));
    }

    public static final class Builder {

        private final String name;
        private final List<OptionGroup> groups = new ArrayList<>();
        private final List<Option<?>> options = new ArrayList<>();
        private boolean library;

        private Builder(String name) {
            this.name = name;
        }

        // Marks the category as one of WalksyLib's own pages.
        public Builder library() {
            this.library = true;
            return this;
        }

        public Builder group(OptionGroup group) {
            groups.add(group);
            return this;
        }

        public Builder option(Option<?> option) {
            options.add(option);
            return this;
        }

        public Category build() {
            return new Category(this);
        }
    }
}
