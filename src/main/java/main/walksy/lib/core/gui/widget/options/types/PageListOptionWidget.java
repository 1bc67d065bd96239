/*
 * Keeps a list-of-strings option and a column of entry rows in step. The constructor builds one
 * Entry per distinct non-empty value, and every add, remove or rename rewrites the option through
 * commit. Each render pass first calls syncFromOption, so changes made to the option elsewhere
 * rebuild the rows unless a rename is in progress. Adding either opens a catalogue picker popover
 * or generates a unique numbered name. Renaming, removing and toggling a page also call the
 * option's page methods and then notify the host through onHeightChanged or onPageChanged, while
 * renaming tracks which entry's text field holds keyboard focus.
 */
package main.walksy.lib.core.gui.widget.options.types;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.api.config.value.ListEntries;
import main.walksy.lib.api.config.value.ListIcon;
import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.WalksyLibPanelScreen;
import main.walksy.lib.core.gui.liquid.LiquidRect;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.widget.SearchBar;
import main.walksy.lib.core.gui.widget.WLButton;
import main.walksy.lib.core.gui.widget.options.OptionRowWidget;
import main.walksy.lib.core.gui.widget.options.RowContext;
import main.walksy.lib.core.gui.widget.options.control.TextFieldControl;
import main.walksy.lib.core.gui.widget.options.popover.CataloguePickerPopover;
import main.walksy.lib.core.platform.input.CharacterEvent;
import main.walksy.lib.core.platform.input.KeyEvent;
import main.walksy.lib.core.platform.input.MouseButtonEvent;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.render.texture.Icons;
import main.walksy.lib.core.utils.ColorUtils;

import net.minecraft.class_3532;

/**
 * A list-of-strings option rendered as a column of entries: each entry is an
 * editable name field or a name plate, with a chevron that opens its page and
 * a remove button, plus a "+" to add entries — from the supplied catalogue or
 * freehand.
 */
public class PageListOptionWidget extends OptionRowWidget<List<String>> {

    /**
     * Shared by every instance; each button and entry style takes the next value through
     * incrementAndGet, so each one gets its own fade key.
     */
    private static final AtomicLong FADE_KEYS = new AtomicLong(10120785L);

    /**
     * These sizes are in unscaled units and are multiplied by uiScale wherever they are used;
     * ICON_RATIO is an icon's side as a fraction of its button's side.
     */
    private static final float ENTRY_GAP = 4f;
    private static final float BUTTON_GAP = 6f;
    private static final float BOTTOM_PADDING = 4f;
    private static final float ICON_RATIO = 0.42f;
    private static final float EMPTY_TEXT_SIZE = Type.FOOTNOTE.size();
    private static final String EMPTY_TEXT = "No entries";
    private static final String NAME_PLACEHOLDER = "Name";
    private static final String EDIT_GLOBAL_LABEL = "Edit Teams";

    /**
     * onHeightChanged runs after the entry count may have changed; onPageChanged runs when the
     * open page is toggled, or when the open page is renamed or removed.
     */
    private final Runnable onHeightChanged;
    private final Runnable onPageChanged;

    private final List<Entry> entries = new ArrayList<>();
    /**
     * readOnly drops the add and remove buttons and adds the edit-global button; namesOnly drops
     * each entry's chevron; a non-null catalogue makes the add button open a picker.
     */
    private final boolean readOnly;
    private final boolean namesOnly;
    private final ListEntries catalogue;
    private final WLButton addButton;
    private final WLButton editGlobalButton;
    /**
     * The entry whose text field is being edited, or null; focus only sets it for lists that are
     * neither read-only nor catalogue-backed.
     */
    private Entry renaming;

