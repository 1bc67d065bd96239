/*
 * Turns an option category, or a list of search scopes, into rows inside a ScrollPanel, picking
 * one widget per option from its declared value type. Both populate and populateSearchScopes scale
 * their spacing constants by the UI scale factor, walk grouped options and then ungrouped ones,
 * and send each option through addRow, which recurses into page selectors and page lists before
 * falling back to addSimpleRow. Each pass creates a fresh ShownWatch that caches every hideable
 * option's visibility and every keybind option's conflict list. The panel receives that watch with
 * a deferred clear-and-repopulate task, and page changes reuse the same task, so every rebuild
 * starts with a new snapshot.
 */
package main.walksy.lib.core.gui.widget.options;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import main.walksy.lib.api.config.option.Category;
import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.api.config.option.OptionGroup;
import main.walksy.lib.api.config.value.CroppedTexture;
import main.walksy.lib.api.config.value.ItemInventory;
import main.walksy.lib.api.config.value.ModLinks;
import main.walksy.lib.api.config.value.PixelGridAnimation;
import main.walksy.lib.api.config.value.Preview;
import main.walksy.lib.api.config.value.WLColor;
import main.walksy.lib.api.config.value.WLKeyMapping;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.widget.ScrollPanel;
import main.walksy.lib.core.gui.widget.options.types.BooleanOptionWidget;
import main.walksy.lib.core.gui.widget.options.types.ButtonOptionWidget;
import main.walksy.lib.core.gui.widget.options.types.ColorOptionWidget;
import main.walksy.lib.core.gui.widget.options.types.CroppedTextureOptionWidget;
import main.walksy.lib.core.gui.widget.options.types.EnumOptionWidget;
import main.walksy.lib.core.gui.widget.options.types.HudSpaceOptionWidget;
import main.walksy.lib.core.gui.widget.options.types.InventoryOptionWidget;
import main.walksy.lib.core.gui.widget.options.types.KeybindOptionWidget;
import main.walksy.lib.core.gui.widget.options.types.ModLinksOptionWidget;
import main.walksy.lib.core.gui.widget.options.types.NumberOptionWidget;
import main.walksy.lib.core.gui.widget.options.types.PageListOptionWidget;
import main.walksy.lib.core.gui.widget.options.types.PixelGridAnimationOptionWidget;
import main.walksy.lib.core.gui.widget.options.types.PreviewOptionWidget;
import main.walksy.lib.core.gui.widget.options.types.StringListOptionWidget;
import main.walksy.lib.core.gui.widget.options.types.StringOptionWidget;
import main.walksy.lib.core.gui.widget.options.types.TextureOptionWidget;

import net.minecraft.class_2960;
import net.minecraft.class_339;

/**
 * Builds a {@link ScrollPanel}'s content from a category: each {@link OptionGroup} becomes a
 * card through {@link OptionGroupHeaderWidget}, in declaration order, with rows inside. Also
 * provides the search scopes used for searching across categories.
 */
public final class OptionWidgetFactory {
    /** Baseline group-header height and row height; both scale with the DPI factor in this class. */
    private static final int GROUP_HEADER_HEIGHT_BASE = 18;
    /**
     * Multiplied by the scale factor and rounded at each pass; at factor 1.5 a row is 33 pixels
     * tall.
     */
    public static final int ROW_HEIGHT_BASE = 22;

    /**
     * Space above every group card except the first; 14 at factor 1.5 rounds to 21.
     */
    private static final int GROUP_GAP_BASE = 14;
    /**
     * Rows inside a card sit flush, since zero stays zero at any scale factor.
     */
    private static final int ROW_GAP_BASE = 0;
    /**
     * Space between consecutive ungrouped-option cards; at factor 1.25, 2.5 rounds up to 3 under
     * Math.round.
     */
    private static final int LOOSE_ROW_GAP_BASE = 2;

    /** Sub-line of the hidden-options notice when the hidden options share no common reason. */
    private static final String HIDDEN_FALLBACK_REASON = "";

    /**
     * Only static methods are used, so no instance is ever created.
     */
    private OptionWidgetFactory() {}

