package main.walksy.lib.core.gui.widget.options.types;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.api.config.value.ListEntries;
import main.walksy.lib.api.config.value.ListIcon;
import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.animation.Materialize;
import main.walksy.lib.core.gui.liquid.LiquidRect;
import main.walksy.lib.core.gui.liquid.MorphProfile;
import main.walksy.lib.core.gui.modal.PopoverHost;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.widget.ScrollGlide;
import main.walksy.lib.core.gui.widget.SearchBar;
import main.walksy.lib.core.gui.widget.WLButton;
import main.walksy.lib.core.gui.widget.options.OptionRowWidget;
import main.walksy.lib.core.gui.widget.options.RowContext;
import main.walksy.lib.core.gui.widget.options.control.TextFieldControl;
import main.walksy.lib.core.platform.input.CharacterEvent;
import main.walksy.lib.core.platform.input.KeyEvent;
import main.walksy.lib.core.platform.input.MouseButtonEvent;
import main.walksy.lib.core.render.Cursors;
import main.walksy.lib.core.render.DevicePixels;
import main.walksy.lib.core.render.TextQueueMark;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.render.texture.Icons;
import main.walksy.lib.core.render.texture.ListIcons;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.MathUtils;

import net.minecraft.class_3532;

import org.joml.Matrix3x2fStack;

/**
 * The editor for string list values. The {@link ListEntries catalogue}
 * the option carries selects between the two list flavours:
 *
 * <ul>
 *   <li><b>Free-form</b> (no catalogue) - each entry is an editable
 *       {@link TextFieldControl}; a header plus-button appends an empty
 *       entry.</li>
 *   <li><b>Recorded</b> ({@code catalogue != null}) - each entry is a
 *       read-only chip showing the entry's
 *       {@link ListEntries#label(String) label}.
 *       Entries are removed via the per-row minus button; the header plus
 *       button opens an {@link EntryPickerPopover} that filters the catalogue
 *       by label and toggles a pick on click.</li>
 * </ul>
 *
 * <p>Layout:
 *
 * <pre>{@code
 *                              [ + ]
 *   [⋮]  [ text field / chip ] [−]
 *   [⋮]  [ text field / chip ] [−]
 *   ...
 * }</pre>
 *
 * <p>When reordering is allowed, the row the user grips follows the pointer,
 * the list is reordered as it crosses other slots and every other row springs
 * back to its slot. The new order is committed on release.
 *
 * <p>The picker for recorded lists opens through
 * {@link RowContext#onOpenCenteredPopover}; without that hook the plus
 * button does nothing.
 */
public class StringListOptionWidget extends OptionRowWidget<List<String>> {
    /**
     * Shared by every instance so each plus button, entry style and remove button gets its own
     * fade key.
     */
    private static final AtomicLong FADE_KEYS = new AtomicLong(5337431L);

    // Typography and metrics, in logical pixels at UI scale 1.
    private static final float ENTRY_GAP             = 4f;
    private static final float BUTTON_GAP            = 6f;
    private static final float BOTTOM_PADDING        = 4f;
    private static final float ICON_RATIO            = 0.42f;
    /** Picker morph: no anchor residue, no bridge toward the anchor, a faster close. */
    private static final MorphProfile PICKER_MORPH = MorphProfile.apple()
            .anchorResidue(0.0f)
            .bridge(0.0f)
            .closeSpeed(1.6f);
    private static final float EMPTY_TEXT_SIZE       = Type.FOOTNOTE.size();
    private static final String EMPTY_TEXT           = "No entries";
    private static final String ENTRY_PLACEHOLDER    = "Empty";
    private static final float GRIP_WIDTH            = 8f;
    private static final float GRIP_GAP              = 5f;
    private static final int   GRIP_BARS             = 3;

    private static final float REORDER_SPEED         = 20f;
    private static final float DRAG_FADE_SPEED       = 16f;
    private static final float HOVER_SPEED           = 14f;
    /** Recorded-mode chip corner radius, as a fraction of entry height. */
    private static final float CHIP_CORNER_RATIO     = 0.30f;
    /** Horizontal gap between the recorded chip's edge, icon, and label. */
    private static final float CHIP_INSET            = 5f;
    private static final float CHIP_ICON_GAP         = 5f;

    /** Layer for the row being dragged. */
    private static final int DRAG_LAYER = 13;

    private final Runnable onHeightChanged;

    /** Resolved from {@link Option#getListEntries()}. {@code null} = free-form. */
    private final ListEntries catalogue;
    /** Whether drag-to-reorder is offered. */
    private final boolean reorderable;
    /** Whether the same entry may be added twice. */
    private final boolean allowDuplicates;

    private final List<Entry> entries = new ArrayList<>();
    private final WLButton addButton;

    /**
     * Shared style held by {@link #addButton}. Used as the base for
     * {@link EntryPickerPopover#originStyle()} so the picker morphs from
     * the same surface the idle button paints with.
     */
    private final GlassStyle addButtonStyle;

    private Entry dragEntry;
    private float dragGrabOffset;
    private float dragPointerY;
    private float dragFade;
    /** {@code true} while the picker popover is opening / open / closing. */
    private boolean pickerActive;
    /** The plus button's screen rect and layout rect, refreshed every extract. */
    private float addScreenX, addScreenY, addScreenSize;
    private float addX, addY, addSize;

    public StringListOptionWidget(Option<List<String>> option, RowContext context, Runnable onHeightChanged,
                                  int x, int y, int width, int height) {
        super(option, context, x, y, width, height);

        this.onHeightChanged = onHeightChanged;
        this.catalogue       = option.getListEntries();
        this.reorderable     = option.isReorderable();
        this.allowDuplicates = option.allowsDuplicates();

        // Position and size are set each frame in extractIconButton before the button is drawn.
        this.addButton = WLButton.icon(0, 0, 1, 1, b -> onAdd());
        addButtonStyle = this.addButton.style();
        // Plus at layer 11 and the minus buttons at layer 12, above the
        // rows' input fields.
        addButtonStyle.layer(11).fadeKey(FADE_KEYS.incrementAndGet());
        // The recorded plus morphs into the picker carrier; a soft blur
        // on its style keeps the source surface from looking dead-flat.
        if (isSelection()) addButtonStyle.blurRadius(10);

        // Entries must exist before the height is computed, since the height counts them.
        rebuild(option.getValue());
        recomputeHeight();
    }

    private boolean isSelection() {
        return catalogue != null;
    }

