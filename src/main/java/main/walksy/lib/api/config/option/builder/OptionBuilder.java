package main.walksy.lib.api.config.option.builder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import main.walksy.lib.api.config.option.AvailabilityMode;
import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.api.config.option.OptionDescription;
import main.walksy.lib.api.config.option.OptionGroup;
import main.walksy.lib.api.config.option.Warning;
import main.walksy.lib.api.config.value.ListEntries;
import main.walksy.lib.api.hud.HudElement;
import main.walksy.lib.core.hud.HudSpace;

/**
 * The settings every option kind shares. The kind builders add their own settings; chain those
 * before the shared ones, which return this base type.
 */
public abstract class OptionBuilder<T> {

    protected final String name;
    protected final Supplier<T> getter;
    protected final T defaultValue;
    protected final Consumer<T> setter;
    protected final Class<?> type;

    protected String saveKey;
    protected OptionDescription description;
    protected BooleanSupplier available;
    protected String availabilityHelper;
    protected AvailabilityMode availabilityMode = AvailabilityMode.GRAY_OUT;
    protected Runnable onChange;
    protected HudSpace hudSpace;

    // Kind settings, set by the kind builders.
    protected Warning warning;
    protected Number min;
    protected Number max;
    protected Number increment;
    protected float cropAspect;
    protected boolean container;
    protected ListEntries listEntries;
    protected boolean readOnlyNames;
    protected boolean pageSelector;
    protected boolean pageList;
    protected final Map<String, List<Option<?>>> pages = new LinkedHashMap<>();
    protected Function<String, List<Option<?>>> pageOptions;
    protected Function<String, List<OptionGroup>> pageGroups;
    protected BiConsumer<String, String> onRenamed;
    protected Consumer<String> onRemoved;

    protected OptionBuilder(String name, Supplier<T> getter, T defaultValue, Consumer<T> setter, Class<?> type) {
        this.name = name;
        this.getter = getter;
        this.defaultValue = defaultValue;
        this.setter = setter;
        this.type = type;
        this.saveKey = name;
    }

    // The key the value is saved under; defaults to the name.
    public OptionBuilder<T> saveKey(String key) {
        this.saveKey = key;
        return this;
    }

    public OptionBuilder<T> description(OptionDescription description) {
        this.description = description;
        return this;
    }

    // While `available` is false the option is greyed out or hidden; `helper` says why.
    public OptionBuilder<T> availability(BooleanSupplier available, String helper, AvailabilityMode mode) {
        this.available = available;
        this.availabilityHelper = helper;
        this.availabilityMode = mode;
        return this;
    }

    // Runs after every change of the value made through the option, and after a reset.
    public OptionBuilder<T> onChange(Runnable onChange) {
        this.onChange = onChange;
        return this;
    }

    // Attaches a new HUD space for `element`; HudSpaces binds its id when the mods register.
    public OptionBuilder<T> hudSpace(String name, HudElement element) {
        return hudSpace(new HudSpace(null, name, element));
    }

    public OptionBuilder<T> hudSpace(HudSpace space) {
        this.hudSpace = space;
        return this;
    }

    public Option<T> build() {
        OptionBuilder<T> b = this;
        // Option's settings are protected: a subclass made here fills them.
        return new Option<T>(name, getter, defaultValue, setter, type) {
            {
                saveKey = b.saveKey;
                description = b.description;
                available = b.available;
                availabilityHelper = b.availabilityHelper;
                availabilityMode = b.availabilityMode;
                onChange = b.onChange;
                hudSpace = b.hudSpace;
                warning = b.warning;
                min = b.min;
                max = b.max;
                increment = b.increment;
                cropAspect = b.cropAspect;
                alphaEditable = true;
                chromaEditable = true;
                container = b.container;
                listEntries = b.listEntries;
                reorderable = true;
                readOnlyNames = b.readOnlyNames;
                pageSelector = b.pageSelector;
                pageList = b.pageList;
                pages.putAll(b.pages);
                pageOptions = b.pageOptions;
                pageGroups = b.pageGroups;
                onRenamed = b.onRenamed;
                onRemoved = b.onRemoved;
            }
        };
    }
}