    /**
     * Populates a scroll panel with one group card per option group, in declaration order, rows inside.
     *
     * <ul>
     *   <li><b>Grouping.</b> The group card is the grouping; ungrouped options get their own seamless card.</li>
     *   <li><b>Auto-refresh.</b> The panel is rebuilt in place when any visibility-gated option changes by the condition.</li>
     *   <li><b>Hidden options.</b> Options hidden by availability add a notice with why (if there's one common helper); if no options are shown, it's an empty state. Options hidden for other reasons are silent.</li>
     * </ul>
     */
    public static void populate(ScrollPanel scroll, Category category, RowContext ctx) {
        // Passing null means an empty category with no availability-hidden options leaves the
        // panel with no children.
        populate(scroll, category, ctx, null);
    }

    /** Full-control variant: {@code emptyState}, if non-null and no rows, is a custom centered message. */
    public static void populate(ScrollPanel scroll, Category category, RowContext ctx,
                                ScrollPanel.ChildFactory<? extends class_339> emptyState) {
        // Sizes are recomputed on every pass, so a deferred rebuild picks up the current scale
        // factor.
        float dpi = WLScreen.uiScaleFactor();
        final int groupHeaderHeight = Math.round(GROUP_HEADER_HEIGHT_BASE * dpi);
        final int rowHeight = Math.round(ROW_HEIGHT_BASE * dpi);
        final int groupGap = Math.round(GROUP_GAP_BASE * dpi);
        final int rowGap = Math.round(ROW_GAP_BASE * dpi);
        final int looseRowGap = Math.round(LOOSE_ROW_GAP_BASE * dpi);

        // Clears and repopulates the panel through scroll.defer rather than immediately.
        Runnable rebuild = () -> scroll.defer(() -> {
            // Clearing first keeps old rows from being duplicated; the recursive call also creates
            // a new ShownWatch, replacing the stale snapshot.
            scroll.clear();
            populate(scroll, category, ctx, emptyState);
        });
        // One watch per pass: every visibility check below goes through it, so the cards, the
        // hidden count and the staleness check all see the same answers.
        ShownWatch watch = new ShownWatch();

        boolean any = false;
        List<OptionGroup> groups = category.groups();
        List<Option<?>> hiddenByAvailability = new ArrayList<>();
        // The hidden options are gathered before any row is built, so the count covers grouped and
        // ungrouped options together, and the watch cache is filled early.
        for (OptionGroup group : groups) collectHidden(group.getOptions(), watch, hiddenByAvailability);
        collectHidden(category.options(), watch, hiddenByAvailability);
        for (OptionGroup group : groups) {
            if (!watch.anyShown(group.getOptions())) continue; // empty / gated group -> no floating title
            // The first rendered card gets no top gap; any only turns true once a group actually
            // renders, so skipped groups add no leading space.
            int gapBefore = any ? groupGap : 0;
            any = true;
            OptionGroupHeaderWidget header = scroll.addChild(gapBefore,
                    (x, y, w) -> new OptionGroupHeaderWidget(group, x, y, w, groupHeaderHeight));
            for (Option<?> option : group.getOptions()) {
                // addRow can return no rows (a hidden option or an unsupported type) or several (a
                // page selector's active page), and each one is attached to this card.
                for (class_339 row : addRow(scroll, option, ctx, rowGap, rowHeight, rebuild, watch)) {
                    header.addRow(row);
                }
            }
        }

        boolean firstLoose = true;
        for (Option<?> option : category.options()) {
            if (!watch.shown(option)) continue; // hidden loose option -> no empty card
            // Example: if a group card rendered, the first ungrouped card gets groupGap and later
            // ones looseRowGap; with no group cards, the first ungrouped card starts at 0.
            int gapBefore = firstLoose ? (any ? groupGap : 0) : looseRowGap;
            OptionGroupHeaderWidget card = scroll.addChild(gapBefore,
                    (x, y, w) -> new OptionGroupHeaderWidget("", x, y, w, 0));
            for (class_339 row : addRow(scroll, option, ctx, 0, rowHeight, rebuild, watch)) {
                card.addRow(row);
            }
            // Cleared only after a shown option produced a card, so hidden ones never consume the
            // first-card gap.
            firstLoose = false;
        }
        // The hidden-options notice takes precedence: when it is shown, a caller-supplied
        // emptyState is never added.
        if (!hiddenByAvailability.isEmpty()) {
            String title = hiddenTitle(hiddenByAvailability.size());
            String detail = hiddenReason(hiddenByAvailability);
            // No children means no group or ungrouped card was produced, so the notice becomes a
            // full empty state at gap 0; otherwise it is appended below the content.
            if (scroll.children().isEmpty()) {
                scroll.addChild(0, (x, y, w) -> new EmptyStateWidget(title, detail, x, y, w,
                        EmptyStateWidget.preferredHeight()));
            } else {
                scroll.addChild(groupGap, (x, y, w) -> new HiddenOptionsWidget(title, detail, x, y, w,
                        HiddenOptionsWidget.preferredHeight()));
            }
        } else if (emptyState != null && scroll.children().isEmpty()) {
            scroll.addChild(0, emptyState);
        }
        // ShownWatch.getAsBoolean reports true once any cached visibility or keybind conflict list
        // differs, which is the condition paired with the deferred rebuild.
        scroll.rebuildWhenStale(watch, rebuild);
        // Layout runs once, after every child has been added.
        scroll.relayout();
    }