    public PageListOptionWidget(Option<List<String>> option, RowContext ctx, Runnable onHeightChanged, Runnable onPageChanged, int x, int y, int width, int rowHeight) {
        super(option, ctx, x, y, width, rowHeight);
        this.onHeightChanged = onHeightChanged;
        this.onPageChanged = onPageChanged;
        this.readOnly = option.hasReadOnlyNames();
        this.namesOnly = option.isNamesOnly();
        this.catalogue = option.getListEntries();
        // Exactly one of addButton and editGlobalButton is non-null, chosen by readOnly.
        this.addButton = readOnly ? null : WLButton.icon(0, 0, 1, 1, b -> onAdd());
        if (addButton != null) addButton.style().layer(11).fadeKey(FADE_KEYS.incrementAndGet());
        this.editGlobalButton = readOnly ? new WLButton(0, 0, 1, 1, "Edit Teams", b -> WalksyLibPanelScreen.openTeamsEditor()) : null;
        if (editGlobalButton != null) editGlobalButton.style().layer(11).fadeKey(FADE_KEYS.incrementAndGet());
        // Entries must exist before recomputeHeight, because the height depends on how many there
        // are.
        rebuildEntries(option.getValue());
        recomputeHeight();
    }

    private float headerHeight() {
        return 22f * uiScale;
    }

    /**
     * At uiScale 1 the header is 22, an entry is 15.84, and the stride with its gap is 19.84.
     */
    private float entryHeight() {
        return headerHeight() * 0.72f;
    }

    private float entryStride() {
        return entryHeight() + ENTRY_GAP * uiScale;
    }

    private float contentLeft() {
        return method_46426() + 8f * uiScale;
    }

    private float contentRight() {
        return method_46426() + method_25368() - 8f * uiScale;
    }

    /**
     * Rows start below the header; at uiScale 1, index 2 sits at method_46427() + 22 + 2 * 19.84,
     * that is 61.68 below the top.
     */
    private float entryY(int index) {
        return method_46427() + headerHeight() + index * entryStride();
    }

    /**
     * At least one band is reserved, so an empty list still has room for its placeholder text. For
     * 3 entries at uiScale 1: 22 + 3 * 15.84 + 2 * 4 + 4 = 81.52, rounded to 82.
     */
    private void recomputeHeight() {
        int bands = Math.max(1, entries.size());
        float total = headerHeight() + bands * entryHeight() + (bands - 1) * ENTRY_GAP * uiScale + BOTTOM_PADDING * uiScale;
        method_53533(Math.round(total));
    }

    private void onAdd() {
        // A pending rename is committed first, so the typed name is in place before uniqueness is
        // checked or the picker opens.
        commitPendingRename();
        if (catalogue != null) {
            openPicker();
            return;
        }

        String stem = option.getNewEntryName();
        if (stem == null || stem.isBlank()) stem = "Entry";
        String base = option.cleanEntryName(stem);
        if (base.isEmpty()) base = "Entry";
        // Tries base + " 1", base + " 2" and so on, each passed through cleanEntryName, falling
        // back to base + n with no space if cleaning empties it. With "Entry 1" and "Entry 2"
        // taken, this yields "Entry 3" if cleaning leaves that name as it is; the loop stops at
        // the first free name or at n = 100000.
        int n = 0;
        String name;
        do {
            n++;
            name = option.cleanEntryName(base + " " + n);
            if (name.isEmpty()) name = base + n;
        } while (nameTaken(name, null) && n < 100_000);
        // Once the cap is reached, the base-36 nanoTime suffix is used without another uniqueness
        // check.
        if (nameTaken(name, null)) name = base + Long.toString(System.nanoTime(), 36);
        entries.add(new Entry(name));
        commit();
        afterStructureChanged();
    }

    private void openPicker() {
        // Without a popover host the add click does nothing.
        if (ctx == null || ctx.onOpenCenteredPopover() == null) return;
        float size = addButton.method_25368();
        // The anchor is a circle over the add button, with a radius of half its width.
        LiquidRect anchor = new LiquidRect(addButton.method_46426(), addButton.method_46427(), size, size, size / 2f);
        ctx.onOpenCenteredPopover().accept(anchor,
                new CataloguePickerPopover(option.getName(), pickerEntries(), value -> nameTaken(value, null),
                        this::addCatalogueEntry, true, ctx.onClosePopover(), null,
                        () -> addButton.style().scaled(uiScale).layer(30),
                        uiScale, 30));
    }