    // ----- Geometry --------------------------------------------------------

    private float headerHeight()    { return 22f * uiScale; }
    /**
     * Example at scale 1: header 22, entry 15.84, stride 19.84.
     */
    private float entryHeight()     { return headerHeight() * 0.72f; }
    private float entryStride()     { return entryHeight() + ENTRY_GAP * uiScale; }
    private float contentLeft()     { return method_46426() + 8f * uiScale; }
    private float contentRight()    { return method_46426() + method_25368() - 8f * uiScale; }
    /**
     * With reordering on, fields start past the grip: 13 px at scale 1.
     */
    private float entryContentLeft(){ return contentLeft() + (reorderable ? (GRIP_WIDTH + GRIP_GAP) * uiScale : 0.0f); }
    /**
     * This is the slot top with no animation; drawn rows add slotOffset to it.
     */
    private float entryY(int index) { return method_46427() + headerHeight() + index * entryStride(); }

    /**
     * At least one row is reserved so the "No entries" text has room. Example at scale 1 with 3
     * entries: 22 + 3 * 15.84 + 2 * 4 + 4 = 81.52, stored as 82.
     */
    private void recomputeHeight() {
        int rows = Math.max(1, entries.size());
        float body = headerHeight()
                + rows * entryHeight() + (rows - 1) * ENTRY_GAP * uiScale
                + BOTTOM_PADDING * uiScale;
        method_53533(Math.round(body));
    }

    // ----- List mutation ---------------------------------------------------

    private void onAdd() {
        if (isSelection()) {
            openPicker();
            return;
        }
        // Free-form adds commit at once, so the stored list gains the new entry straight away.
        mutateEntries(() -> entries.add(new Entry("")));
        commit();
        afterStructureChanged();
    }

    private void removeEntry(Entry target) {
        // A remove button can outlive its Entry once rebuild has replaced the list. A click from
        // such a button is ignored.
        if (!entries.contains(target)) return;
        mutateEntries(() -> entries.remove(target));
        commit();
        afterStructureChanged();
    }