    /**
     * An option is counted only if it is currently not shown, is flagged as hidden by
     * availability, and has non-empty helper text; only the top-level options passed in are
     * checked, not options nested in pages.
     */
    private static void collectHidden(List<Option<?>> options, ShownWatch watch,
                                      List<Option<?>> into) {
        for (Option<?> option : options) {
            String helper = option.getAvailabilityHelper();
            if (!watch.shown(option) && option.isHiddenByAvailability() && helper != null && !helper.isEmpty()) {
                into.add(option);
            }
        }
    }

    /** Top line for the hidden notice: singular/plural count. */
    private static String hiddenTitle(int count) {
        // Example: 3 gives "3 options hidden"; the caller only calls this with a non-empty list.
        return count == 1 ? "1 option hidden" : count + " options hidden";
    }

    /**
     * Sub-line for the hidden notice: the helper of the hidden availability-gated options, if all
     * share the same one, so it says why. If options are hidden for different reasons, it stays
     * silent ({@link #HIDDEN_FALLBACK_REASON}): a wrong reason is worse than none.
     */
    private static String hiddenReason(List<Option<?>> hidden) {
        // The first helper becomes the candidate; a missing helper or any differing one returns
        // the fallback at once. Example: helpers A, A give A; helpers A, B give the fallback.
        String common = null;
        for (Option<?> option : hidden) {
            String helper = option.getAvailabilityHelper();
            if (helper == null || helper.isEmpty()) return HIDDEN_FALLBACK_REASON;
            if (common == null) common = helper;
            else if (!common.equals(helper)) return HIDDEN_FALLBACK_REASON;
        }
        // common stays null only when the list is empty.
        return common == null ? HIDDEN_FALLBACK_REASON : common;
    }

    /** A search's source region, listed under {@code heading}. */
    public record SearchScope(String heading, Category category) {}

    @Deprecated
    public static boolean populateSearch(ScrollPanel scroll, List<Category> categories, String query, RowContext ctx) {
        // Each category becomes a scope headed by its own name.
        List<SearchScope> scopes = new ArrayList<>(categories.size());
        for (Category category : categories) scopes.add(new SearchScope(category.name(), category));
        return populateSearchScopes(scroll, scopes, query, ctx);
    }

    public static boolean populateSearchScopes(ScrollPanel scroll, List<SearchScope> scopes,
                                               String query, RowContext ctx) {
        // No empty state, so a search with no matches leaves the panel empty.
        return populateSearchScopes(scroll, scopes, query, ctx, null);
    }