    /**
     * Adapts the catalogue to the popover's Entries interface by delegating each call to it.
     */
    private CataloguePickerPopover.Entries pickerEntries() {
        ListEntries source = catalogue;
        return new CataloguePickerPopover.Entries() {
            @Override public java.util.List<String> values() { return source.values(); }
            @Override public String label(String value) { return source.label(value); }
            @Override public ListIcon icon(String value) { return source.icon(value); }
        };
    }

    private void addCatalogueEntry(String value) {
        // Null, empty or already present picks are ignored, keeping ids unique.
        if (value == null || value.isEmpty() || nameTaken(value, null)) return;
        entries.add(new Entry(value));
        commit();
        afterStructureChanged();
    }

    private void removeEntry(Entry entry) {
        if (!entries.contains(entry)) return;
        String id = entry.id;
        // Whether this page was open is read before removePage is called, so the check still sees
        // the old active id.
        boolean wasOpen = id.equals(option.getActivePageId());
        if (renaming == entry) renaming = null;
        entries.remove(entry);
        commit();
        option.removePage(id);
        // When the open page was removed, only onPageChanged runs; otherwise the height is
        // recomputed and onHeightChanged runs.
        if (wasOpen) {
            requestRebuild();
        } else {
            afterStructureChanged();
        }
    }

    private void toggleEdit(Entry entry) {
        commitPendingRename();
        String id = entry.id;
        // Clicking the chevron of the open page closes it by setting null; any other chevron opens
        // its own page.
        option.setActivePageId(id.equals(option.getActivePageId()) ? null : id);
        requestRebuild();
    }

    private void commitRename(Entry entry) {
        String typed = option.cleanEntryName(entry.field.getText().trim());
        // An empty, unchanged or duplicate name restores the field to the current id and changes
        // nothing; otherwise the id, the option value and then the page id are all moved to the
        // new name.
        if (typed.isEmpty() || typed.equals(entry.id) || nameTaken(typed, entry)) {
            entry.field.syncText(entry.id);
            return;
        }
        String from = entry.id;
        boolean wasOpen = from.equals(option.getActivePageId());
        entry.id = typed;
        entry.field.syncText(typed);
        commit();
        option.renamePage(from, typed);
        if (wasOpen) requestRebuild();
    }

    private void commitPendingRename() {
        Entry entry = renaming;
        // renaming is cleared and the field unfocused before committing, so the entry no longer
        // counts as being edited and syncFromOption can resume.
        if (entry == null || entry.field == null) {
            renaming = null;
            return;
        }
        renaming = null;
        entry.field.setFocused(false);
        commitRename(entry);
    }

    /**
     * exclude lets a rename skip the entry being renamed, so keeping its own name does not count
     * as a clash.
     */
    private boolean nameTaken(String name, Entry exclude) {
        for (Entry entry : entries) {
            if (entry != exclude && entry.id.equals(name)) return true;
        }
        return false;
    }

    private void afterStructureChanged() {
        recomputeHeight();
        if (onHeightChanged != null) onHeightChanged.run();
    }

    private void commit() {
        // The option always receives a fresh list of ids in the same order as the rows.
        List<String> values = new ArrayList<>(entries.size());
        for (Entry entry : entries) values.add(entry.id);
        option.setValue(values);
    }

    /**
     * Clears any rename, then drops null, empty and duplicate values, keeping the first of each;
     * ["A", "", "A", "B"] becomes rows A and B.
     */
    private void rebuildEntries(List<String> values) {
        entries.clear();
        renaming = null;
        if (values == null) return;
        for (String value : values) {
            if (value != null && !value.isEmpty() && !nameTaken(value, null)) entries.add(new Entry(value));
        }
    }

    private void syncFromOption() {
        // Skipped while a rename is active, since rebuilding would replace the entry whose field
        // is being typed in.
        if (renaming != null) return;
        List<String> values = option.getValue();
        if (values == null) values = List.of();
        // The rows are rebuilt only if the ids differ from the option's value in length or order;
        // an identical list leaves the rows and their fields alone.
        if (values.size() == entries.size()) {
            boolean same = true;
            for (int i = 0; i < values.size(); i++) {
                if (!entries.get(i).id.equals(values.get(i))) {
                    same = false;
                    break;
                }
            }
            if (same) return;
        }
        rebuildEntries(values);
        afterStructureChanged();
    }

