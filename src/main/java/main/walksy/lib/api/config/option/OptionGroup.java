/*
 * Holds a named block of options: the Builder collects them in order, and build freezes them;
 * Category then tags each option with this group's name for the change log.
 */
package main.walksy.lib.api.config.option;

import java.util.ArrayList;
import java.util.List;

// A titled, ordered block of options inside a category. Its name is its key in the saved file.
public final class OptionGroup {

    private final String name;
    private final List<Option<?>> options;
    /**
     * Starts true, so every new group begins open until setExpanded changes it.
     */
    private boolean expanded = true;

    private OptionGroup(String name, List<Option<?>> options) {
        this.name = name;
        // The copy means options added to the Builder after build() never reach this group.
        this.options = List.copyOf(options);
    }

    public static Builder builder(String name) {
        return new Builder(name);
    }

    public String getName() {
        return name;
    }

    public List<Option<?>> getOptions() {
        return options;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public static final class Builder {

        private final String name;
        private final List<Option<?>> options = new ArrayList<>();

        private Builder(String name) {
            this.name = name;
        }

        public Builder option(Option<?> option) {
            options.add(option);
            return this;
        }

        public OptionGroup build() {
            return new OptionGroup(name, options);
        }
    }
}
