package main.walksy.lib.api.config.option;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import main.walksy.lib.api.config.value.CopyableValue;
import main.walksy.lib.api.config.value.ListEntries;
import main.walksy.lib.api.config.value.ModLinks;
import main.walksy.lib.api.config.value.Preview;
import main.walksy.lib.api.config.value.WLKeyMapping;
import main.walksy.lib.api.hud.HudElement;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.hud.HudSpace;

/**
 * One setting of a config, of any kind (the kind is read from {@link #getType()} and the page flags).
 * The value lives in the mod: it is read through the getter and written through the setter, which is
 * null for entries without a stored value (buttons, previews, links, team lists). Options are made by
 * the builders in {@code api.config.option.builder}, which fill the protected settings.
 */
public class Option<T> {

    protected final String name;
    protected final Supplier<T> getter;
    protected final T defaultValue;
    protected final Consumer<T> setter;
    protected final Class<?> type;

    protected String saveKey;
    protected OptionDescription description;
    protected BooleanSupplier available;
    protected String availabilityHelper;
    protected AvailabilityMode availabilityMode;
    protected Runnable onChange;
    protected HudSpace hudSpace;
    protected Warning warning;
    protected Number min;
    protected Number max;
    protected Number increment;
    protected float cropAspect;
    protected boolean alphaEditable;
    protected boolean chromaEditable;
    protected boolean container;
    protected ListEntries listEntries;
    protected boolean reorderable;
    protected boolean allowDuplicates;
    protected boolean readOnlyNames;
    protected boolean pageSelector;
    protected boolean pageList;
    // A page selector's fixed pages; for a page list, the pages built so far, by entry name.
    protected Map<String, List<Option<?>>> pages = new LinkedHashMap<>();
    protected Function<String, List<Option<?>>> pageOptions;
    protected Function<String, List<OptionGroup>> pageGroups;
    protected BiConsumer<String, String> onRenamed;
    protected Consumer<String> onRemoved;

    // Where the option sits, for the change log; set when its category is built.
    Category category;
    String groupName;

    private final Map<String, List<OptionGroup>> groupPages = new HashMap<>();
    private String activePageId;

    protected Option(String name, Supplier<T> getter, T defaultValue, Consumer<T> setter, Class<?> type) {
        this.name = name;
        this.getter = getter;
        this.defaultValue = defaultValue;
        this.setter = setter;
        this.type = type;
        this.saveKey = name;
    }

    void attach(Category category, String groupName) {
        this.category = category;
        this.groupName = groupName;
        // The options on a selector's fixed pages sit in the same category.
        pages.forEach(this::attachPage);
    }

    private void attachPage(String id, List<Option<?>> page) {
        page.forEach(option -> option.attach(category, name + " - " + id));
    }

    public String getName() {
        return name;
    }

    public String getSaveKey() {
        return saveKey;
    }

    public Class<?> getType() {
        return type;
    }

    public T getValue() {
        return getter.get();
    }

    // Takes Object so that a loaded value of an Option<?> can be set; the caller picks the type.
    public void setValue(Object value) {
        assign(value);
        runChange();
    }

    @SuppressWarnings("unchecked")
    private void assign(Object value) {
        if (setter == null) {
            return;
        }
        T from = getValue();
        setter.accept((T) value);
        WalksyLib.getInstance().getOptionChangeLogger().log(this, from, value);
    }

    // Back to a fresh copy of the default; callers follow with runChange().
    public void reset() {
        if (!canReset()) {
            return;
        }
        if (getValue() instanceof WLKeyMapping mapping) {
            mapping.resetToDefault();
        } else {
            assign(copyOf(defaultValue));
        }
    }

    // Fires the option's change callback, as setValue does.
    public void runChange() {
        if (onChange != null) {
            onChange.run();
        }
    }

    @SuppressWarnings("unchecked")
    private static <V> V copyOf(V value) {
        if (value instanceof CopyableValue<?> copyable) {
            return (V) copyable.copy();
        }
        return value instanceof List<?> list ? (V) new ArrayList<>(list) : value;
    }

    public boolean canReset() {
        return setter != null && type != Runnable.class && type != Preview.class && type != ModLinks.class;
    }

    public boolean hasChanged() {
        return !Objects.equals(getValue(), defaultValue);
    }