    private void requestRebuild() {
        if (onPageChanged != null) onPageChanged.run();
    }

    @Override
    protected void extractControl(WLGraphics2D graphics, int mouseX, int mouseY, float dt, float alpha, boolean available) {
        // Runs on every render, which is how outside changes to the option reach the rows.
        syncFromOption();
        // An overlay covering this row owns the pointer, so hover is suppressed.
        boolean hoverEnabled = available && !coveredByOverlay(mouseX, mouseY);

        float size = entryHeight();
        // The header button is centred vertically in the header band and right-aligned to the
        // content edge.
        float addY = method_46427() + (headerHeight() - size) / 2f;
        if (readOnly) {
            float labelSize = class_3532.method_15363(size * 0.5f, Type.CAPTION1.size() * uiScale, Type.TITLE2.size() * uiScale);
            // The button is as wide as its label plus one button height, which leaves padding
            // around the text.
            float buttonW = Fonts.SFPRO_DISPLAY.width(EDIT_GLOBAL_LABEL, labelSize) + size;
            layoutTextButton(graphics, editGlobalButton, contentRight() - buttonW, addY, buttonW, size, mouseX, mouseY, dt, alpha, available, hoverEnabled);
        } else {
            extractIconButton(graphics, addButton, Icons.PLUS, 0f, contentRight() - size, addY, size, mouseX, mouseY, dt, alpha, available, hoverEnabled, Theme.get().label());
        }

        if (entries.isEmpty()) {
            float textSize = EMPTY_TEXT_SIZE * uiScale;
            // The placeholder is placed in the band of the first row, aligned with the left edge
            // of the content.
            float baseline = entryY(0) + size / 2f + textSize * 0.59043f * 0.5f;
            Fonts.SFPRO_DISPLAY.extract(graphics, EMPTY_TEXT, contentLeft(),
                    Fonts.SFPRO_DISPLAY.topForBaseline(baseline, textSize), textSize,
                    ColorUtils.withAlpha(Theme.get().tertiaryLabel(), alpha));
            return;
        }

        // The active page id is read once and passed to each row so its chevron can show whether
        // that page is open.
        String openId = option.getActivePageId();
        for (int i = 0; i < entries.size(); i++) {
            entries.get(i).extract(graphics, i, openId, mouseX, mouseY, dt, alpha, available, hoverEnabled);
        }
    }

    private void extractIconButton(WLGraphics2D graphics, WLButton button, Icons.Icon icon, float rotationDegrees,
            float x, float y, float size, int mouseX, int mouseY, float delta, float alpha, boolean available, boolean hoverEnabled, int iconColor) {
        // When nearly transparent the button is not laid out either, so its bounds stay where they
        // were last drawn.
        if (alpha <= 0.001f) return;
        // Bounds are set from the layout on every frame, so the hit tests in handleClick match
        // what is drawn; a corner radius of half the side makes the button round.
        button.method_46421(Math.round(x));
        button.method_46419(Math.round(y));
        button.method_25358(Math.round(size));
        button.method_53533(Math.round(size));
        button.setCornerRadius(size / 2f);
        button.field_22763 = available;
        button.method_25350(alpha);
        // With hover disabled, pass a pointer far off-screen so the button doesn't track the cursor.
        int mx = hoverEnabled ? mouseX : WLScreen.POINTER_AWAY;
        int my = hoverEnabled ? mouseY : WLScreen.POINTER_AWAY;
        graphics.widget(button, mx, my, delta);

        // The icon is centred; at a side of 15.84 it is about 6.65 across.
        float iconSize = size * ICON_RATIO;
        float ix = button.method_46426() + (button.method_25368() - iconSize) / 2f;
        float iy = button.method_46427() + (button.method_25364() - iconSize) / 2f;
        int tint = ColorUtils.withAlpha(iconColor, alpha);
        button.stretchContent(() -> {
            if (rotationDegrees == 0f) icon.extract(graphics, ix, iy, iconSize, tint);
            else icon.extractRotated(graphics, ix, iy, iconSize, tint, rotationDegrees);
        });
    }