    /**
     * Search variant: lists the options whose name contains the query across the given scopes'
     * groups and ungrouped options, one card per scope with matches. Returns whether anything
     * matched; if nothing did, the optional {@code emptyState} is added instead.
     */
    public static boolean populateSearchScopes(ScrollPanel scroll, List<SearchScope> scopes,
                                               String query, RowContext ctx,
                                               ScrollPanel.ChildFactory<? extends class_339> emptyState) {
        float dpi = WLScreen.uiScaleFactor();
        final int groupHeaderHeight = Math.round(GROUP_HEADER_HEIGHT_BASE * dpi);
        final int rowHeight = Math.round(ROW_HEIGHT_BASE * dpi);
        final int groupGap = Math.round(GROUP_GAP_BASE * dpi);
        final int rowGap = Math.round(ROW_GAP_BASE * dpi);
        // Matching is case-insensitive under the root locale and ignores surrounding whitespace;
        // the raw query is what the rebuild passes back in.
        String needle = query.toLowerCase(Locale.ROOT).trim();

        // Clears and repopulates the panel through scroll.defer rather than immediately.
        Runnable rebuild = () -> scroll.defer(() -> {
            scroll.clear();
            populateSearchScopes(scroll, scopes, query, ctx, emptyState);
        });
        ShownWatch watch = new ShownWatch();

        boolean any = false;
        boolean first = true;
        for (SearchScope scope : scopes) {
            Category category = scope.category();
            List<Option<?>> matches = new ArrayList<>();
            // Grouped options are collected before ungrouped ones, each in declaration order; the
            // groups' own titles are not shown, only the scope heading.
            for (OptionGroup group : category.groups())
                for (Option<?> option : group.getOptions()) collectMatches(option, needle, matches, watch);
            for (Option<?> option : category.options()) collectMatches(option, needle, matches, watch);
            // Scopes without matches produce no card and do not count as first.
            if (matches.isEmpty()) continue;
            any = true;
            int gapBefore = first ? 0 : groupGap;
            first = false;
            OptionGroupHeaderWidget header = scroll.addChild(gapBefore,
                    (x, y, w) -> new OptionGroupHeaderWidget(scope.heading(), x, y, w, groupHeaderHeight));
            for (Option<?> option : matches) {
                for (class_339 row : addRow(scroll, option, ctx, rowGap, rowHeight, rebuild, watch)) {
                    header.addRow(row);
                }
            }
        }
        // The empty state appears only when no scope matched.
        if (!any && emptyState != null) scroll.addChild(0, emptyState);
        scroll.rebuildWhenStale(watch, rebuild);
        scroll.relayout();
        return any;
    }

    private static boolean matches(Option<?> option, String needle) {
        String name = option.getName();
        // Options with a null name never match.
        return name != null && name.toLowerCase(Locale.ROOT).contains(needle);
    }

    /** Collects the shown options matched by the query, descending into every page of paged
     *  options so that nested matches get their own row. */
    private static void collectMatches(Option<?> option, String needle, List<Option<?>> matches,
                                       ShownWatch watch) {
        // Returning before the page scan means options nested under a hidden option are never
        // matched.
        if (!watch.shown(option)) return;
        if (matches(option, needle)) matches.add(option);
        if (option.hasPages()) {
            // Every page is searched, not only the active one, so options on inactive pages can
            // appear as results.
            for (List<Option<?>> page : option.getPages().values()) {
                for (Option<?> nested : page) collectMatches(nested, needle, matches, watch);
            }
        }
    }

    private static List<class_339> addRow(ScrollPanel scroll, Option<?> option, RowContext ctx, int gap,
                                           int rowHeight, Runnable onPageChanged, ShownWatch watch) {
        // A hidden option produces no widget and no rows.
        if (!watch.shown(option)) return List.of();
        // Conflicts are tracked only for rows that are actually rendered.
        watch.trackConflicts(option);
        return (option.isPageSelector())
                ? addPageRow(scroll, cast(option), ctx, gap, rowHeight, onPageChanged, watch)
                : option.isPageList() ? addPageListRow(scroll, cast(option), ctx, gap, rowHeight, onPageChanged, watch)
                        : addSimpleRow(scroll, option, ctx, gap, rowHeight) instanceof class_339 row
                                ? List.of(row) : List.of();
    }

    private static List<class_339> addPageRow(ScrollPanel scroll, Option<String> option, RowContext ctx, int gap,
                                              int rowHeight, Runnable onPageChanged, ShownWatch watch) {
        // The selector widget is added to the panel but left out of the returned list; only the
        // active page's rows go back to the caller's card. onPageChanged is the rebuild task, so
        // switching pages redraws the panel.
        scroll.addChild(gap, option,
                (x, y, w) -> new OptionPageWidget(option, ctx, onPageChanged, x, y, w, rowHeight));
        List<class_339> rows = new ArrayList<>();
        // Children go back through addRow, so nested selectors and page lists are handled
        // recursively.
        for (Option<?> child : option.getActivePageOptions()) {
            rows.addAll(addRow(scroll, child, ctx, gap, rowHeight, onPageChanged, watch));
        }
        return rows;
    }