    public OptionDescription getDescription() {
        return description;
    }

    public boolean isAvailable() {
        return available == null || available.getAsBoolean();
    }

    public String getAvailabilityHelper() {
        return availabilityHelper;
    }

    public boolean isHiddenByAvailability() {
        return availabilityMode == AvailabilityMode.HIDE && !isAvailable();
    }

    public boolean canHide() {
        return available != null && availabilityMode == AvailabilityMode.HIDE;
    }

    public boolean isShown() {
        return !isHiddenByAvailability();
    }

    public HudElement getHudElement() {
        return hudSpace == null ? null : hudSpace.element();
    }

    public HudSpace getHudSpace() {
        return hudSpace;
    }

    public Warning getWarning() {
        return warning;
    }

    public Number getMin() {
        return min;
    }

    public Number getMax() {
        return max;
    }

    public Number getIncrement() {
        return increment;
    }

    public float getCropAspect() {
        return cropAspect;
    }

    public boolean isAlphaEditable() {
        return alphaEditable;
    }

    public boolean isChromaEditable() {
        return chromaEditable;
    }

    public boolean isContainer() {
        return container;
    }

    public ListEntries getListEntries() {
        return listEntries;
    }

    public boolean isReorderable() {
        return reorderable;
    }

    public boolean allowsDuplicates() {
        return allowDuplicates;
    }

    // A typed entry name with its outer and repeated spaces dropped; "" when nothing is left.
    public String cleanEntryName(String raw) {
        return raw.strip().replaceAll("\\s+", " ");
    }

    // The stem of a new page-list entry's name; null lets the list pick one.
    public String getNewEntryName() {
        return null;
    }

    // A page list whose entries have no page to open.
    public boolean isNamesOnly() {
        return pageList && pageOptions == null && pageGroups == null;
    }

    public boolean hasReadOnlyNames() {
        return readOnlyNames;
    }

    public boolean isPageSelector() {
        return pageSelector;
    }

    public boolean isPageList() {
        return pageList;
    }

    public boolean hasPages() {
        return pageSelector || pageList;
    }

    // A page list has one page per current entry, built once per name and kept, so its values survive.
    public Map<String, List<Option<?>>> getPages() {
        if (!pageList || isNamesOnly()) {
            return pages;
        }
        Map<String, List<Option<?>>> current = new LinkedHashMap<>();
        if (getValue() instanceof List<?> names) {
            for (Object entry : names) {
                String id = String.valueOf(entry);
                current.put(id, pages.computeIfAbsent(id, this::buildPage));
            }
        }
        return current;
    }

    private List<Option<?>> buildPage(String id) {
        List<Option<?>> built;
        if (pageGroups != null) {
            List<OptionGroup> groups = pageGroups.apply(id);
            groupPages.put(id, groups);
            built = groups.stream().<Option<?>>flatMap(group -> group.getOptions().stream()).toList();
        } else {
            built = pageOptions.apply(id);
        }
        attachPage(id, built);
        return built;
    }

    public String getActivePageId() {
        return activePageId;
    }

    public void setActivePageId(String id) {
        this.activePageId = id;
    }

    public List<Option<?>> getActivePageOptions() {
        Object id = pageSelector ? getValue() : activePageId;
        List<Option<?>> page = id == null ? null : getPages().get(String.valueOf(id));
        return page == null ? List.of() : page;
    }

    public List<OptionGroup> getActivePageGroups() {
        if (activePageId == null || !getPages().containsKey(activePageId)) {
            return List.of();
        }
        return groupPages.getOrDefault(activePageId, List.of());
    }

    public String pageLabel(String id) {
        return id;
    }

    public void removePage(String id) {
        pages.remove(id);
        groupPages.remove(id);
        if (id.equals(activePageId)) {
            activePageId = null;
        }
        if (onRemoved != null) {
            onRemoved.accept(id);
        }
    }

    public void renamePage(String from, String to) {
        List<Option<?>> page = pages.remove(from);
        if (page != null) {
            pages.put(to, page);
        }
        List<OptionGroup> groups = groupPages.remove(from);
        if (groups != null) {
            groupPages.put(to, groups);
        }
        if (from.equals(activePageId)) {
            activePageId = to;
        }
        if (onRenamed != null) {
            onRenamed.accept(from, to);
        }
    }
}