    /**
     * Same layout as extractIconButton, but without an icon, with the radius taken from the
     * height, and tolerating a null button.
     */
    private void layoutTextButton(WLGraphics2D graphics, WLButton button,
            float x, float y, float w, float h, int mouseX, int mouseY, float delta, float alpha, boolean available, boolean hoverEnabled) {
        if (button == null || alpha <= 0.001f) return;
        button.method_46421(Math.round(x));
        button.method_46419(Math.round(y));
        button.method_25358(Math.round(w));
        button.method_53533(Math.round(h));
        button.setCornerRadius(h / 2f);
        button.field_22763 = available;
        button.method_25350(alpha);
        int mx = hoverEnabled ? mouseX : WLScreen.POINTER_AWAY;
        int my = hoverEnabled ? mouseY : WLScreen.POINTER_AWAY;
        graphics.widget(button, mx, my, delta);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only the left button is handled; other buttons return false.
        if (event.button() != org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_LEFT) return false;
        if (!isInteractive()) return false;
        return handleClick(event, doubleClick);
    }

    /**
     * The first hit wins, in this order: add, edit-global, then for each row its field, chevron
     * and remove button. A field click focuses that entry, while the add, chevron and remove
     * buttons clear focus and so commit any pending rename.
     */
    private boolean handleClick(MouseButtonEvent event, boolean doubleClick) {
        if (addButton != null && addButton.method_25405(event.x(), event.y())) {
            focus(null);
            return addButton.mouseClicked(event, doubleClick);
        }
        if (editGlobalButton != null && editGlobalButton.method_25405(event.x(), event.y())) {
            return editGlobalButton.mouseClicked(event, doubleClick);
        }
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            if (entry.field != null && entry.field.isOver(event.x(), event.y())) {
                focus(entry);
                entry.field.clicked(event, doubleClick);
                return true;
            }
            if (entry.editButton != null && entry.editButton.method_25405(event.x(), event.y())) {
                focus(null);
                return entry.editButton.mouseClicked(event, doubleClick);
            }
            if (entry.removeButton != null && entry.removeButton.method_25405(event.x(), event.y())) {
                focus(null);
                return entry.removeButton.mouseClicked(event, doubleClick);
            }
        }
        // A click on empty space clears focus, commits any rename and reports the click as
        // unhandled.
        focus(null);
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // Drags only reach the field being renamed, for example to select text.
        return renaming != null && renaming.field != null && renaming.field.dragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Every button is offered the release, and |= keeps looping after one returns true, so
        // none is skipped.
        boolean handled = WLButton.release(addButton, event);
        handled |= WLButton.release(editGlobalButton, event);
        // Iterates a copy, so the loop is unaffected if entries changes while buttons are
        // released.
        for (Entry entry : List.copyOf(entries)) {
            handled |= WLButton.release(entry.editButton, event);
            handled |= WLButton.release(entry.removeButton, event);
        }
        return handled;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        Entry entry = renaming;
        if (entry == null || entry.field == null) return false;
        boolean handled = entry.field.keyPressed(event);
        // If the key left the field unfocused, the rename ends here and is committed, or reverted
        // if the name is invalid.
        if (!entry.field.isFocused()) {
            renaming = null;
            commitRename(entry); // the field lost focus, so the rename ends here
        }
        return handled;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return renaming != null && renaming.field != null && renaming.field.charTyped(event);
    }

    @Override
    public void method_25365(boolean focused) {
        // When the widget loses focus, focus(null) commits any pending rename.
        super.method_25365(focused);
        if (!focused) focus(null);
    }

    private void focus(Entry target) {
        // Moving focus to a different entry commits the previous rename first; the loop then
        // leaves only the target's field focused.
        if (renaming != null && renaming != target) commitPendingRename();
        for (Entry entry : entries) {
            if (entry.field != null) entry.field.setFocused(entry == target);
        }
        renaming = readOnly || catalogue != null ? null : target;
    }

    /**
     * One row of the list; id changes on rename, and each row owns its own field, buttons and fade
     * keys.
     */
    private final class Entry {

        String id;
        final TextFieldControl field;
        final WLButton editButton;
        final WLButton removeButton;
        private final GlassStyle chipStyle;

        Entry(String id) {
            this.id = id;
            GlassStyle style = SearchBar.defaultStyle().fadeKey(FADE_KEYS.incrementAndGet());
            // Read-only and catalogue lists get a glass plate instead of a text field, so focus
            // never selects them for renaming.
            if (readOnly || catalogue != null) {
                this.field = null; // catalogue/read-only names render as plates
                this.chipStyle = style;
            } else {
                this.chipStyle = null;
                this.field = new TextFieldControl(id, text -> {}, NAME_PLACEHOLDER, style, uiScale);
            }
            // namesOnly lists have no chevron; read-only lists have no remove button
            this.editButton = namesOnly ? null : WLButton.icon(0, 0, 1, 1, b -> toggleEdit(this));
            if (editButton != null) editButton.style().layer(11).fadeKey(FADE_KEYS.incrementAndGet());
            this.removeButton = readOnly ? null : WLButton.icon(0, 0, 1, 1, b -> removeEntry(this));
            if (removeButton != null) removeButton.style().layer(12).fadeKey(FADE_KEYS.incrementAndGet());
        }

        /**
         * Lays out from the right: the remove button, a gap, the chevron, a gap, then the name
         * takes the rest, at least 1 wide. At uiScale 1 with both buttons, the name is the row
         * width minus 16, minus 2 * 15.84 and 2 * 6.
         */
        void extract(WLGraphics2D graphics, int index, String openId, int mouseX, int mouseY, float dt, float alpha, boolean available, boolean hoverEnabled) {
            float h = entryHeight();
            float y = entryY(index);
            float gap = BUTTON_GAP * uiScale;
            float right = contentRight();
            float removeX = right - h;
            if (removeButton != null) right = removeX - gap;
            float editX = right - h;
            if (editButton != null) right = editX - gap;
            float nameX = contentLeft();
            float nameW = Math.max(1f, right - nameX);

            if (field != null) {
                field.extract(graphics, nameX, y, nameW, h, mouseX, mouseY, dt, alpha, available, hoverEnabled);
            } else {
                extractNamePlate(graphics, nameX, y, nameW, h, alpha, available);
            }

            boolean open = id.equals(openId);
            // The chevron of the open page is rotated 90 degrees and tinted with the accent
            // colour.
            if (editButton != null) extractIconButton(graphics, editButton, Icons.CHEVRON, open ? 90f : 0f, editX, y, h, mouseX, mouseY, dt, alpha, available, hoverEnabled, open ? Theme.get().accent() : Theme.get().label());
            if (removeButton != null) extractIconButton(graphics, removeButton, Icons.MINUS, 0f, removeX, y, h, mouseX, mouseY, dt, alpha, available, hoverEnabled, Theme.get().label());
        }

        private void extractNamePlate(WLGraphics2D graphics, float x, float y, float w, float h, float alpha, boolean available) {
            float s = uiScale;
            // The plate uses the inactive glass style and the tertiary label colour when the row
            // is unavailable.
            GlassStyle base = available ? chipStyle : GlassStyle.inactive(chipStyle);
            graphics.glass().dimensions(x, y, w, h).cornerRadius(h * 0.3f).style(base.scaled(s).opacity(alpha)).extract();

            // The font is the smaller of the scaled LABEL_SIZE and 55% of the row height, inset 5
            // units from the left, and shows option.pageLabel(id) rather than the raw id.
            float size = Math.min(OptionRowWidget.LABEL_SIZE * s, h * 0.55f);
            float inset = 5f * s;
            float baseline = y + h / 2f + size * 0.7f * 0.5f;
            Fonts.SFPRO_DISPLAY.extract(graphics, option.pageLabel(id), x + inset,
                    Fonts.SFPRO_DISPLAY.topForBaseline(baseline, size), size,
                    ColorUtils.withAlpha(available ? Theme.get().label() : Theme.get().tertiaryLabel(), alpha));
        }
    }
}