    private static List<class_339> addPageListRow(ScrollPanel scroll, Option<List<String>> option, RowContext ctx,
                                                  int gap, int rowHeight, Runnable onPageChanged, ShownWatch watch) {
        class_339 listRow = scroll.addChild(gap, option,
                (x, y, w) -> new PageListOptionWidget(option, ctx, scroll::relayout, onPageChanged, x, y, w, rowHeight));
        List<Option<?>> page = option.getActivePageOptions();
        // If nothing on the active page is shown, only the list row is returned and no card is
        // added.
        if (!watch.anyShown(page)) return List.of(listRow);

        // The header height and gaps are recomputed here because this helper receives only the row
        // height.
        float dpi = WLScreen.uiScaleFactor();
        final int groupHeaderHeight = Math.round(GROUP_HEADER_HEIGHT_BASE * dpi);
        final int groupGap = Math.round(GROUP_GAP_BASE * dpi);
        final int nestedRowGap = Math.round(ROW_GAP_BASE * dpi);
        String title = option.pageLabel(option.getActivePageId());
        List<OptionGroup> groups = option.getActivePageGroups();
        // A page without groups gets a single card titled with the active page label.
        if (groups.isEmpty()) {
            OptionGroupHeaderWidget header = scroll.addChild(groupGap,
                    (x, y, w) -> new OptionGroupHeaderWidget(title, x, y, w, groupHeaderHeight));
            for (Option<?> child : page) {
                for (class_339 row : addRow(scroll, child, ctx, nestedRowGap, rowHeight, onPageChanged, watch)) {
                    header.addRow(row);
                }
            }
            // The page's cards are direct panel children; only the list row goes to the caller's
            // card.
            return List.of(listRow);
        }

        boolean first = true;
        for (OptionGroup group : groups) {
            if (!watch.anyShown(group.getOptions())) continue;
            // Example: with groups G1 (fully hidden), G2 and G3, G2's card is titled with the page
            // label and G3's with its own name, since the flag changes only when a card is built.
            String groupTitle = first ? title : group.getName();
            first = false;
            OptionGroupHeaderWidget header = scroll.addChild(groupGap,
                    (x, y, w) -> new OptionGroupHeaderWidget(groupTitle, x, y, w, groupHeaderHeight));
            for (Option<?> child : group.getOptions()) {
                for (class_339 row : addRow(scroll, child, ctx, nestedRowGap, rowHeight, onPageChanged, watch)) {
                    header.addRow(row);
                }
            }
        }
        return List.of(listRow);
    }

    private static class_339 addSimpleRow(ScrollPanel scroll, Option<?> option, RowContext ctx, int gap,
                                          int rowHeight) {
        // Types are compared by exact class identity, so other Number types such as Long, and any
        // unlisted type, fall through to null.
        Class<?> type = option.getType();
        if (type == Boolean.class) {
            Option<Boolean> o = cast(option);
            return scroll.addChild(gap, option, (x, y, w) -> new BooleanOptionWidget(o, ctx, x, y, w, rowHeight));
        } else if (type == Integer.class || type == Double.class || type == Float.class) {
            Option<Number> o = cast(option);
            return scroll.addChild(gap, option, (x, y, w) -> new NumberOptionWidget(o, ctx, x, y, w, rowHeight));
        } else if (type == String.class) {
            Option<String> o = cast(option);
            return scroll.addChild(gap, option, (x, y, w) -> new StringOptionWidget(o, ctx, x, y, w, rowHeight));
        } else if (type == List.class) {
            Option<List<String>> o = cast(option);
            return scroll.addChild(gap, option,
                    (x, y, w) -> new StringListOptionWidget(o, ctx, scroll::relayout, x, y, w, rowHeight));
        } else if (type == WLColor.class) {
            Option<WLColor> o = cast(option);
            return scroll.addChild(gap, option, (x, y, w) -> new ColorOptionWidget(o, ctx, x, y, w, rowHeight));
        } else if (type == class_2960.class) {
            Option<class_2960> o = cast(option);
            return scroll.addChild(gap, option, (x, y, w) -> new TextureOptionWidget(o, ctx, x, y, w, rowHeight));
        } else if (type == CroppedTexture.class) {
            Option<CroppedTexture> o = cast(option);
            return scroll.addChild(gap, option,
                    (x, y, w) -> new CroppedTextureOptionWidget(o, ctx, x, y, w, rowHeight));
        } else if (type == ItemInventory.class) {
            Option<ItemInventory> o = cast(option);
            return scroll.addChild(gap, option, (x, y, w) -> new InventoryOptionWidget(o, ctx, x, y, w, rowHeight));
        } else if (type == PixelGridAnimation.class) {
            Option<PixelGridAnimation> o = cast(option);
            return scroll.addChild(gap, option,
                    (x, y, w) -> new PixelGridAnimationOptionWidget(o, ctx, x, y, w, rowHeight));
        } else if (type == Preview.class) {
            Option<Preview> o = cast(option);
            return scroll.addChild(gap, option, (x, y, w) -> new PreviewOptionWidget(o, ctx, x, y, w, rowHeight));
        } else if (type == ModLinks.class) {
            Option<ModLinks> o = cast(option);
            return scroll.addChild(gap, option, (x, y, w) -> new ModLinksOptionWidget(o, ctx, x, y, w, rowHeight));
        } else if (type == WLKeyMapping.class) {
            Option<WLKeyMapping> o = cast(option);
            return scroll.addChild(gap, option, (x, y, w) -> new KeybindOptionWidget(o, ctx, x, y, w, rowHeight));
        } else if (type == Runnable.class) {
            Option<Runnable> o = cast(option);
            // A Runnable option with a HUD element gets the HUD-space widget; without one, it gets
            // a plain button.
            if (o.getHudElement() != null) return scroll.addChild(gap, option,
                    (x, y, w) -> new HudSpaceOptionWidget(o, ctx, x, y, w, rowHeight));
            return scroll.addChild(gap, option, (x, y, w) -> new ButtonOptionWidget(o, ctx, x, y, w, rowHeight));
        }
        // Checked after the exact comparisons, so any enum type gets the enum widget.
        if (Enum.class.isAssignableFrom(type)) {
            Option<Enum> o = cast(option);
            return scroll.addChild(gap, option, (x, y, w) -> new EnumOptionWidget(o, ctx, x, y, w, rowHeight));
        }
        // Null here means no row; addRow turns it into an empty list.
        return null;
    }