    /**
     * Perform {@code mutation} on the entry list and animate every survivor
     * from its pre-mutation drawn position to its new slot.
     */
    private void mutateEntries(Runnable mutation) {
        // Positions are keyed by Entry identity and taken before the mutation runs, because
        // afterwards the indexes no longer match.
        Map<Entry, Float> drawn = new IdentityHashMap<>();
        for (Entry e : entries) drawn.put(e, e.drawnY);

        mutation.run();

        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            Float at = drawn.get(e);
            // Entries missing from the snapshot (just added) or never drawn (drawnY NaN) start on
            // their slot. Survivors keep their old drawn position as an offset, which then springs
            // to zero. Example at scale 1: remove row 0, and the old row 1 moves to index 0 with
            // an offset of +19.84.
            e.slotOffset = (at == null || Float.isNaN(at)) ? 0.0f : at - entryY(i);
            // drawnY is updated at once so hit-tests before the next draw see the new positions.
            e.drawnY = entryY(i) + e.slotOffset;
        }
    }

    /**
     * Toggle one recorded entry: an existing one is removed unless duplicates
     * are allowed, otherwise the value is appended.
     */
    private void toggleValue(String value) {
        Entry existing = null;
        for (Entry e : entries) if (e.value().equals(value)) { existing = e; break; }

        // With duplicates allowed, a pick always appends and never removes. extractPickerRow then
        // also never marks a row as present.
        if (existing != null && !allowDuplicates) {
            removeEntry(existing);
            return;
        }

        mutateEntries(() -> entries.add(new Entry(value)));
        commit();
        afterStructureChanged();
    }

    private boolean contains(String value) {
        for (Entry e : entries) if (e.value().equals(value)) return true;
        return false;
    }

    private void afterStructureChanged() {
        recomputeHeight();
        // The height is recomputed before the parent is told, and the callback may be null.
        if (onHeightChanged != null) onHeightChanged.run();
    }

    private void commit() {
        List<String> out = new ArrayList<>(entries.size());
        for (Entry e : entries) {
            String v = e.value();
            // Free-form entries are cleaned by the option at commit time;
            // recorded entries come from the catalogue and commit verbatim.
            out.add(e.field != null ? option.cleanEntryName(v) : v);
        }
        option.setValue(out);
    }

    /**
     * Existing Entry objects are discarded, losing their focus and animation state. A null value
     * leaves the list empty.
     */
    private void rebuild(List<String> value) {
        entries.clear();
        if (value == null) return;
        for (String v : value) entries.add(new Entry(v));
    }

    /**
     * Pick up an external list replacement - preset reset, config reload.
     * Skipped while an entry is being dragged so the grabbed row doesn't vanish
     * mid-drag, and while a field holds focus so typing is never clobbered.
     */
    private void syncFromOption() {
        if (dragEntry != null || focusedEntry() != null) return;

        List<String> value = option.getValue();
        if (value == null) value = List.of();

        // The check is element by element, so an unchanged list keeps its Entry objects along with
        // their field state and animations. A free-form entry compares its raw text with the
        // stored value, which went through cleanEntryName. So a row whose text the option changed
        // on commit is rebuilt once no field holds focus.
        if (value.size() == entries.size()) {
            boolean same = true;
            for (int i = 0; i < value.size(); i++) {
                if (!entries.get(i).value().equals(value.get(i))) { same = false; break; }
            }
            if (same) return;
        }

        rebuild(value);
        // Rebuilt entries have NaN drawnY, so they appear on their slots without sliding.
        afterStructureChanged();
    }

    // ----- OptionRowWidget hooks -------------------------------------------

    @Override
    protected void extractControl(WLGraphics2D ctx, int mouseX, int mouseY, float delta, float rowAlpha, boolean enabled) {
        syncFromOption();

        boolean active = enabled && !coveredByOverlay(mouseX, mouseY);

        // Plus sits on the header row, right-aligned, vertically centred in
        // the header strip and sized to the entry height.
        float btnSize = entryHeight();
        addSize = btnSize;
        addX = contentRight() - btnSize;
        addY = method_46427() + (headerHeight() - btnSize) / 2.0f;
        // Rises toward 1 while a row is held and fades the remove buttons by that amount.
        dragFade = MathUtils.approach(dragFade, dragEntry != null ? 1.0f : 0.0f, DRAG_FADE_SPEED, delta);

        // Publish the plus button's on-screen rect so the picker morphs
        // from where the user clicked. The rect is transformed by the pose
        // only when the pose is axis aligned.
        Matrix3x2fStack postPose = ctx.pose();
        boolean postAxisAligned = DevicePixels.isAxisAligned(postPose);
        // Only scale (m00, m11) and translation are applied. A rotated or skewed pose leaves the
        // layout coordinates as they are.
        addScreenX = postAxisAligned
                ? postPose.m00() * Math.round(addX) + postPose.m20()
                : Math.round(addX);
        addScreenY = postAxisAligned
                ? postPose.m11() * Math.round(addY) + postPose.m21()
                : Math.round(addY);
        // The vertical scale sizes both sides because the rect is a square pill.
        addScreenSize = postAxisAligned
                ? postPose.m11() * Math.round(btnSize)
                : Math.round(btnSize);

        // While the picker is open its carrier covers the plus, so the
        // button is not drawn and only settles its interaction state.
        if (!pickerActive) {
            extractIconButton(ctx, addButton, Icons.PLUS, addX, addY, btnSize,
                    mouseX, mouseY, delta, rowAlpha, enabled, active);
        } else {
            addButton.settleInteraction();
        }

        // An empty list skips position updates and draws only the placeholder text.
        if (entries.isEmpty()) {
            float size = EMPTY_TEXT_SIZE * uiScale;
            float baseline = entryY(0) + btnSize / 2.0f + size * 0.59043f * 0.5f;
            Fonts.SFPRO_DISPLAY.extract(ctx, EMPTY_TEXT, contentLeft(), Fonts.SFPRO_DISPLAY.topForBaseline(baseline, size), size,
                    ColorUtils.withAlpha(Theme.get().tertiaryLabel(), rowAlpha));
            return;
        }

        // Spring each row's slotOffset back to zero (unless held by a drag)
        // and compute its drawn y, then render every row except the held one
        // and draw that one last so it sits on top of its neighbours.
        updateEntryPositions(delta);

        // The held row is drawn last so it paints over its neighbours.
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            if (e == dragEntry) continue;
            e.extract(ctx, mouseX, mouseY, delta, rowAlpha, enabled, active);
        }
        if (dragEntry != null) {
            dragEntry.extract(ctx, mouseX, mouseY, delta, rowAlpha, enabled, active);
        }
    }

    /**
     * Animate every row toward its slot. The held row tracks the pointer,
     * clamped to the list's first and last slot.
     */
    private void updateEntryPositions(float delta) {
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            float defaultY = entryY(i);
            if (e == dragEntry) {
                float wantActual = class_3532.method_15363(dragPointerY - dragGrabOffset,
                        entryY(0), entryY(entries.size() - 1));
                e.slotOffset = wantActual - defaultY;
            } else {
                // Rows not held spring back toward their slots.
                e.slotOffset = MathUtils.approach(e.slotOffset, 0.0f, REORDER_SPEED, delta);
            }
            e.drawnY = defaultY + e.slotOffset;
        }
    }

    private void extractIconButton(WLGraphics2D ctx, WLButton button, Icons.Icon icon, float x, float y, float size,
                                   int mouseX, int mouseY, float delta, float effectiveAlpha, boolean enabled, boolean active) {
        // Fully faded is fully gone: skip negligible buttons instead of running
        // their hover and icon draws no viewer can see.
        if (effectiveAlpha <= 0.001f) return;
        button.method_46421(Math.round(x));
        button.method_46419(Math.round(y));
        button.method_25358(Math.round(size));
        button.method_53533(Math.round(size));
        button.setCornerRadius(size / 2.0f);
        button.field_22763 = enabled;

        button.method_25350(effectiveAlpha);
        // An inactive row passes the pointer far off-screen so nothing hovers.
        int hoverMouseX = active ? mouseX : WLScreen.POINTER_AWAY;
        int hoverMouseY = active ? mouseY : WLScreen.POINTER_AWAY;
        ctx.widget(button, hoverMouseX, hoverMouseY, delta);

        // Example: a 15.84 px button gets a 6.65 px icon.
        float iconSize = size * ICON_RATIO;
        button.stretchContent(() ->
                icon.extract(ctx,
                        button.method_46426() + (button.method_25368() - iconSize) / 2.0f,
                        button.method_46427() + (button.method_25364() - iconSize) / 2.0f,
                        iconSize,
                        ColorUtils.withAlpha(Theme.get().label(), effectiveAlpha)));
    }

    /** The three-bar grip that prefaces a draggable entry row. */
    private void extractGrip(WLGraphics2D ctx, float x, float y, float rowHeight, float effectiveAlpha, boolean engaged) {
        // Example at scale 1: bar 1, spacing 2, total 5, with bars at offsets 0, 2 and 4 around
        // the row centre.
        float w = DevicePixels.snapSizeX(GRIP_WIDTH * uiScale);
        float bar = DevicePixels.snapSizeY(uiScale);
        // The bar spacing is snapped once and reused for every bar.
        float spacing = DevicePixels.snapSizeY(uiScale * 2.0f);
        float total = bar + spacing * 2.0f;
        float gx = DevicePixels.snapX(x);
        float gy = DevicePixels.snapY(y + (rowHeight - total) / 2.0f);
        int color = ColorUtils.withAlpha(
                engaged ? Theme.get().secondaryLabel() : Theme.get().tertiaryLabel(),
                effectiveAlpha);
        for (int i = 0; i < GRIP_BARS; i++) {
            float by = gy + i * spacing;
            ctx.fill(gx, by, gx + w, by + bar, color, null);
        }
    }

    /** Draw a recorded entry's catalogue icon through {@link ListIcons#extract}. */
    private void extractEntryIcon(WLGraphics2D ctx, ListIcon icon, float x, float y, float size, float effectiveAlpha) {
        ListIcons.extract(ctx, icon, x, y, size, effectiveAlpha);
    }

    // ----- Input -----------------------------------------------------------

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only the primary button is handled, and only while the row is interactive.
        if (event.button() != 0 || !isInteractive()) return false;

        // The plus is tested first, but not while the picker's carrier covers it.
        if (!pickerActive && addButton.method_25405(event.x(), event.y())) {
            clearFieldFocus();
            return addButton.mouseClicked(event, doubleClick);
        }

        // Per row the order is grip, content, remove button, and the first row that matches wins.
        // A row not yet drawn has a NaN drawnY and never matches.
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            if (reorderable && e.isOverGrip(event.x(), event.y())) {
                clearFieldFocus();
                dragEntry = e;
                dragPointerY = (float) event.y();
                // The grab offset keeps the row from jumping to the pointer when the drag starts.
                dragGrabOffset = (float) event.y() - e.drawnY;
                return true;
            }
            if (e.isOverContent(event.x(), event.y())) {
                // A recorded chip is read-only - it must not steal keyboard
                // focus from a text field that is genuinely being edited.
                if (e.field == null) {
                    clearFieldFocus();
                    return true;
                }
                focus(e);
                e.field.clicked(event, doubleClick);
                return true;
            }
            if (e.removeButton.method_25405(event.x(), event.y())) {
                clearFieldFocus();
                return e.removeButton.mouseClicked(event, doubleClick);
            }
        }

        // A click elsewhere drops field focus and returns false so other handlers still see it.
        clearFieldFocus();
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (dragEntry != null) {
            dragPointerY = (float) event.y();
            reorderToPointer();
            return true;
        }
        Entry focused = focusedEntry();
        // Only a focused free-form field takes drags, keys and typed characters.
        return focused != null && focused.field != null && focused.field.dragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (dragEntry != null) {
            // The new order is committed only on release. syncFromOption pauses while dragEntry is
            // set, so the reorders made during the drag are never overwritten by the stored value.
            dragEntry = null;
            commit();
            return true;
        }

        boolean handled = false;
        handled |= WLButton.release(addButton, event);
        // The loop walks a copy because releasing a remove button can run removeEntry, which
        // changes the entries list; iterating the live list would then throw
        // ConcurrentModificationException.
        for (Entry e : List.copyOf(entries)) {
            handled |= WLButton.release(e.removeButton, event);
        }
        return handled;
    }

    /** Move the held row to the slot nearest its dragged position. */
    private void reorderToPointer() {
        int from = entries.indexOf(dragEntry);
        if (from < 0) return;
        float centre = dragPointerY - dragGrabOffset + entryHeight() / 2.0f;
        // The half-height added to the centre is taken off again, so this is the held row's top
        // offset divided by the stride, rounded. Example at stride 19.84: a row top 30 px below
        // slot 0 gives 1.51, so slot 2. Rows swap once the held row passes halfway into a
        // neighbour's slot.
        int to = Math.round((centre - entryY(0) - entryHeight() / 2.0f) / entryStride());
        to = (int) class_3532.method_15363(to, 0.0f, entries.size() - 1.0f);
        if (to == from) return;
        int target = to;
        // Moving through mutateEntries makes the displaced neighbour slide. The held row's offset
        // set here is replaced on the next frame by updateEntryPositions.
        mutateEntries(() -> {
            entries.remove(from);
            entries.add(target, dragEntry);
        });
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        Entry focused = focusedEntry();
        return focused != null && focused.field != null && focused.field.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        Entry focused = focusedEntry();
        return focused != null && focused.field != null && focused.field.charTyped(event);
    }

    @Override
    public void method_25365(boolean focused) {
        // Losing widget focus also drops field focus.
        super.method_25365(focused);
        if (!focused) clearFieldFocus();
    }

    /**
     * Passing null clears every field, so at most one field is focused.
     */
    private void focus(Entry target) {
        for (Entry e : entries) {
            if (e.field != null) e.field.setFocused(e == target);
        }
    }

    private void clearFieldFocus() {
        focus(null);
    }

    private Entry focusedEntry() {
        for (Entry e : entries) {
            if (e.field != null && e.field.isFocused()) return e;
        }
        return null;
    }

    // ----- Picker popover (recorded lists only) ----------------------------

    /** Current screen rect of the plus, as a pill. */
    private LiquidRect addScreenRect() {
        return new LiquidRect(addScreenX, addScreenY, addScreenSize, addScreenSize, addScreenSize / 2.0f);
    }

    /**
     * Open the recorded-list picker popover. Only does anything when a
     * {@link RowContext#onOpenCenteredPopover} hook is available - without
     * one, the click no-ops. The popover is anchored at {@link #addScreenRect}.
     */
    private void openPicker() {
        if (ctx == null || ctx.onOpenCenteredPopover() == null) return;
        // pickerActive is set before the hook runs so the plus is hidden from the first frame.
        // Only onClosed clears it again.
        pickerActive = true;
        // A new popover is built on every open, so the query and scroll position start fresh each
        // time.
        ctx.onOpenCenteredPopover().accept(addScreenRect(), new EntryPickerPopover());
    }

    /**
     * The picker popover body for recorded lists: the option's title, a
     * filter {@link SearchBar}, a scrollable list of catalogue entries
     * matching the filter text with a plus / minus mark showing whether a
     * click adds or removes the entry, and a scrollbar once the list grows
     * past the popover height.
     */
    private final class EntryPickerPopover implements PopoverHost.PopoverContent {
        private static final float PAD               = 14f;
        private static final float SEARCH_H          = 15.84f;
        private static final float ROW_H             = 20f;
        private static final float WIDTH             = 220f;
        private static final float HEIGHT            = 260f;
        /** Scroll distance per wheel notch. */
        private static final float SCROLL_STEP       = 34f;
        private static final float ROW_HOVER_SPEED   = 18f;
        private static final float SCROLL_GLIDE_SPEED = 18f;
        private static final float SCROLLBAR_W       = 4f;
        private static final float SCROLLBAR_GRAB    = 4f;
        private static final float SCROLLBAR_GAP     = 5f;
        private static final int   SECTIONS          = 2; // title + search
        private static final float TOP_FADE_CURVE    = 0.55f;

        /**
         * Focused from creation so typing reaches the search at once. Layer 31 sits above the
         * popover's origin style at layer 30.
         */
        private final SearchBar search = new SearchBar(0, 0, 1, 1, q -> refilter()).deepLens();
        { search.style().layer(31); search.method_25365(true); }

        /** The entries on display - the full catalogue or the current filter. */
        private List<String> filtered = List.of();
        /**
         * Starts as null so the first refilter never matches it and always fills filtered from the
         * catalogue.
         */
        private String appliedQuery;
        /**
         * Animated on-screen scroll position (settles on {@link #scrollTarget}).
         * The wheel moves the target and the position glides after it.
         */
        private float scrollY;
        private float scrollTarget;
        private final ScrollGlide glide = new ScrollGlide();
        private boolean draggingThumb;
        private float thumbGrabOffset;
        /** List top from the last draw - the scrollbar hit-test reuses the geometry. */
        private float lastListTop;
        /** List height from the last draw. */
        private float lastListHeight;
        /** Scrollbar x from the last draw. */
        private float lastThumbX;
        private float hoverAnim;

        private float s() { return uiScale; }

        @Override public int preferredWidth()  { return Math.round(WIDTH * s()); }
        @Override public int preferredHeight() { return Math.round(HEIGHT * s()); }

        /** The plus button's style scaled into popover metrics. */
        @Override public GlassStyle originStyle() {
            // Layer 30 keeps the carrier under the search bar.
            return addButtonStyle.scaled(s()).layer(30);
        }

        @Override public void onClosed() { pickerActive = false; }

        /** Anchor the popover at the live + button even after a layout reflow. */
        @Override public LiquidRect liveAnchor() { return addScreenRect(); }

        @Override public MorphProfile morphProfile() { return PICKER_MORPH; }
        @Override public boolean bridged() { return false; }

        @Override public int landingLayer() {
            return addButtonStyle.getLayer();
        }

        @Override public void extractLanding(WLGraphics2D ctx, LiquidRect render, float presence) {
            float alpha = presence;
            if (alpha <= 0.001f) return;
            // Match the idle button's icon size, scaled from its layout size
            // to its on-screen size.
            float sideFactor = addScreenSize / Math.max(1f, Math.round(addSize));
            float landingIcon = addSize * ICON_RATIO * sideFactor;
            Icons.PLUS.extract(ctx,
                    render.centerX() - landingIcon / 2f,
                    render.centerY() - landingIcon / 2f,
                    landingIcon,
                    ColorUtils.withAlpha(Theme.get().label(), alpha));
        }

        private void refilter() {
            // The query is trimmed and lowercased with Locale.ROOT, so matching does not depend on
            // the default locale. A value matches on its label or on its raw value.
            String q = search.getValue().trim().toLowerCase(Locale.ROOT);
            if (q.equals(appliedQuery)) return;
            appliedQuery = q;
            List<String> all = catalogue.values();
            if (q.isEmpty()) {
                filtered = all;
            } else {
                List<String> next = new ArrayList<>();
                for (String v : all) {
                    if (!catalogue.label(v).toLowerCase(Locale.ROOT).contains(q)
                            && !v.toLowerCase(Locale.ROOT).contains(q)) continue;
                    next.add(v);
                }
                // Catalogues that allow custom values surface the query itself
                // as the first row, so a non-listed entry is one click away.
                String typed = search.getValue().trim();
                if (catalogue.allowsCustom() && next.stream().noneMatch(typed::equalsIgnoreCase)) {
                    next.add(0, typed);
                }
                filtered = next;
            }
            scrollY = 0f;
            scrollTarget = 0f;
        }

        /**
         * Vertical layout, top to bottom: pad, title, 8 gap, search bar,
         * 8 gap, list, pad.
         */
        private float titleTop(int panelY)  {
            float titleSize = OptionRowWidget.LABEL_SIZE * s();
            float baseline = panelY + PAD * s() + titleSize * 0.59043f;
            return Fonts.SFPRO_DISPLAY.topForBaseline(baseline, titleSize);
        }
        private float searchY(int panelY)   { return titleTop(panelY) + OptionRowWidget.LABEL_SIZE * s() + 8f * s(); }
        private float listTop(int panelY)   { return searchY(panelY) + SEARCH_H * s() + 8f * s(); }

        private float listBottom(int panelY, int panelH) { return panelY + panelH - PAD * s(); }

        /**
         * The pointer-active band's bottom - the full panel bottom, past the
         * padded {@link #listBottom}, so rows in the bottom padding still
         * take hover and clicks.
         */
        private float clipBottom(int panelY, int panelH) { return panelY + panelH; }

        /** Where rows scrolling upward finish dissolving: the title's bottom. */
        private float dissolveTop(int panelY) { return titleTop(panelY) + OptionRowWidget.LABEL_SIZE * s(); }

        /**
         * The fade band runs from the title's bottom to the list top and is never negative.
         */
        private float fadeBand(int panelY) { return Math.max(0f, listTop(panelY) - dissolveTop(panelY)); }

        /**
         * Fade for a row entering the top band: {@code t ^ TOP_FADE_CURVE},
         * where {@code t} is the row's position through the band.
         */
        private float dissolve(float leading, float band) {
            // Example: a row centre halfway through the band gives 0.5^0.55 ≈ 0.68. With a band of
            // zero, rows are fully opaque; a centre at or above dissolveTop gives 0, and that row
            // is skipped.
            float t = band <= 0f ? 1f : class_3532.method_15363(leading / band, 0f, 1f);
            return t >= 1f ? 1f : (float) Math.pow(t, TOP_FADE_CURVE);
        }

        private float maxScroll(int panelY, int panelH) {
            float contentH = filtered.size() * ROW_H * s();
            return Math.max(0f, contentH - (listBottom(panelY, panelH) - listTop(panelY)));
        }

        @Override public void extract(WLGraphics2D ctx, int x, int y, int w, int h,
                                    int mouseX, int mouseY, float delta, float alpha) {
            // Refiltering every frame is cheap, since refilter returns early when the query is
            // unchanged.
            refilter();
            float s = s();
            float cx = x + w / 2f;
            float x0 = x + PAD * s;
            float x1 = x + w - PAD * s;

            // The list glide and row hover run on delta / 20, so their speed constants are in
            // different units from those used with the raw delta.
            float dtSeconds = delta / 20f;
            Matrix3x2fStack ps = ctx.pose();

            // Staggered entrance: title first, then the search bar.
            float titleSize = OptionRowWidget.LABEL_SIZE * s;
            float titleTop = titleTop(y);
            // Title and search take stagger slots 0 and 1 of SECTIONS.
            float titleStagger = Materialize.stagger(alpha, 0, SECTIONS);
            float titleA = Materialize.enter(ps, titleStagger, cx, titleTop + titleSize * 0.5f, s);
            Fonts.SFPRO_DISPLAY.extract(ctx, option().getName(), x0, titleTop, titleSize,
                    ColorUtils.withAlpha(OptionRowWidget.LABEL_COLOR(), titleA));
            // Every enter is paired with an exit to restore the pose.
            Materialize.exit(ps);

            float searchY = searchY(y);
            float searchStagger = Materialize.stagger(alpha, 1, SECTIONS);
            float searchA = Materialize.enter(ps, searchStagger, cx, searchY + SEARCH_H * s * 0.5f, s);
            extractSearch(ctx, x0, searchY, x1 - x0, SEARCH_H * s, mouseX, mouseY, delta, searchA);
            Materialize.exit(ps);

            extractList(ctx, x, y, w, h, mouseX, mouseY, dtSeconds, alpha);
        }

        private Option<List<String>> option() { return StringListOptionWidget.this.option; }

        private void extractSearch(WLGraphics2D ctx, float x, float y, float w, float h,
                                   int mouseX, int mouseY, float delta, float alpha) {
            search.method_46421(Math.round(x));
            search.method_46419(Math.round(y));
            search.method_25358(Math.max(1, Math.round(w)));
            search.method_53533(Math.max(1, Math.round(h)));
            // Pill-shaped search bar.
            search.setCornerRadius(0.5f * Math.min(w, h));
            // Scale the search-bar typography to the bar height, clamped
            // between caption and title3 sizes.
            search.setTextSize(class_3532.method_15363(h * 0.5f,
                    Type.CAPTION1.size() * s(),
                    Type.TITLE3.size() * s()));
            search.field_22763 = true;
            search.method_25350(alpha);
            ctx.widget(search, mouseX, mouseY, delta);
        }

        private void extractList(WLGraphics2D ctx, int x, int y, int w, int h,
                                 int mouseX, int mouseY, float dtSeconds, float alpha) {
            float s = s();
            float top = listTop(y);
            float clipTop = dissolveTop(y);
            float listBottom = listBottom(y, h);
            // With a list band of a pixel or less nothing is drawn, including the scrollbar, and
            // the last-draw geometry keeps its previous values.
            if (listBottom - top <= 1f) return;
            float max = maxScroll(y, h);
            // The target is clamped every frame because maxScroll shrinks when the filter narrows.
            scrollTarget = class_3532.method_15363(scrollTarget, 0f, max);
            // While the thumb is held, the position follows the target directly with no glide.
            scrollY = draggingThumb ? scrollTarget
                    : class_3532.method_15363(glide.step(scrollY, scrollTarget, SCROLL_GLIDE_SPEED, dtSeconds), 0f, max);
            lastListTop = top;
            lastListHeight = listBottom - top;
            lastThumbX = x + w - PAD * s + SCROLLBAR_GAP * s;
            // The text mark is taken before the popover stratum opens. The outer finally closes
            // the stratum and hands the mark back on every path, including the early return for an
            // empty filter.
            TextQueueMark textMark = WLRenderSystem.textMark();
            // Popover row text draws on the content stratum too.
            WLRenderSystem.contentStratum().beginPopover();
            try {

            if (filtered.isEmpty()) {
                // Centre the empty message in the list band.
                float size = EMPTY_TEXT_SIZE * s;
                float band = listBottom - top;
                float baseline = top + band / 2f + size * 0.59043f * 0.5f;
                String empty = "No matches";
                float emptyW = Fonts.SFPRO_DISPLAY.width(empty, size);
                Fonts.SFPRO_DISPLAY.extract(ctx, empty,
                        x + (w - emptyW) / 2f, Fonts.SFPRO_DISPLAY.topForBaseline(baseline, size), size,
                        ColorUtils.withAlpha(Theme.get().tertiaryLabel(), alpha));
                // Returning here still runs the outer finally.
                return;
            }

            float rh = ROW_H * s;
            float shown = ScrollGlide.shown(scrollY);
            float rowX0 = x + PAD * s, rowX1 = x + w - PAD * s;
            float band = fadeBand(y);
            float clipBottom = clipBottom(y, h); // hover/click reach; scissor keeps text on panel
            // The scissor starts at dissolveTop rather than the list top, so rows can fade through
            // the band under the title.
            ctx.enableScissor(Math.round(rowX0), Math.round(clipTop),
                    Math.round(rowX1), Math.round(clipBottom));
            try {
                // The first visible row includes rows in the fade band above the list top.
                int firstVisible = Math.max(0, (int) Math.floor((shown - (top - clipTop)) / rh));
                int lastVisible = Math.min(filtered.size() - 1, (int) Math.ceil((shown + (clipBottom - top)) / rh));
                boolean pointerInList = mouseX >= rowX0 && mouseX < rowX1
                        && mouseY >= top && mouseY < clipBottom;
                boolean anyRowHovered = false;
                for (int i = firstVisible; i <= lastVisible; i++) {
                    String value = filtered.get(i);
                    float ry = top + i * rh - shown;
                    // Fade is keyed to the row centre, not the pointer, so it
                    // stays deterministic while rows scroll under the cursor.
                    float leading = ry + rh / 2f - clipTop;
                    float rowAlpha = dissolve(leading, band);
                    if (rowAlpha <= 0f) continue; // dissolved entirely - not drawn or hovered
                    boolean hovered = pointerInList && mouseY >= ry && mouseY < ry + rh;
                    WLRenderSystem.cursors().requestIf(hovered, Cursors.Cursor.POINTER);
                    anyRowHovered |= hovered;
                    extractPickerRow(ctx, value, rowX0, ry, rowX1 - rowX0, rh, hovered,
                            alpha * rowAlpha, dtSeconds);
                }
                // One hoverAnim serves all rows. Moving the pointer from row to row keeps the tint
                // up, and it fades only when no row is hovered.
                hoverAnim = MathUtils.approach(hoverAnim, anyRowHovered ? 1f : 0f, ROW_HOVER_SPEED, dtSeconds);
            } finally {
                ctx.disableScissor();
            }

            extractScrollbar(ctx, rowX1, top, listBottom - top, rh, alpha);
            } finally {
                WLRenderSystem.contentStratum().endPopover();
                WLRenderSystem.markPopoverText(textMark);
            }
        }

        private float thumbHeight(float listH) {
            float contentH = filtered.size() * ROW_H * s();
            // No scrollbar is shown unless the content exceeds the list by more than half a pixel.
            // Example: list 150 and content 300 give a thumb of 75, never under 14 * s().
            if (contentH <= listH + 0.5f) return 0f;
            return Math.max(14f * s(), listH * (listH / contentH));
        }

        private float thumbTravel(float listH) { return Math.max(0f, listH - thumbHeight(listH)); }

        /** Last-drawn geometry is stable between input frames - read it for hit-tests. */
        private float lastMaxScroll() {
            // Input hit-tests read the geometry from the last draw, so they agree with what is on
            // screen.
            return Math.max(0f, filtered.size() * ROW_H * s() - lastListHeight);
        }

        private float thumbY() {
            float max = lastMaxScroll();
            float f = max <= 0f ? 0f
                    : class_3532.method_15363(scrollY / max, 0f, 1f);
            return lastListTop + thumbTravel(lastListHeight) * f;
        }

        private void extractScrollbar(WLGraphics2D ctx, float rowX1, float listTop, float listH, float rh, float alpha) {
            float thumbH = thumbHeight(listH);
            if (thumbH <= 0f) return;
            float s = s();
            float w = SCROLLBAR_W * s;
            float x0 = lastThumbX;
            float y = thumbY();
            // Monochrome like a native scroller: label-tinted at rest, a touch
            // stronger while the thumb is held
            int thumb = ColorUtils.withAlpha(
                    ColorUtils.withAlpha(Theme.get().label(), draggingThumb ? 0.55f : 0.30f), alpha);
            ctx.fillRoundedGradient(x0, y, x0 + w, y + thumbH, thumb, thumb, thumb, thumb, w / 2f);
        }

        private boolean isOverThumb(double x, double y) {
            float thumbH = thumbHeight(lastListHeight);
            if (thumbH <= 0f) return false;
            float grab = SCROLLBAR_GRAB * s();
            float thumbX = lastThumbX;
            float thumbY = thumbY();
            // The grab zone is widened by SCROLLBAR_GRAB on each side horizontally only.
            return x >= thumbX - grab && x <= thumbX + SCROLLBAR_W * s() + grab
                    && y >= thumbY && y < thumbY + thumbH;
        }

        private void extractPickerRow(WLGraphics2D ctx, String value, float x, float y, float w, float h,
                                      boolean hovered, float alpha, float dtSeconds) {
            float s = s();
            // A row counts as present only when duplicates are disallowed.
            boolean present = !allowDuplicates && contains(value);

            // Selected entries get an accent tint; hover is a translucent
            // shadow tint.
            float corner = h * 0.28f;
            if (present) {
                int tint = ColorUtils.withAlpha(ColorUtils.withAlpha(Theme.get().accent(), 0.22f), alpha);
                ctx.fillRoundedGradient(x, y, x + w, y + h, tint, tint, tint, tint, corner);
            } else if (hovered) {
                int hoverTint = ColorUtils.withAlpha(ColorUtils.withAlpha(Theme.get().shadowColor(), 0.14f), alpha * hoverAnim);
                ctx.fillRoundedGradient(x, y, x + w, y + h, hoverTint, hoverTint, hoverTint, hoverTint, corner);
            }

            int labelColor = present ? Theme.get().accent() : Theme.get().label();
            float textX = x + 6f * s;
            ListIcon icon = catalogue.icon(value);
            if (icon != null) {
                float iconSize = h * 0.7f;
                extractEntryIcon(ctx, icon, textX, y + (h - iconSize) / 2f, iconSize, alpha);
                textX += iconSize + CHIP_ICON_GAP * s;
            }
            float size = Math.min(OptionRowWidget.LABEL_SIZE * s, h * 0.55f);
            // The label is truncated so it stops short of the mark on the right.
            float markSize = size * 0.75f;
            // The label ends before the mark on the right, and at least 4 px is always left for
            // it.
            float endX = x + w - 6f * s - markSize - CHIP_ICON_GAP * s;
            float labelRoom = Math.max(4f, endX - textX);
            String label = Fonts.SFPRO_DISPLAY.truncate(catalogue.label(value), size, labelRoom);
            float baseline = y + h / 2f + size * 0.7f * 0.5f;
            Fonts.SFPRO_DISPLAY.extract(ctx, label, textX, Fonts.SFPRO_DISPLAY.topForBaseline(baseline, size), size,
                    ColorUtils.withAlpha(labelColor, alpha));

            // "Add to list" plus / "remove from list" minus, accent-coloured
            // when the entry is present.
            Icons.Icon mark = present ? Icons.MINUS : Icons.PLUS;
            mark.extract(ctx, x + w - 6f * s - markSize, y + (h - markSize) / 2f,
                    markSize, ColorUtils.withAlpha(
                            present ? Theme.get().accent() : Theme.get().tertiaryLabel(), alpha));
        }

        @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick, int x, int y, int w, int h) {
            if (event.button() != 0) return false;

            // The thumb is tested before the search bar and rows, so its widened zone wins over
            // them.
            if (isOverThumb(event.x(), event.y())) {
                draggingThumb = true;
                thumbGrabOffset = (float) event.y() - thumbY();
                return true;
            }
            if (search.method_25405(event.x(), event.y())) {
                search.method_25365(true);
                search.onClick(event, doubleClick);
                return true;
            }

            float s = s();
            float listTop = listTop(y), listBottom = clipBottom(y, h);
            float rowX0 = x + PAD * s, rowX1 = x + w - PAD * s;
            // Clicks inside the popover but off the rows are still consumed.
            if (event.x() < rowX0 || event.x() >= rowX1 || event.y() < listTop || event.y() >= listBottom) {
                return true;
            }
            // Row hits use scrollY and the list top, so rows showing in the fade band above
            // listTop cannot be clicked.
            int row = (int) Math.floor((event.y() - listTop + scrollY) / (ROW_H * s));
            // The popover stays open after a toggle. filtered is unchanged, so only the row's tint
            // and mark flip.
            if (row >= 0 && row < filtered.size()) toggleValue(filtered.get(row));
            return true;
        }

        @Override public boolean mouseDragged(MouseButtonEvent event, double dx, double dy, int x, int y, int w, int h) {
            if (draggingThumb) {
                float maxTravel = thumbTravel(lastListHeight);
                float max = lastMaxScroll();
                float fraction = maxTravel <= 0f ? 0f
                        : ((float) event.y() - thumbGrabOffset - lastListTop) / maxTravel;
                scrollTarget = class_3532.method_15363(fraction * max, 0f, max);
                scrollY = scrollTarget;
                return true;
            }
            // The search takes drags only while it holds focus.
            return search.method_25370() && search.mouseDragged(event, dx, dy);
        }

        @Override public boolean mouseReleased(MouseButtonEvent event) {
            // Returns true only when the release ended a thumb drag.
            boolean was = draggingThumb;
            draggingThumb = false;
            return was;
        }

        @Override public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY, int x, int y, int w, int h) {
            // Discrete wheel notch - accumulate onto the animation target.
            scrollTarget = class_3532.method_15363(scrollTarget - (float) scrollY * SCROLL_STEP * s(), 0f, maxScroll(y, h));
            return true;
        }

        @Override public boolean keyPressed(KeyEvent event) {
            return search.method_25370() && search.keyPressed(event);
        }

        @Override public boolean charTyped(CharacterEvent event) {
            return search.method_25370() && search.charTyped(event);
        }

    }

    /** One list row: a read-only chip (recorded) or an editable field, plus a remove button. */
    private final class Entry {
        /** Editor for free-form rows. {@code null} = recorded chip mode. */
        final TextFieldControl field;
        /** The catalogue id for a recorded row. {@code null} = free-form. */
        final String catalogueValue;
        final WLButton removeButton;

        private final GlassStyle style;
        private final int baseLayer;
        float slotOffset;
        float drawnY = Float.NaN;
        private float hoverAnim;
        private float chipX, chipW;

        Entry(final String initialValue) {
            style = SearchBar.defaultStyle().fadeKey(FADE_KEYS.incrementAndGet());
            baseLayer = style.getLayer();

            if (isSelection()) {
                this.field = null;
                // In recorded mode a null value becomes an empty string. Free-form passes the
                // value unchanged to the field.
                this.catalogueValue = initialValue == null ? "" : initialValue;
            } else {
                this.catalogueValue = null;
                this.field = new TextFieldControl(
                        initialValue,
                        value -> commit(),
                        ENTRY_PLACEHOLDER,
                        style,
                        uiScale
                );
            }

            removeButton = WLButton.icon(0, 0, 1, 1, b -> removeEntry(this));
            // Sit above the row's input field so the minus button stays
            // clickable while the row's text is being edited.
            removeButton.style().layer(12).fadeKey(FADE_KEYS.incrementAndGet());
        }

        /**
         * For free-form rows this is the raw field text, not the cleaned stored value.
         */
        String value() { return field != null ? field.getText() : catalogueValue; }

        void extract(WLGraphics2D ctx, int mouseX, int mouseY, float delta, float effectiveAlpha, boolean enabled, boolean active) {
            float h = entryHeight();
            float y = drawnY;
            float idx = contentRight() - h;
            chipX = entryContentLeft();
            // The input (and the recorded chip) stop just short of the
            // remove button.
            chipW = Math.max(1f, (idx - BUTTON_GAP * uiScale) - chipX);
            boolean dragging = this == dragEntry;

            if (reorderable) {
                boolean gripHovered = active && isOverGrip(mouseX, mouseY);
                // Only the grip shows the resize cursor; the field beside it
                // keeps its own text cursor.
                WLRenderSystem.cursors().requestIf(gripHovered || dragging, Cursors.Cursor.RESIZE_NS);
                extractGrip(ctx, contentLeft(), y, h, effectiveAlpha, gripHovered || dragging);
            }

            if (field != null) {
                // Raise the field while it is being dragged so the held
                // entry stays above its still-settling neighbours.
                field.setLayer(dragging ? DRAG_LAYER : baseLayer);
                // No hover feedback on the held row.
                field.extract(ctx, chipX, y, chipW, h, mouseX, mouseY, delta, effectiveAlpha, enabled,
                        active && !dragging);
            } else {
                extractChip(ctx, y, h, mouseX, mouseY, delta, effectiveAlpha, enabled, active, dragging);
            }

            // Remove buttons fade out while any row is being dragged and
            // take no hover during a drag.
            float removeAlpha = effectiveAlpha * (1f - dragFade);
            extractIconButton(ctx, removeButton, Icons.MINUS, idx, y, h,
                    mouseX, mouseY, delta, removeAlpha, enabled,
                    active && dragEntry == null);
        }

        private void extractChip(WLGraphics2D ctx, float y, float h, int mouseX, int mouseY,
                                 float delta, float effectiveAlpha, boolean enabled, boolean active, boolean dragging) {
            boolean hovered = active && !dragging && isOverContent(mouseX, mouseY);
            WLRenderSystem.cursors().requestControl(hovered, enabled);
            hoverAnim = MathUtils.approach(hoverAnim, hovered ? 1f : 0f, HOVER_SPEED, delta);

            GlassStyle chip = enabled ? style : GlassStyle.inactive(style);
            ctx.glass().dimensions(chipX, y, chipW, h)
                    .cornerRadius(h * CHIP_CORNER_RATIO)
                    .style(chip.copy().flat().hoverDarken(hoverAnim)
                            .scaled(uiScale).opacity(effectiveAlpha)
                            .layer(dragging ? DRAG_LAYER : baseLayer)).extract();

            float s = uiScale;
            float textX = chipX + CHIP_INSET * s;
            ListIcon icon = catalogue.icon(value());
            if (icon != null) {
                float iconSize = h * 0.7f;
                extractEntryIcon(ctx, icon, textX, y + (h - iconSize) / 2f, iconSize, effectiveAlpha);
                textX += iconSize + CHIP_ICON_GAP * s;
            }
            // Long labels are truncated instead of running past the chip edge.
            float size = Math.min(OptionRowWidget.LABEL_SIZE * s, h * 0.55f);
            float available = Math.max(4f, (chipX + chipW - CHIP_INSET * s) - textX);
            String label = Fonts.SFPRO_DISPLAY.truncate(catalogue.label(value()), size, available);
            float baseline = y + h / 2f + size * 0.7f * 0.5f;
            Fonts.SFPRO_DISPLAY.extract(ctx, label, textX, Fonts.SFPRO_DISPLAY.topForBaseline(baseline, size), size,
                    ColorUtils.withAlpha(Theme.get().label(), effectiveAlpha));
        }

        /**
         * The grip hit zone includes the gap: 13 px at scale 1, though the bars are 8 wide.
         */
        boolean isOverGrip(double mouseX, double mouseY) {
            float w = (GRIP_WIDTH + GRIP_GAP) * uiScale;
            return mouseX >= contentLeft() && mouseX < contentLeft() + w
                    && mouseY >= drawnY && mouseY < drawnY + entryHeight();
        }

        /**
         * chipX and chipW come from the last draw and are 0 before it, so an undrawn row is never
         * hit.
         */
        boolean isOverContent(double mouseX, double mouseY) {
            return mouseX >= chipX && mouseX < chipX + chipW
                    && mouseY >= drawnY && mouseY < drawnY + entryHeight();
        }
    }
}