    // Unchecked: callers pick the target type from the option's declared type.
    private static <T> Option<T> cast(Option<?> option) {
        // Generic erasure means no check happens at this point; a type mismatch would only surface
        // where a widget reads the value.
        return (Option<T>) option;
    }

    /** Visibility snapshot of options and conflict state for rows a rebuild depends on. */
    private static final class ShownWatch implements BooleanSupplier {
        /**
         * Holds only options that can hide, each with the first visibility read in this pass.
         */
        private final Map<Option<?>, Boolean> watched = new LinkedHashMap<>();
        /**
         * One joined conflict string per rendered keybind option.
         */
        private final Map<Option<?>, String> conflicts = new LinkedHashMap<>();

        private void trackConflicts(Option<?> option) {
            if (option.getType() == WLKeyMapping.class) {
                // Rendering the same option twice overwrites its entry with the current string.
                conflicts.put(option, conflictKey(option));
            }
        }

        private static String conflictKey(Option<?> option) {
            // Conflict names are joined with ", ", so a change in which bindings conflict, or in
            // their order, changes the key; a value that is not a WLKeyMapping maps to a fixed
            // constant.
            return option.getValue() instanceof WLKeyMapping keymapping
                    ? String.join(", ", WalksyLib.getInstance().getKeyBinds().conflictsFor(keymapping))
                    : "";
        }

        private boolean shown(Option<?> option) {
            // Options that cannot hide are never cached, so they can never mark the watch stale.
            if (!option.canHide()) return true;
            Boolean cached = watched.get(option);
            // The cache gives one answer per pass even if isShown changes during the build, which
            // keeps cards, counts and the snapshot consistent.
            if (cached != null) return cached;
            boolean shown = option.isShown();
            watched.put(option, shown);
            return shown;
        }

        private boolean anyShown(List<Option<?>> options) {
            for (Option<?> option : options) {
                if (shown(option)) return true;
            }
            return false;
        }

        @Override
        public boolean getAsBoolean() {
            // Every cached option is re-read live; the first one whose visibility differs from the
            // snapshot reports stale.
            for (Map.Entry<Option<?>, Boolean> entry : watched.entrySet()) {
                if (entry.getKey().isShown() != entry.getValue()) return true;
            }
            for (Map.Entry<Option<?>, String> entry : conflicts.entrySet()) {
                // Conflicts are recomputed through the key-binds registry and compared with the
                // stored string.
                if (!conflictKey(entry.getKey()).equals(entry.getValue())) return true;
            }
            // False only when every visibility and every conflict list matches the snapshot.
            return false;
        }
    }
}
