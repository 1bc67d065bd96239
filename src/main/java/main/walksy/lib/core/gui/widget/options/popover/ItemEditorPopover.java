/*
 * Edits one ItemSpec inside a popover panel: a head with the item icon and title, Change Item and
 * Remove pills, and a scrolling body holding a properties card, the display name with a color
 * palette, lore lines, enchantments, an optional 9x3 container grid and an Edit NBT pill. Every
 * read goes through the spec supplier via current(), and every change is handed to the edit
 * consumer as a mutation, so the panel keeps no copy of the item. Each frame, extract drops stale
 * sliders, draws both nested hosts, then draws the staggered sections and records the geometry
 * that the mouse handlers hit-test between frames. Input goes first to the NBT host and the picker
 * host, then to the container grid, the scrollbar, the head pills and the body controls, in that
 * order. Pickers, the NBT editor and per-slot sheets (including nested ItemEditorPopovers) open
 * beside this panel on their own panel layers.
 */
package main.walksy.lib.core.gui.widget.options.popover;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import main.walksy.lib.api.config.value.ItemSpec;
import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.animation.Materialize;
import main.walksy.lib.core.gui.liquid.LiquidRect;
import main.walksy.lib.core.gui.modal.PopoverHost;
import main.walksy.lib.core.gui.style.PopoverStyle;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.widget.ScrollGlide;
import main.walksy.lib.core.gui.widget.SearchBar;
import main.walksy.lib.core.gui.widget.WLButton;
import main.walksy.lib.core.gui.widget.options.OptionRowWidget;
import main.walksy.lib.core.gui.widget.options.control.SliderControl;
import main.walksy.lib.core.gui.widget.options.control.SlotCursor;
import main.walksy.lib.core.gui.widget.options.control.TextFieldControl;
import main.walksy.lib.core.gui.widget.options.control.ToggleControl;
import main.walksy.lib.core.gui.widget.options.control.TrashSlot;
import main.walksy.lib.core.gui.widget.options.types.InventoryOptionWidget;
import main.walksy.lib.core.platform.input.CharacterEvent;
import main.walksy.lib.core.platform.input.KeyEvent;
import main.walksy.lib.core.platform.input.MouseButtonEvent;
import main.walksy.lib.core.render.Cursors;
import main.walksy.lib.core.render.TextQueueMark;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.element.WLRect;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.render.texture.Icons;
import main.walksy.lib.core.render.texture.ItemModels;
import main.walksy.lib.core.utils.ColorUtils;
import main.walksy.lib.core.utils.LegacyText;

import net.minecraft.class_1041;
import net.minecraft.class_310;
import net.minecraft.class_3532;

import org.joml.Matrix3x2fStack;

public final class ItemEditorPopover implements PopoverHost.PopoverContent {

    /**
     * Unscaled design unit. Every layout value here is multiplied by s(), so at uiScale 2 the
     * panel is 560 wide.
     */
    private static final float WIDTH = 280f;
    /**
     * Inset on all four panel edges. It is also the left and right margin of every body section
     * and the anchor of the scrollbar's x position.
     */
    private static final float PAD = 14f;
    /**
     * Caps the visible body height (times scale) in preferredHeight; content taller than this
     * scrolls, with maxScroll measuring the overflow.
     */
    private static final float MAX_BODY_HEIGHT = 250f;
    /**
     * Side of the item well in the head. The title baseline sits at 0.42 and the subtitle baseline
     * at 0.82 of this height.
     */
    private static final float ICON_SIZE = 28f;
    // Properties — one unified card of key/value rows.
    private static final float ROW_H = 22f;
    /**
     * Added between sections in both extractSections and bodyContentHeight. The two must add it at
     * the same places, or scrolling overshoots or clips.
     */
    private static final float SECTION_GAP = 12f;
    // Text-field rows (lore + enchantment levels).
    private static final float ENTRY_H = 16f;
    private static final float ENTRY_GAP = 4f;
    /**
     * Step between consecutive lore or enchantment rows (20 at scale 1). A section of n rows ends
     * at n*20 - 4 below its header, because the trailing gap is subtracted.
     */
    private static final float ENTRY_STRIDE = ENTRY_H + ENTRY_GAP;
    /**
     * Side of the round add/remove buttons. A section header is at least this tall.
     */
    private static final float BUTTON_SIZE = 14f;
    /**
     * Gap between a field and its remove button, and also between the two head pills.
     */
    private static final float BUTTON_GAP = 6f;
    private static final float SECTION_HEADER_GAP = 5f;
    /**
     * Swatches step SWATCH_SIZE + SWATCH_GAP = 13 units apart. paletteClicked turns a click into
     * an index with this same stride.
     */
    private static final float SWATCH_SIZE = 11f;
    private static final float SWATCH_GAP = 2f;
    private static final float CARD_RADIUS = 8f;
    /**
     * Distance scrollTarget moves per wheel notch, before scaling.
     */
    private static final float SCROLL_STEP = 34f;
    // Glide speed of scrollY toward scrollTarget.
    private static final float SCROLL_GLIDE_SPEED = 18f;
    /**
     * Scrollbar geometry. The thumb sits SCROLLBAR_GAP right of the body's content edge, and
     * SCROLLBAR_GRAB widens its hit area on each side without widening what is drawn.
     */
    private static final float SCROLLBAR_W = 4f;
    private static final float SCROLLBAR_GRAB = 4f;
    private static final float SCROLLBAR_GAP = 5f;
    /**
     * The body scissor starts this far above the body top, so controls at the very top are not cut
     * flush.
     */
    private static final float BODY_CLIP_LIFT = 5f;
    private static final float SECTION_LABEL_SIZE = Type.FOOTNOTE.size();
    private static final float CAPTION_SIZE = Type.FOOTNOTE.size();
    /**
     * Glyph size as a fraction of a button's shorter side. A 14-unit button gets a glyph about 5.9
     * units wide.
     */
    private static final float ICON_RATIO = 0.42f;
    /**
     * Number of staggered reveal stages passed to Materialize.stagger: index 0 is the head, 1 the
     * pills, 2 the body.
     */
    private static final int SECTIONS = 3;
    /** Refraction thickness for the head pills. */
    static final float SMALL_BUTTON_REFRACTION = 4f;

    /**
     * Card-row slider metrics. The same 0.59043 factor centers the row labels in extractRowLabel
     * and the enchantment names, so sliders and labels line up.
     */
    private static final SliderControl.Metrics CARD_SLIDER = SliderControl.Metrics.row()
            .withFieldCapHeight(0.59043f);

    // Layered rendering:
    //   cardLayer     — card surface (panelLayer + 1)
    //   controlLayer  — slider fields and the unbreakable toggle (panelLayer + 2)
    //   fieldLayer    — name / lore / enchantment text fields (panelLayer + 6)
    //   buttonLayer   — add / remove buttons (panelLayer + 7)
    //   headPillLayer — the Change Item / Remove / Edit NBT pills (panelLayer + 8)
    private final int panelLayer;
    /**
     * Derived from panelLayer in the constructor. Keeping the offsets in increasing order keeps
     * fields under add/remove buttons and those under the head pills.
     */
    private final int cardLayer;
    private final int controlLayer;
    private final int fieldLayer;
    private final int buttonLayer;
    private final int headPillLayer;
    /**
     * Top-left of the container grid as drawn last frame, written by extractSections.
     * contentsSlotAt and openContentsSlot read it to hit-test and anchor cells between frames.
     */
    private float contentsGridX, contentsGridY;

    /** The item and enchant pickers open on one host, the NBT editor and the
     * container slot sheets on the other, each on its own panel layer. */
    private final PopoverHost pickerHost;
    private final PopoverHost nbtHost;
    /**
     * Queried every time current() runs, so changes made by the owner or by nested editors show up
     * on the next read.
     */
    private final Supplier<ItemSpec> spec;
    /**
     * Receives a mutation; the owner decides which ItemSpec it runs on. A null consumer makes
     * edit() a no-op.
     */
    private final Consumer<Consumer<ItemSpec>> edit;
    /** Clears this slot's item; the Remove pill then closes the editor. */
    private final Runnable onRemove;
    /**
     * Run by the Remove pill after onRemove. Nested editors pass their host's close here.
     */
    private final Runnable requestClose;
    /**
     * Invoked from onClosed when the host finishes closing this panel.
     */
    private final Runnable onClosedCallback;
    /**
     * Read lazily in originStyle(), so the style can change until the panel opens.
     */
    private final Supplier<GlassStyle> originStyle;
    /**
     * Chooses the item picker's entries through InventoryOptionWidget.entriesFor(slot) and the
     * slot name shown in the subtitle.
     */
    private final int slot;
    private final String slotName;
    private final float uiScale;
    /**
     * Fixed fade keys are offsets from this base: the card uses the base, the count slider +10,
     * durability +15, the toggle +20 and the name field +30. Every other control takes
     * FadeKeys.next().
     */
    private final long fadeKeyBase;

    /**
     * Reads current() on every frame, so the switch follows edits made anywhere, including the NBT
     * editor.
     */
    private final ToggleControl unbreakableToggle;
    private final TextFieldControl nameField;
    private final WLButton changeItemButton, removeItemButton, addLoreButton,
            addEnchantButton, editNbtButton;
    /**
     * Card glass style built once in the constructor. Each frame scales it and sets its opacity
     * before drawing.
     */
    private final GlassStyle cardStyle;
    // rebuilt whenever the item id changes
    private SliderControl durabilitySlider;
    /**
     * Like durabilitySlider, built lazily by its accessor, because its range depends on the
     * current item's max stack size.
     */
    private SliderControl countSlider;
    /**
     * Item id the sliders were built for. syncControls compares it with the live id each frame.
     */
    private String slidersItemId;
    /**
     * One field per lore line, indexed by line. loreRemoveButtons is a parallel list that
     * syncLoreControls keeps the same length.
     */
    private final List<TextFieldControl> loreFields = new ArrayList<>();
    private final List<WLButton> loreRemoveButtons = new ArrayList<>();
    /**
     * Keyed by enchantment id, so a field keeps its focus and caret while its level changes.
     * Entries for removed enchantments are pruned in syncEnchantControls.
     */
    private final Map<String, TextFieldControl> enchantLevelFields = new HashMap<>();
    private final Map<String, WLButton> enchantRemoveButtons = new HashMap<>();
    /**
     * Offset actually drawn. Each frame it glides toward scrollTarget, except during a thumb drag,
     * when it equals the target.
     */
    private float scrollY;
    /** Where the scroll eases toward: wheel steps set it immediately. */
    private float scrollTarget;
    private final ScrollGlide glide = new ScrollGlide();
    /**
     * Set when a left press lands on the thumb and cleared on any release. While set, drags move
     * scrollTarget directly.
     */
    private boolean draggingThumb;
    /**
     * Distance from the thumb top to the cursor at press time. Subtracting it in mouseDragged
     * keeps the thumb from jumping under the cursor.
     */
    private float thumbGrabOffset;
    /**
     * Slider whose track was pressed. It receives every drag until mouseReleased calls release on
     * it.
     */
    private SliderControl draggingSlider;
    // last-frame geometry for hit-testing (mouse events arrive between frames)
    private int lastPanelX, lastPanelY, lastPanelW, lastPanelH;
    /**
     * Body rectangle and scrollbar x from the last extractBody call. lastBodyClipBottom is the
     * panel's bottom edge, not the body's.
     */
    private float lastBodyTop, lastBodyHeight, lastThumbX, lastBodyClipTop, lastBodyClipBottom;
    /** The trigger button a nested popover is currently opening from, or null.
     * It skips its own content while the popover is open
     * (see {@link #extractTrigger}). */
    private WLButton activeTrigger;
    /** Slot whose contents editor is currently handing off, or -1. */
    private int activeContentsSlot = -1;
    /** The handoff's merge progress, mirrored for the active slot's cell
     * (0 hidden, 1 fully shown). */
    private float activeContentsFade = 1f;

    // Container slot grid: press/carry, drag to spread, drag out to move,
    // the trash zone discards.
    private static final SlotCursor.Rules CONTENTS_RULES = new SlotCursor.Rules() {
        // Every slot accepts any stack.
        @Override
        public boolean accepts(int slot, ItemSpec stack) {
            return true;
        }

        @Override
        public int limit(int slot, ItemSpec stack) {
            // Caps each slot at the stack's own max size, so an unstackable item fills a slot with
            // one.
            return stack.maxStackSize();
        }
    };
    /**
     * Handles carrying, spreading and discarding grid stacks. validate checks it against the live
     * contents each frame before anything is drawn.
     */
    private final SlotCursor contentsCursor = new SlotCursor();
    /**
     * Discard zone laid out to the right of the grid's bottom row in extractContentsGrid.
     */
    private final TrashSlot contentsTrash = new TrashSlot();
    /**
     * Mouse position from the last frame. The carried stack is drawn centered on it.
     */
    private float contentsMouseX, contentsMouseY;
    /**
     * Slot pressed with the left button that has not been released yet; -1 when there is none.
     */
    private int pressedContentsSlot = -1;
    /**
     * Turns true only after the cursor moves 3 scaled units from the press on a non-empty slot. A
     * release before that counts as a click.
     */
    private boolean draggingContents;
    /**
     * Press origin for the drag slop test, and the latest drag point where the ghost is drawn.
     */
    private double contentsPressX, contentsPressY, contentsDragX, contentsDragY;
    /** The entry a color swatch formats — null falls back to the name field. */
    private TextFieldControl paletteTarget;
    /**
     * Palette row origin recorded while drawing. paletteY keeps its default 0 until the palette is
     * first drawn, and paletteClicked ignores clicks until then.
     */
    private float paletteX, paletteY;
    /** Draws this popover's trigger label during the handoff. */
    private BiConsumer<WLGraphics2D, Float> triggerHandoff;
    /**
     * Cleared only by withFixedTriggerHandoff; reported to the host through handoffRides().
     */
    private boolean handoffRides = true;

    /** Enchant choices, one row per (enchantment, level) 1..max — filtered by
     * the item's applicable enchantments and sorted by display name. Stored
     * values are {@code id#level}. Rebuilt when the item id or its
     * enchantments change; the trailing marker flags levels beyond the
     * vanilla maximum. */
    private final CataloguePickerPopover.Entries enchantEntries = new CataloguePickerPopover.Entries() {
        // Signature of the last rebuild; cached is reused while it matches.
        private String key;
        private List<String> cached = List.of();

        @Override
        public List<String> values() {
            ItemSpec item = current();
            // Concatenates the item id with the enchantment map's string form, so changing either
            // the item or any applied level triggers a rebuild.
            String signature = item.getItemId() + item.getEnchantments();
            if (signature.equals(key)) return cached;
            List<String> applicable = new ArrayList<>(item.applicableEnchantments());
            applicable.sort(Comparator.comparing(
                    id -> ItemSpec.enchantmentDisplayName(id).toLowerCase(Locale.ROOT)));
            List<String> rows = new ArrayList<>();
            for (String id : applicable) {
                // Floored at 1, so an applicable enchantment whose max level is reported as 0
                // still gets a level-1 row.
                int max = Math.max(1, ItemSpec.enchantmentMaxLevel(id));
                /* The ceiling covers an existing over-max level so that row
                 * exists to be edited down or removed. */
                int applied = item.getEnchantmentLevel(id);
                int ceiling = Math.max(max, applied);
                // Example: for an id with max 5 and applied level 7, the ceiling is 7 and rows
                // id#1 through id#7 are added. Rows 6 and 7 later show the "beyond max" marker.
                for (int level = 1; level <= ceiling; level++) rows.add(id + LEVEL_SEP + level);
            }
            key = signature;
            // List.copyOf gives an unmodifiable list, so pickers cannot change the cached rows.
            cached = List.copyOf(rows);
            return cached;
        }

        @Override
        public String label(String value) {
            // For "id#3" this yields the enchantment's display name, a space, and romanLevel(3).
            return ItemSpec.enchantmentDisplayName(enchantIdOf(value)) + " "
                    + ItemSpec.romanLevel(enchantLevelOf(value));
        }

        @Override
        public String trailing(String value) {
            String id = enchantIdOf(value);
            // Returns null for in-range levels, which means no trailing text for that row.
            return enchantLevelOf(value) > ItemSpec.enchantmentMaxLevel(id) ? "beyond max" : null;
        }

        @Override
        public String emptyMessage() {
            // Asked for by the picker when values() is empty; the text comes from the item.
            return current().enchantmentUnavailableReason();
        }
    };

    /**
     * enchantIdOf and enchantLevelOf split on the last occurrence, so only the final '#' separates
     * the level.
     */
    private static final char LEVEL_SEP = '#';
    /**
     * Cell index i sits at column i % 9 and row i / 9; index 13 is column 4, row 1.
     */
    private static final int CONTAINER_COLUMNS = 9;
    /**
     * Grid cell metrics. TRASH_GAP is the space between the last column and the trash zone.
     */
    private static final float SLOT_SIZE = 18f, SLOT_GAP = 2f, SLOT_RADIUS = 3f,
            TRASH_GAP = 6f;
    /**
     * Null until style(PopoverStyle) is called; style() then falls back to the default.
     */
    private PopoverStyle style;

    /**
     * panelLayer sets this panel's own layer stack. pickerPanelLayer and nbtPanelLayer put the two
     * nested hosts on separate layers, so their sheets draw over this panel and each other.
     */
    public ItemEditorPopover(Supplier<ItemSpec> spec, Consumer<Consumer<ItemSpec>> edit,
                             Runnable onRemove, Runnable requestClose, Runnable onClosedCallback,
                             Supplier<GlassStyle> originStyle,
                             int slot, float uiScale, long fadeKeyBase,
                             int panelLayer, int pickerPanelLayer, int nbtPanelLayer) {
        this.spec = spec;
        this.edit = edit;
        this.onRemove = onRemove;
        this.requestClose = requestClose;
        this.onClosedCallback = onClosedCallback;
        this.originStyle = originStyle;
        this.slot = slot;
        // Resolved once here; it appears before the item id in the subtitle.
        this.slotName = InventoryOptionWidget.slotName(slot);
        this.uiScale = uiScale;
        this.fadeKeyBase = fadeKeyBase;
        this.panelLayer = panelLayer;
        // The card draws one layer above the panel and the sliders and toggle one above the card.
        // The text fields, add/remove buttons and pills jump to +6, +7 and +8.
        this.cardLayer = panelLayer + 1;
        this.controlLayer = cardLayer + 1;
        this.fieldLayer = panelLayer + 6;
        this.buttonLayer = panelLayer + 7;
        this.headPillLayer = panelLayer + 8;
        this.pickerHost = new PopoverHost(pickerPanelLayer);
        this.nbtHost = new PopoverHost(nbtPanelLayer);
        // Built from the shared surface style with the theme's card tint (see cardStyle()), then
        // placed on cardLayer with the base fade key.
        this.cardStyle = cardStyle().layer(cardLayer).fadeKey(fadeKeyBase);

        this.unbreakableToggle = new ToggleControl(() -> current().isUnbreakable(), uiScale,
                fadeKeyBase + 20, v -> edit(s -> s.setUnbreakable(v)), controlLayer);
        // Starts with the current custom name and commits every change through edit. The supplied
        // item display name is passed as the control's hint text.
        this.nameField = new TextFieldControl(current().getCustomName(),
                text -> edit(s -> s.setCustomName(text)), () -> current().itemDisplayName(),
                SearchBar.defaultStyle().layer(fieldLayer).fadeKey(fadeKeyBase + 30), uiScale);
        // Caps the custom name at 128 characters.
        nameField.setMaxLength(128);

        this.changeItemButton = new WLButton(0, 0, 1, 1, "Change Item", b -> openItemPicker());
        // Both callbacks may be null and each is run only when present, so a slot with no removal
        // handler can still close.
        this.removeItemButton = new WLButton(0, 0, 1, 1, "Remove", b -> {
            if (onRemove != null) onRemove.run();
            if (this.requestClose != null) this.requestClose.run();
        });
        // Each head pill takes its own fade key.
        for (WLButton headPill : new WLButton[]{changeItemButton, removeItemButton}) {
            // Each pill gets a new counter key, so the two pills fade independently.
            headPill.style().layer(headPillLayer).fadeKey(FadeKeys.next())
                    .refractionThickness(SMALL_BUTTON_REFRACTION);
        }
        // Appends an empty lore line. On the next frame syncLoreControls sees the longer list and
        // creates a field and remove button for it.
        this.addLoreButton = WLButton.icon(0, 0, 1, 1, b -> edit(s -> s.addLoreLine("")));
        this.addEnchantButton = WLButton.icon(0, 0, 1, 1, b -> openEnchantPicker());
        // Each add button takes its own fade key as well.
        for (WLButton trigger : new WLButton[]{addLoreButton, addEnchantButton}) {
            trigger.style().layer(buttonLayer).fadeKey(FadeKeys.next());
        }
        // Head-pill layer with a thinner refraction and a dedicated fade key.
        this.editNbtButton = new WLButton(0, 0, 1, 1, "Edit NBT", b -> openNbtEditor());
        // A thinner refraction (2) than the 4 used by the head pills.
        editNbtButton.style().layer(headPillLayer).fadeKey(FadeKeys.next())
                .refractionThickness(2f);
    }

    /**
     * One counter shared by all editors. Each next() returns one more than the last call, so
     * nested editors never reuse a fade key from this one.
     */
    private static final class FadeKeys {
        private static final AtomicLong COUNTER = new AtomicLong(1565501L);
        static long next() {
            return COUNTER.incrementAndGet();
        }
    }

    /**
     * A null supplier result is replaced by a new air ItemSpec on each call. Readers never see
     * null, but nothing written to that object is kept.
     */
    private ItemSpec current() {
        ItemSpec live = spec.get();
        return live == null ? new ItemSpec("minecraft:air") : live;
    }

    /**
     * Routes every change through the owner. Nothing happens when no edit consumer was given.
     */
    private void edit(Consumer<ItemSpec> mutation) {
        if (edit != null) edit.accept(mutation);
    }

    private float s() {
        return uiScale;
    }

    // ---- layout model ----

    /** Durability and the unbreakable toggle show only for damageable items. */
    private boolean showsDurability() {
        // Durability rows appear only for damageable items; showsUnbreakable uses the same test.
        return current().isDamageable();
    }

    private boolean showsUnbreakable() {
        return current().isDamageable();
    }

    /** Non-stackable items show no count control. */
    private boolean showsCount() {
        // An item with a max stack size of 1 or less gets no count row.
        return current().maxStackSize() > 1;
    }

    /** Count / Durability / Unbreakable — plain key/value rows in one unified
     * card. */
    private int propertyRowCount() {
        // Example: a sword (damageable, max stack 1) gives 0 + 1 + 1 = 2 rows, and a stackable
        // non-damageable block gives 1.
        return (showsCount() ? 1 : 0) + (showsDurability() ? 1 : 0)
                + (showsUnbreakable() ? 1 : 0);
    }

    /**
     * Returned as float so bodyContentHeight can multiply it directly by the scaled stride.
     */
    private float loreCount() {
        return current().getLore().size();
    }

    private float enchantCount() {
        return current().getEnchantments().size();
    }

    /** Container items carry a 9x3 slot grid; other items have no contents
     * and the section vanishes entirely. */
    private boolean showsContents() {
        return current().holdsContainer();
    }

    /**
     * Always three rows; the 27-cell loops elsewhere rely on 9 columns times this.
     */
    private int containerRows() {
        return 3;
    }

    private float containerGridHeight() {
        float s = s();
        // At scale 1: 3 * 18 + 2 * 2 = 58.
        return containerRows() * SLOT_SIZE * s + (containerRows() - 1) * SLOT_GAP * s;
    }

    private float containerSectionHeight() {
        return sectionLabelHeight() + containerGridHeight();
    }

    /** Extracted inside the content stratum of this popover's panel layer. */
    private float extractContentsSection(WLGraphics2D graphics, float x0, float x1, float y,
                                         int mouseX, int mouseY, float dt, float alpha) {
        // The text mark is taken before the grid draws, so markPopoverText can attribute the text
        // queued by the grid to this popover's stratum.
        TextQueueMark textMark = WLRenderSystem.textMark();
        WLRenderSystem.contentStratum().beginPopover(panelLayer);
        // finally ends the popover stratum even if drawing throws; otherwise later draws would
        // land in this panel's stratum.
        try {
            return extractContentsGrid(graphics, x0, y, mouseX, mouseY, dt, alpha);
        } finally {
            WLRenderSystem.contentStratum().endPopover();
            WLRenderSystem.markPopoverText(textMark);
        }
    }

    private float extractContentsGrid(WLGraphics2D graphics, float x0, float y, int mouseX, int mouseY,
                                      float dt, float alpha) {
        float s = s();
        float dy = extractSectionLabel(graphics, "Contents", x0, y, alpha);
        List<ItemSpec> contents = current().containerContents();
        // Checks the cursor's state against the live contents before anything is drawn from it.
        contentsCursor.validate(contents);
        // The local slot here is the scaled cell side and hides the slot field for the rest of
        // this method.
        float slot = SLOT_SIZE * s, gap = SLOT_GAP * s;
        for (int index = 0; index < 27; index++) {
            float sx = x0 + (index % CONTAINER_COLUMNS) * (slot + gap);
            // Example at scale 1: index 10 is column 1, row 1, drawn at x0 + 20, dy + 20.
            float sy = dy + (index / CONTAINER_COLUMNS) * (slot + gap);
            /* The cell whose editor is open fades its well and stack with the
             * handoff; it never shows the hover state. */
            boolean merging = index == activeContentsSlot;
            // The cell whose sheet is handing off fades by activeContentsFade; the others use the
            // section alpha.
            float cellAlpha = merging ? alpha * class_3532.method_15363(activeContentsFade, 0f, 1f) : alpha;
            // Cells that would be almost invisible skip both the well and the stack.
            if (cellAlpha <= 0.004f) continue;
            // Hover is suppressed while either nested host is open. A cell also counts as hovered
            // while a spread drag passes over it.
            boolean hovered = !merging && !nbtHost.isOpen() && !pickerHost.isOpen()
                    && ((mouseX >= sx && mouseX < sx + slot && mouseY >= sy && mouseY < sy + slot)
                    || contentsCursor.spreadsOver(index));
            WLRenderSystem.cursors().requestIf(hovered, Cursors.Cursor.POINTER);
            int fill = ColorUtils.withAlpha(
                    hovered ? style().accent() : style().separator(),
                    cellAlpha * (hovered ? 0.35f : 0.6f));
            graphics.fillRoundedGradient(sx, sy, sx + slot, sy + slot, fill, fill, fill, fill, SLOT_RADIUS * s);
            // What the cursor wants shown in this cell, which may differ from the stored contents
            // while a stack is carried or spread.
            ItemSpec inner = contentsCursor.shown(index, contents.get(index));
            // The source cell of a drag stays empty, because extractContentsDragGhost draws its
            // stack at the cursor instead.
            if (inner != null && !(draggingContents && index == pressedContentsSlot)) {
                ItemModels.extractFaded(graphics, inner, sx + s, sy + s, slot - 2f * s,
                        cardLayer, cellAlpha);
            }
        }
        // Right of the last column and level with the bottom row. At scale 1 that is x0 + 9 * 20 -
        // 2 + 6 = x0 + 184 and dy + 40.
        contentsTrash.layout(x0 + CONTAINER_COLUMNS * (slot + gap) - gap + TRASH_GAP * s,
                dy + (containerRows() - 1) * (slot + gap), slot);
        boolean armed = contentsTrashArmed();
        boolean trashHovered = !nbtHost.isOpen() && !pickerHost.isOpen() && overContentsTrash(mouseX, mouseY);
        // The border widens to 1.5 scaled units only when the trash is hovered and something is
        // held or dragged.
        contentsTrash.extract(graphics, SLOT_RADIUS * s, Math.max(1f, (trashHovered && armed ? 1.5f : 1f) * s),
                trashHovered, armed, alpha, dt);
        // Bottom of the grid; extractSections uses it as the next section's top.
        return dy + containerGridHeight();
    }

    /** The dragged stack floats at the cursor center. */
    private void extractContentsDragGhost(WLGraphics2D graphics, float alpha) {
        // Drawn only while a real drag from a pressed slot is under way on a container item.
        if (!draggingContents || pressedContentsSlot < 0 || !showsContents()) return;
        ItemSpec spec = current().containerContents().get(pressedContentsSlot);
        if (spec == null) return;
        // A 16-unit icon at scale 1, offset by half its size so the cursor sits at its center.
        float size = (SLOT_SIZE - 2f) * s();
        ItemModels.extractFaded(graphics, spec, (float) contentsDragX - size / 2f,
                (float) contentsDragY - size / 2f, size, cardLayer, alpha * 0.85f);
    }

    /** The carried stack, cursor-centered. */
    private void extractContentsCarried(WLGraphics2D graphics, float alpha) {
        if (!showsContents()) return;
        // Null when the cursor holds nothing, in which case nothing is drawn.
        ItemSpec carried = contentsCursor.carried(current().containerContents());
        if (carried == null) return;
        float size = (SLOT_SIZE - 2f) * s();
        ItemModels.extractFaded(graphics, carried, contentsMouseX - size / 2f,
                contentsMouseY - size / 2f, size, cardLayer, alpha);
    }

    private boolean contentsTrashArmed() {
        // Armed whenever something could be dropped: a held stack, or a drag out of a pressed
        // slot.
        return contentsCursor.holding() || (draggingContents && pressedContentsSlot >= 0);
    }

    private boolean overContentsTrash(double x, double y) {
        // Limited to the visible body rows, so a trash scrolled out of view cannot take a click or
        // a drop.
        return showsContents() && y >= lastBodyTop && y < lastBodyClipBottom
                && contentsTrash.contains(x, y);
    }

    /**
     * Replaces the whole contents list on the owner's ItemSpec in one mutation.
     */
    private void commitContents(List<ItemSpec> contents) {
        edit(owner -> owner.setContainerContents(contents));
    }

    private void dropContents(int from, int to) {
        // The list is read from the owner inside the mutation, so the move runs on the owner's
        // spec and not on a list read earlier.
        edit(owner -> {
            List<ItemSpec> contents = owner.containerContents();
            ItemSpec.drop(contents, from, to);
            owner.setContainerContents(contents);
        });
    }

    /**
     * Tests all 27 cells against last frame's grid origin. Returns -1 for a non-container item or
     * a point in a gap or off the grid.
     */
    private int contentsSlotAt(double x, double y) {
        if (!showsContents()) return -1;
        float s = s();
        float stride = (SLOT_SIZE + SLOT_GAP) * s, slot = SLOT_SIZE * s;
        for (int index = 0; index < 27; index++) {
            float sx = contentsGridX + (index % CONTAINER_COLUMNS) * stride;
            float sy = contentsGridY + (index / CONTAINER_COLUMNS) * stride;
            if (x >= sx && x < sx + slot && y >= sy && y < sy + slot) return index;
        }
        return -1;
    }

    /** Opens the slot's sheet on the NBT host: the item picker for an empty
     * slot, a nested ItemEditorPopover for an occupied one. */
    private void openContentsSlot(int index) {
        if (activeContentsSlot == index) return; // already open
        ItemSpec existing = current().containerContents().get(index);
        // An empty cell opens an item picker to fill it; an occupied one opens a full editor for
        // that stack.
        PopoverHost.PopoverContent sheet = existing == null
                ? contentsSlotPicker(index) : contentsSlotEditor(index, existing);
        float s = s();
        float stride = (SLOT_SIZE + SLOT_GAP) * s, slot = SLOT_SIZE * s;
        // The anchor matches the drawn cell, so the sheet grows out of that cell.
        LiquidRect anchor = new LiquidRect(contentsGridX + (index % CONTAINER_COLUMNS) * stride,
                contentsGridY + (index / CONTAINER_COLUMNS) * stride, slot, slot, SLOT_RADIUS * s);
        activeTrigger = null; // the cell has no button to fade out
        activeContentsSlot = index;
        activeContentsFade = 1f;
        // Sheets favour the left side, like the NBT editor.
        openBeside(nbtHost, sheet, anchor, true);
    }

    private PopoverHost.PopoverContent contentsSlotPicker(int index) {
        // The title numbers slots from 1. No entry is marked as current, a pick writes a new
        // ItemSpec of that id into the slot, and closing the sheet releases the cell.
        return new CataloguePickerPopover("Add to Slot " + (index + 1),
                InventoryOptionWidget.entriesFor(9), itemId -> false,
                itemId -> writeContentsSlot(index, new ItemSpec(itemId)), true, nbtHost::close,
                () -> releaseContentsSlot(index), () -> InventoryOptionWidget.clearOriginStyle(nbtHost.panelLayer(), uiScale),
                uiScale, nbtHost.panelLayer())
                .withFixedTriggerHandoff((g, handoff) -> trackContentsHandoff(index, handoff));
    }

    // handoffRides=false: the cell is not itself the sheet's visible shell.
    private PopoverHost.PopoverContent contentsSlotEditor(int index, ItemSpec working) {
        // Edits apply to the captured working spec and then write it back into the slot. Remove
        // clears the slot and closes the host. The nested editor's own hosts sit 10 and 20 layers
        // above the NBT host, so its sheets draw over it.
        return new ItemEditorPopover(() -> working,
                mutation -> { mutation.accept(working); writeContentsSlot(index, working); },
                () -> { writeContentsSlot(index, null); nbtHost.close(); },
                nbtHost::close, () -> releaseContentsSlot(index),
                () -> InventoryOptionWidget.clearOriginStyle(nbtHost.panelLayer(), uiScale),
                index, uiScale, FadeKeys.next(),
                nbtHost.panelLayer(), nbtHost.panelLayer() + 10, nbtHost.panelLayer() + 20)
                .withFixedTriggerHandoff((g, handoff) -> trackContentsHandoff(index, handoff));
    }

    /** Keyed to the slot: a sheet closing for a slot other than the active one
     * must not reset the active cell. */
    private void releaseContentsSlot(int index) {
        // Resets only when the closing sheet belongs to the active slot, so a late close from an
        // earlier sheet leaves the current cell alone.
        if (activeContentsSlot == index) {
            activeContentsSlot = -1;
            activeContentsFade = 1f;
        }
    }

    private void trackContentsHandoff(int index, float handoff) {
        // Handoff progress is mirrored only while this index is still the active slot.
        if (activeContentsSlot == index) activeContentsFade = class_3532.method_15363(handoff, 0f, 1f);
    }

    /**
     * A null value empties the slot. Like dropContents, it rewrites the owner's list inside the
     * mutation.
     */
    private void writeContentsSlot(int index, ItemSpec value) {
        edit(owner -> {
            List<ItemSpec> contents = owner.containerContents();
            contents.set(index, value);
            owner.setContainerContents(contents);
        });
    }

    /**
     * Must add exactly what extractSections advances by. A mismatch would make maxScroll, the
     * thumb and preferredHeight disagree with what is drawn.
     */
    private float bodyContentHeight() {
        float s = s();
        int rows = propertyRowCount();
        // Properties card, then the name, Lore and Enchantments sections. A
        // card with no rows drops its height AND the following SECTION_GAP.
        float h = rows == 0 ? 0f : rows * ROW_H * s + SECTION_GAP * s;
        // Name section: label, field, then the palette row.
        h += sectionLabelHeight() + ENTRY_H * s + ENTRY_GAP * s + 13f * s;
        h += SECTION_GAP * s + sectionHeaderHeight()
                + (loreCount() == 0 ? captionHeight() : loreCount() * ENTRY_STRIDE * s);
        h += SECTION_GAP * s + sectionHeaderHeight()
                + (enchantCount() == 0 ? captionHeight() : enchantCount() * ENTRY_STRIDE * s);
        // The container section exists only for container items; its
        // fixed-size 9x3 grid scrolls with the body like the other sections.
        if (showsContents()) h += SECTION_GAP * s + containerSectionHeight();
        // NBT edit row.
        h += SECTION_GAP * s + 16f * s;
        // A trailing gap so the NBT pill does not sit flush against the body clip when scrolled to
        // the bottom.
        return h + ENTRY_GAP * s;
    }

    private float sectionLabelHeight() {
        return (SECTION_LABEL_SIZE + 6f) * s();
    }

    private float sectionHeaderHeight() {
        // A header is at least as tall as its round button, plus SECTION_HEADER_GAP before the
        // first row.
        return Math.max(sectionLabelHeight(), BUTTON_SIZE * s()) + SECTION_HEADER_GAP * s();
    }

    private float captionHeight() {
        return (CAPTION_SIZE + 6f) * s();
    }

    private float headHeight() {
        // Fixed head height, covering the 28-unit icon row, the 6-unit gap and the 16-unit pills,
        // with some spare space.
        return 58f * s();
    }

    // ---- host callbacks ----

    /** The card is fixed-width; only the height varies with the content. */
    @Override
    public int preferredWidth() {
        return Math.round(WIDTH * s());
    }

    @Override
    // The body is capped at MAX_BODY_HEIGHT and scrolls beyond it.
    public int preferredHeight() {
        // Example at scale 1 with 400 units of content: the body is capped at 250 and the height
        // is ceil(14 + 58 + 250 + 14) = 336.
        float body = Math.min(MAX_BODY_HEIGHT * s(), bodyContentHeight());
        return (int) Math.ceil(PAD * s() + headHeight() + body + PAD * s());
    }

    @Override
    public boolean growFromTop() {
        // Reported to the host as true: the panel grows from its top edge.
        return true;
    }

    /** The style the panel grows out of, or null when none is supplied. */
    @Override
    public GlassStyle originStyle() {
        // Null when no origin style supplier was given.
        return originStyle == null ? null : originStyle.get();
    }

    @Override
    public boolean bridged() {
        return false;
    }

    @Override
    public float lensScale() {
        // Fixed lens scale reported to the host.
        return 0.6f;
    }

    @Override
    public void onClosed() {
        if (onClosedCallback != null) onClosedCallback.run();
    }

    // ---- extraction ----

    /** Registers the trigger-button label fill drawn during the handoff. */
    public ItemEditorPopover withTriggerHandoff(BiConsumer<WLGraphics2D, Float> drawer) {
        // Leaves handoffRides as it is (true by default).
        this.triggerHandoff = drawer;
        return this;
    }

    /** Like {@link #withTriggerHandoff}, but the handoff does not ride with
     * the popover. */
    public ItemEditorPopover withFixedTriggerHandoff(BiConsumer<WLGraphics2D, Float> drawer) {
        this.triggerHandoff = drawer;
        this.handoffRides = false;
        return this;
    }

    @Override
    public boolean handoffRides() {
        // False only after withFixedTriggerHandoff.
        return handoffRides;
    }

    @Override
    public boolean hasTriggerHandoff() {
        return triggerHandoff != null;
    }

    @Override
    public void extractTriggerHandoff(WLGraphics2D graphics, float handoff) {
        // Does nothing when no drawer has been registered.
        if (triggerHandoff != null) triggerHandoff.accept(graphics, handoff);
    }

    @Override
    public void onCloseBegan() {
        // The nested popovers close as soon as this one starts closing.
        pickerHost.close();
        nbtHost.close();
    }

    @Override
    public void extract(WLGraphics2D graphics, int panelX, int panelY, int panelW, int panelH,
                        int mouseX, int mouseY, float dt, float alpha) {
        // Panel geometry is kept for openBeside, sideRoom and the input handlers, which run
        // between frames.
        lastPanelX = panelX;
        lastPanelY = panelY;
        // Recorded here because the carried stack is drawn later in this frame at the mouse
        // position.
        contentsMouseX = mouseX;
        contentsMouseY = mouseY;
        lastPanelW = panelW;
        lastPanelH = panelH;
        float s = s();
        Matrix3x2fStack pose = graphics.pose();
        float cx = panelX + panelW / 2f;
        // Scaled frame delta handed to slider, toggle and glide animations.
        float raw = dt / 20f;

        // Runs before any section draws, so sliders for a changed item are rebuilt with the new
        // ranges before use.
        syncControls();
        // Both nested hosts draw with the scissor lifted, so their sheets can extend beyond this
        // panel.
        extractNestedHost(graphics, pickerHost, mouseX, mouseY, dt);
        extractNestedHost(graphics, nbtHost, mouseX, mouseY, dt);
        // Triggers skip their own content while their nested popover is on
        // screen — the host-drawn label carries their fill through the handoff.
        if (!pickerHost.isOpen() && !nbtHost.isOpen()) {
            // With both hosts closed, the trigger and the grid cell draw their own content again
            // at full opacity.
            activeTrigger = null;
            activeContentsSlot = -1;
            activeContentsFade = 1f;
        }

        float headTop = panelY + PAD * s;
        // Stage 0 reveals the head, scaled around the icon row's center.
        float t = Materialize.enter(pose, Materialize.stagger(alpha, 0, SECTIONS),
                cx, headTop + ICON_SIZE * s / 2f, s);
        extractHead(graphics, panelX, headTop, panelW, t);
        Materialize.exit(pose);
        /* The head pills sit a gap under the head. */
        float actionsY = headTop + (ICON_SIZE + 6f) * s;
        // Stage 1 reveals the pills, scaled around their center line.
        t = Materialize.enter(pose, Materialize.stagger(alpha, 1, SECTIONS),
                cx, actionsY + 16f * s / 2f, s);
        extractActions(graphics, panelX, actionsY, panelW, mouseX, mouseY, dt, t);
        Materialize.exit(pose);

        // Stage 2 reveals the body. It also gets raw so its controls animate at frame speed.
        extractBody(graphics, panelX, panelY, panelW, panelH, mouseX, mouseY, dt, raw,
                Materialize.stagger(alpha, 2, SECTIONS));
    }

    /** Draws a nested host with the current scissor lifted, then restores it. */
    private void extractNestedHost(WLGraphics2D graphics, PopoverHost host,
                                   int mouseX, int mouseY, float dt) {
        // The caller's scissor is saved and re-enabled afterwards, so drawing after the hosts
        // stays clipped. It stays disabled if there was none.
        WLRect outer = graphics.scissor();
        graphics.disableScissor();
        host.extract(graphics, mouseX, mouseY, dt);
        if (outer != null) {
            graphics.enableScissor(outer.left(), outer.top(),
                    outer.left() + outer.width(), outer.top() + outer.height());
        }
    }

    private void extractHead(WLGraphics2D graphics, int panelX, float top, int panelW, float alpha) {
        float s = s();
        ItemSpec item = current();
        float iconSize = ICON_SIZE * s;
        float x0 = panelX + PAD * s;
        // The well is the theme shadow at 22%, then multiplied by the stage alpha.
        int well = ColorUtils.withAlpha(ColorUtils.withAlpha(Theme.get().shadowColor(), 0.22f), alpha);
        graphics.fillRoundedGradient(x0, top, x0 + iconSize, top + iconSize, well, well, well, well, 6f * s);
        // The model is inset 3 units inside the well on every side.
        ItemModels.extractOrFallback(graphics, item, x0 + 3f * s, top + 3f * s,
                iconSize - 6f * s, panelLayer, alpha);

        float textX = x0 + iconSize + 8f * s;
        float textRight = panelX + panelW - PAD * s;
        float titleSize = OptionRowWidget.LABEL_SIZE * s;
        float subSize = CAPTION_SIZE * s;
        // Truncated to the space between the icon and the right padding.
        String title = Fonts.SFPRO_DISPLAY.truncate(item.displayName(), titleSize, textRight - textX);
        // A custom name takes its color from its own formatting codes; otherwise the standard
        // label color is used.
        int titleColor = item.hasCustomName() ? LegacyText.colorOf(item.getCustomName(), OptionRowWidget.LABEL_COLOR()) : OptionRowWidget.LABEL_COLOR();
        float titleBaseline = top + iconSize * 0.42f;
        Fonts.SFPRO_DISPLAY_BOLD.extract(graphics, title, textX,
                Fonts.SFPRO_DISPLAY_BOLD.topForBaseline(titleBaseline, titleSize), titleSize, ColorUtils.withAlpha(titleColor, alpha));
        // Shows "slotName · itemId", or just the id when the slot has no name.
        String subtitle = slotName == null || slotName.isEmpty() ? item.getItemId() : slotName + " · " + item.getItemId();
        Fonts.SFPRO_DISPLAY.extract(graphics,
                Fonts.SFPRO_DISPLAY.truncate(subtitle, subSize, textRight - textX),
                textX, Fonts.SFPRO_DISPLAY.topForBaseline(top + iconSize * 0.82f, subSize), subSize,
                ColorUtils.withAlpha(style().tertiaryLabel(), alpha));
    }

    private void extractActions(WLGraphics2D graphics, int panelX, float y, int panelW,
                                int mouseX, int mouseY, float dt, float alpha) {
        float s = s();
        float h = 16f * s;
        float x0 = panelX + PAD * s;
        float x1 = panelX + panelW - PAD * s;
        float gap = BUTTON_GAP * s;
        // The pills split the width. At scale 1 the inner width is 252, so each pill is (252 - 6)
        // / 2 = 123 wide.
        float half = (x1 - x0 - gap) / 2f;
        layoutPill(changeItemButton, x0, y, half, h, alpha);
        layoutPill(removeItemButton, x0 + half + gap, y, half, h, alpha);
        // While a picker opened from one of these pills is handing off, extractTrigger skips that
        // pill's own drawing.
        extractTrigger(graphics, changeItemButton, mouseX, mouseY, dt);
        extractTrigger(graphics, removeItemButton, mouseX, mouseY, dt);
    }

    private void extractBody(WLGraphics2D graphics, int panelX, int panelY, int panelW, int panelH,
                             int mouseX, int mouseY, float dt, float raw, float alpha) {
        float s = s();
        // The body starts under the top padding and the fixed head.
        float top = panelY + PAD * s + headHeight();
        float bottom = panelY + panelH - PAD * s;
        // Too little room: nothing is drawn and last frame's geometry stays in place.
        if (bottom - top <= 1f) return;
        this.lastBodyTop = top;
        // The scroll clip lifts slightly above the body top and runs to the
        // panel's bottom edge.
        this.lastBodyClipTop = top - BODY_CLIP_LIFT * s;
        this.lastBodyHeight = bottom - top;
        this.lastBodyClipBottom = panelY + panelH;
        // The scrollbar sits just outside the content's right padding.
        this.lastThumbX = panelX + panelW - PAD * s + SCROLLBAR_GAP * s;

        float max = maxScroll();
        // The target is brought back within 0 and max every frame, because an edit can shrink the
        // content below the current offset.
        scrollTarget = class_3532.method_15363(scrollTarget, 0f, max);
        // While dragging, the thumb follows the cursor directly.
        scrollY = draggingThumb ? scrollTarget
                : class_3532.method_15363(glide.step(scrollY, scrollTarget, SCROLL_GLIDE_SPEED, raw), 0f, max);

        // Clips from just above the body to the panel bottom. finally disables the scissor even if
        // a section throws.
        graphics.enableScissor(panelX, Math.round(lastBodyClipTop), panelX + panelW, Math.round(lastBodyClipBottom));
        try {
            // Sections shift up by the displayed scroll offset.
            extractSections(graphics, panelX, panelW, top - ScrollGlide.shown(scrollY), mouseX, mouseY, dt, raw, alpha);
        } finally {
            graphics.disableScissor();
        }
        // Drawn after the scissor is disabled, so the ghost and the carried stack can leave the
        // body's clip.
        extractContentsDragGhost(graphics, alpha);
        extractContentsCarried(graphics, alpha);
        extractScrollbar(graphics, alpha);
    }

    private void extractSections(WLGraphics2D graphics, int panelX, int panelW, float y,
                                 int mouseX, int mouseY, float dt, float raw, float alpha) {
        float s = s();
        float x0 = panelX + PAD * s;
        float x1 = panelX + panelW - PAD * s;
        float cy = y;
        float bottom = extractPropertiesCard(graphics, x0, x1, cy, mouseX, mouseY, dt, raw, alpha);
        // When the properties card returned y unchanged (no rows), no gap is added, matching
        // bodyContentHeight.
        cy = bottom > cy ? bottom + SECTION_GAP * s : bottom;
        cy = extractNameSection(graphics, x0, x1, cy, mouseX, mouseY, dt, alpha);
        cy += SECTION_GAP * s;
        cy = extractLoreSection(graphics, x0, x1, cy, mouseX, mouseY, dt, alpha);
        cy += SECTION_GAP * s;
        cy = extractEnchantSection(graphics, x0, x1, cy, mouseX, mouseY, dt, raw, alpha);
        if (showsContents()) {
            cy += SECTION_GAP * s;
            // Only container items get this section; otherwise cy moves straight to the NBT pill.
            cy = extractContentsSection(graphics, x0, x1, cy, mouseX, mouseY, raw, alpha);
        }
        contentsGridX = x0;
        // Derived from the grid's bottom and recorded after drawing, so the next input events
        // hit-test this frame's cell positions.
        contentsGridY = cy - containerGridHeight();
        // The NBT pill closes the body, left-aligned.
        cy += SECTION_GAP * s;
        extractNbtButton(graphics, x0, x1, cy, mouseX, mouseY, dt, alpha);
    }

    private void extractNbtButton(WLGraphics2D graphics, float x0, float x1, float y,
                                  int mouseX, int mouseY, float dt, float alpha) {
        float s = s();
        float h = 16f * s;
        // Auto-width from the label's font metric.
        float textSize = Math.max(Type.CAPTION2.size() * s, h * 0.46f);
        // Label width plus 14 units of padding. The pill grows with its label.
        float w = Fonts.SFPRO_DISPLAY.width(editNbtButton.getLabel(), textSize) + 14f * s;
        layoutPill(editNbtButton, x0, y, w, h, alpha);
        // Trigger: the editor opens out of the pill itself.
        extractTrigger(graphics, editNbtButton, mouseX, mouseY, dt);
    }

    /** Count, durability and the unbreakable toggle as one unified card of
     * stacked key/value rows, each split by a hairline: key left, control
     * right (slider track+field, or the toggle). Rows that do not apply to the
     * item are absent. */
    private float extractPropertiesCard(WLGraphics2D graphics, float x0, float x1, float y,
                                        int mouseX, int mouseY, float dt, float raw, float alpha) {
        float s = s();
        float rowH = ROW_H * s;
        int rows = propertyRowCount();
        // Returns y unchanged when no rows apply; extractSections uses that to drop the following
        // gap.
        if (rows == 0) return y;
        float cardH = rows * rowH;
        graphics.glass().dimensions(x0, y, x1 - x0, cardH).cornerRadius(CARD_RADIUS * s)
                .style(cardStyle.scaled(s).opacity(alpha)).extract();

        // Hairlines only between rows: a card of n rows draws n - 1 dividers, inset 10 units from
        // each side.
        float hair = WLScreen.hairlinePx();
        float dividerInset = 10f * s;
        for (int i = 1; i < rows; i++) {
            float ly = y + i * rowH;
            graphics.fill(x0 + dividerInset, ly, x1 - dividerInset, ly + hair,
                    ColorUtils.withAlpha(style().separator(), alpha), null);
        }

        float labelSize = Type.SUBHEADLINE.size() * s;
        float keyX = x0 + dividerInset;
        float rightEdge = x1 - dividerInset;
        // Controls span from 42% of the card width to the right inset; the keys take the space to
        // the left.
        float valueX = x0 + (x1 - x0) * 0.42f;
        float rowY = y;
        // Rows follow the same order and predicates as propertyRowCount, so the card height
        // matches the rows drawn.
        if (showsCount()) {
            extractRowLabel(graphics, "Count", keyX, rowY, rowH, labelSize, alpha);
            countSlider().extractInRow(graphics, raw, valueX, rightEdge, rowY, rowH,
                    alpha, mouseX, mouseY, dt);
            rowY += rowH;
        }
        if (showsDurability()) {
            extractRowLabel(graphics, "Durability", keyX, rowY, rowH, labelSize, alpha);
            durabilitySlider().extractInRow(graphics, raw, valueX, rightEdge, rowY, rowH,
                    alpha, mouseX, mouseY, dt);
            rowY += rowH;
        }
        if (showsUnbreakable()) {
            extractRowLabel(graphics, "Unbreakable", keyX, rowY, rowH, labelSize, alpha);
            unbreakableToggle.extract(graphics, raw, alpha, rightEdge, rowY, rowH);
            rowY += rowH;
        }
        return y + cardH;
    }

    private float extractNameSection(WLGraphics2D graphics, float x0, float x1, float y,
                                     int mouseX, int mouseY, float dt, float alpha) {
        float s = s();
        float dy = extractSectionLabel(graphics, "Display Name", x0, y, alpha);
        // Synced every frame so edits made elsewhere show up in the field.
        nameField.syncText(current().getCustomName());
        nameField.extract(graphics, x0, dy, x1 - x0, ENTRY_H * s, mouseX, mouseY, dt, alpha, true, true);
        // Requests the text cursor only while the pointer is over the field.
        WLRenderSystem.cursors().requestIf(nameField.isOver(mouseX, mouseY), Cursors.Cursor.TEXT);
        dy += ENTRY_H * s + ENTRY_GAP * s;
        extractColorPalette(graphics, x0, dy, mouseX, mouseY, alpha);
        // Leaves the 13-unit palette row that bodyContentHeight reserves.
        return dy + 13f * s;
    }

    /** The color swatches plus a reset swatch in one row. Clicks insert the
     * color code into the targeted field at its caret. */
    private void extractColorPalette(WLGraphics2D graphics, float x0, float y,
                                     int mouseX, int mouseY, float alpha) {
        float s = s();
        float size = SWATCH_SIZE * s;
        // Recorded for paletteClicked, which hit-tests against last frame's palette.
        paletteX = x0;
        paletteY = y;
        float stride = size + SWATCH_GAP * s;
        java.util.List<LegacyText.Swatch> swatches = LegacyText.colorSwatches();
        for (int i = 0; i < swatches.size(); i++) {
            float sx = x0 + i * stride;
            boolean hovered = mouseX >= sx && mouseX < sx + size && mouseY >= y && mouseY < y + size;
            WLRenderSystem.cursors().requestIf(hovered, Cursors.Cursor.POINTER);
            // A hovered swatch grows by one unit on every side.
            int color = ColorUtils.withAlpha(swatches.get(i).argb(), alpha);
            float pop = hovered ? 1f * s : 0f;
            // The corner radius is 30% of the grown size, so a hovered swatch keeps its rounded
            // shape.
            graphics.fillRoundedGradient(sx - pop, y - pop, sx + size + pop, y + size + pop,
                    color, color, color, color, (size + pop * 2f) * 0.3f);
        }
        // The reset swatch inserts the reset code.
        float rx = x0 + swatches.size() * stride;
        boolean resetHovered = mouseX >= rx && mouseX < rx + size && mouseY >= y && mouseY < y + size;
        WLRenderSystem.cursors().requestIf(resetHovered, Cursors.Cursor.POINTER);
        int resetColor = ColorUtils.withAlpha(
                ColorUtils.withAlpha(style().label(), resetHovered ? 0.50f : 0.28f), alpha);
        graphics.fillRoundedGradient(rx, y, rx + size, y + size,
                resetColor, resetColor, resetColor, resetColor, size * 0.3f);
        /* The glyph is a PLUS rotated by 45 degrees. */
        float markSize = size * 0.50f;
        Icons.PLUS.extractCentered(graphics, rx + size / 2f, y + size / 2f, markSize,
                ColorUtils.withAlpha(style().label(), alpha), 45f);
    }

    private float extractLoreSection(WLGraphics2D graphics, float x0, float x1, float y,
                                     int mouseX, int mouseY, float dt, float alpha) {
        float s = s();
        java.util.List<String> lore = current().getLore();
        // Run before the loop so loreFields.get(i) and loreRemoveButtons.get(i) exist for every
        // line.
        syncLoreControls(lore.size());
        float buttonSize = BUTTON_SIZE * s;

        extractSectionHeader(graphics, "Lore", x0, x1, y, addLoreButton,
                Icons.PLUS, 0f, lore.size() < 256, mouseX, mouseY, dt, alpha);
        float dy = y + sectionHeaderHeight();
        if (lore.isEmpty()) {
            extractCaption(graphics, "No lore lines", x0, dy, alpha);
            return dy + captionHeight();
        }
        // The field stops short of the remove button and its gap.
        float fieldX1 = x1 - buttonSize - BUTTON_GAP * s;
        for (int i = 0; i < lore.size(); i++) {
            TextFieldControl field = loreFields.get(i);
            field.syncText(lore.get(i));
            field.extract(graphics, x0, dy, fieldX1 - x0, ENTRY_H * s, mouseX, mouseY, dt, alpha, true, true);
            WLRenderSystem.cursors().requestIf(field.isOver(mouseX, mouseY), Cursors.Cursor.TEXT);
            WLButton removeButton = loreRemoveButtons.get(i);
            layoutRoundButton(removeButton, fieldX1 + BUTTON_GAP * s, dy + (ENTRY_H * s - buttonSize) / 2f, buttonSize, alpha);
            graphics.widget(removeButton, mouseX, mouseY, dt);
            extractButtonIcon(graphics, Icons.MINUS, removeButton, alpha, 0f);
            dy += ENTRY_STRIDE * s;
        }
        // Drops the last row's trailing gap, matching the n * stride - gap height.
        return dy - ENTRY_GAP * s;
    }

    private float extractEnchantSection(WLGraphics2D graphics, float x0, float x1, float y,
                                        int mouseX, int mouseY, float dt, float raw, float alpha) {
        float s = s();
        // A LinkedHashMap copy keeps the source map's order and gives syncing and drawing one
        // fixed snapshot for this frame.
        java.util.Map<String, Integer> enchantments = new java.util.LinkedHashMap<>(current().getEnchantments());
        syncEnchantControls(enchantments);
        extractSectionHeader(graphics, "Enchantments", x0, x1, y, addEnchantButton,
                Icons.PLUS, 0f, true, mouseX, mouseY, dt, alpha);
        float dy = y + sectionHeaderHeight();
        if (enchantments.isEmpty()) {
            // Unavailability shows inline.
            extractCaption(graphics, ItemSpec.enchantmentRegistry() == null
                    ? "Enchantments are unavailable right now" : "No enchantments", x0, dy, alpha);
            return dy + captionHeight();
        }
        float buttonSize = BUTTON_SIZE * s;
        float rowH = ENTRY_H * s;
        float labelSize = Type.SUBHEADLINE.size() * s;
        for (java.util.Map.Entry<String, Integer> entry : enchantments.entrySet()) {
            String id = entry.getKey();
            float removeX = x1 - buttonSize;
            float levelW = 34f * s;
            // Example at scale 1: removeX = x1 - 14 and levelX = x1 - 14 - 6 - 34 = x1 - 54.
            float levelX = removeX - BUTTON_GAP * s - levelW;
            // The name truncates against the level field. An over-max level
            // appends the vanilla maximum and tints the name with the accent.
            int vanillaMax = ItemSpec.enchantmentMaxLevel(id);
            String name = ItemSpec.enchantmentDisplayName(id);
            // Example: level 7 on an enchantment with vanilla max 5 reads "name  (max 5)" in the
            // accent color.
            String label = entry.getValue() > vanillaMax ? name + "  (max " + vanillaMax + ")" : name;
            Fonts.SFPRO_DISPLAY.extract(graphics,
                    Fonts.SFPRO_DISPLAY.truncate(label, labelSize, levelX - BUTTON_GAP * s - x0),
                    x0, Fonts.SFPRO_DISPLAY.topForBaseline(dy + rowH / 2f + labelSize * 0.59043f * 0.5f, labelSize),
                    labelSize, ColorUtils.withAlpha(
                            entry.getValue() > vanillaMax ? style().accent() : style().label(), alpha));
            // The field and button exist because syncEnchantControls ran on this same snapshot.
            TextFieldControl levelField = enchantLevelFields.get(id);
            // Pushes the stored level back into the field each frame, so a malformed entry shows
            // the last good level.
            levelField.syncText(String.valueOf(entry.getValue()));
            levelField.extract(graphics, levelX, dy, levelW, rowH, mouseX, mouseY, dt, alpha, true, true);
            WLRenderSystem.cursors().requestIf(levelField.isOver(mouseX, mouseY), Cursors.Cursor.TEXT);
            WLButton removeButton = enchantRemoveButtons.get(id);
            layoutRoundButton(removeButton, removeX, dy + (rowH - buttonSize) / 2f, buttonSize, alpha);
            graphics.widget(removeButton, mouseX, mouseY, dt);
            extractButtonIcon(graphics, Icons.MINUS, removeButton, alpha, 0f);
            dy += ENTRY_STRIDE * s;
        }
        return dy - ENTRY_GAP * s;
    }

    private float extractSectionLabel(WLGraphics2D graphics, String text, float x, float y, float alpha) {
        float size = SECTION_LABEL_SIZE * s();
        // Labels are upper-cased with Locale.ROOT; the baseline sits one label size below y.
        Fonts.SFPRO_DISPLAY.extract(graphics, text.toUpperCase(java.util.Locale.ROOT), x,
                Fonts.SFPRO_DISPLAY.topForBaseline(y + size, size), size, ColorUtils.withAlpha(style().label(), alpha));
        return y + sectionLabelHeight();
    }

    private void extractSectionHeader(WLGraphics2D graphics, String text, float x0, float x1, float y,
                                      WLButton trigger, Icons.Icon icon, float rotation, boolean enabled,
                                      int mouseX, int mouseY, float dt, float alpha) {
        extractSectionLabel(graphics, text, x0, y, alpha);
        float size = BUTTON_SIZE * s();
        // Centered on the label's height, and dimmed to 40% when disabled.
        layoutRoundButton(trigger, x1 - size, y + (sectionLabelHeight() - size) / 2f, size, enabled ? alpha : alpha * 0.4f);
        // field_22763 receives the enabled flag. bodyClicked checks it before letting the add-lore
        // button act.
        trigger.field_22763 = enabled;
        // The icon is drawn only when the trigger drew itself. During its handoff the picker's
        // handoff drawer supplies the glyph.
        if (extractTrigger(graphics, trigger, mouseX, mouseY, dt)) {
            extractButtonIcon(graphics, icon, trigger, enabled ? alpha : alpha * 0.4f, rotation);
        }
    }

    private void extractCaption(WLGraphics2D graphics, String text, float x, float y, float alpha) {
        float size = CAPTION_SIZE * s();
        Fonts.SFPRO_DISPLAY.extract(graphics, text, x,
                Fonts.SFPRO_DISPLAY.topForBaseline(y + size, size), size,
                ColorUtils.withAlpha(style().tertiaryLabel(), alpha));
    }

    /** A key/value row's key: body label, vertically centered. */
    private void extractRowLabel(WLGraphics2D graphics, String text, float x, float rowY,
                                 float rowH, float size, float alpha) {
        // Cap height from the 0.59043 factor. Centering the cap in the row places the baseline
        // half a cap below the row middle.
        float cap = size * 0.59043f;
        Fonts.SFPRO_DISPLAY.extract(graphics, text, x,
                Fonts.SFPRO_DISPLAY.topForBaseline(rowY + rowH / 2f + cap * 0.5f, size), size,
                ColorUtils.withAlpha(style().label(), alpha));
    }

    /** Host-drawn label for a trigger pill during the handoff. Centered the
     * way the button centers its own label, and stretched with the button's
     * press. Skipped when the pill has no label. */
    private void extractTriggerLabel(WLGraphics2D graphics, WLButton trigger, float fade) {
        String text = trigger.getLabel();
        if (text == null || text.isEmpty()) return;
        // Same size formula as layoutPill, so the host-drawn label matches the button's own.
        float size = Math.max(Type.CAPTION2.size() * s(), trigger.method_25364() * 0.46f);
        float textWidth = Fonts.SFPRO_DISPLAY.width(text, size);
        float cap = size * 0.59043f;
        float centerX = trigger.method_46426() + trigger.method_25368() / 2f;
        float centerY = trigger.method_46427() + trigger.method_25364() / 2f;
        // Pixelated sizes snap to pixel centers; other sizes center by measured width and
        // baseline.
        boolean pixel = Fonts.SFPRO_DISPLAY.pixelated(size);
        float textX = pixel
                ? Fonts.SFPRO_DISPLAY.leftForPixelCenter(centerX, text, size)
                : centerX - textWidth / 2f;
        float textY = pixel
                ? Fonts.SFPRO_DISPLAY.topForPixelCenter(centerY, size)
                : Fonts.SFPRO_DISPLAY.topForBaseline(centerY + cap * 0.5f, size);
        // Drawing inside stretchContent lets the label follow the button's press deformation.
        trigger.stretchContent(() -> Fonts.SFPRO_DISPLAY.extract(graphics, text,
                textX, textY, size, ColorUtils.withAlpha(style().label(), fade)));
    }

    /** Renders a trigger button, or — while its nested popover hands off from
     * it — skips its own content and lets the host-drawn label carry the fill. */
    private boolean extractTrigger(WLGraphics2D graphics, WLButton trigger, int mouseX, int mouseY, float dt) {
        // The active trigger only settles its interaction state. Returning false tells callers to
        // skip its icon too.
        if (trigger == activeTrigger) {
            trigger.settleInteraction();
            return false;
        }
        graphics.widget(trigger, mouseX, mouseY, dt);
        return true;
    }

    /** Places a pill button and sizes its corner radius and label text. */
    private void layoutPill(WLButton trigger, float x, float y, float w, float h, float alpha) {
        // Bounds are rounded to whole units and kept at least 1, so a collapsed layout still has a
        // valid size.
        trigger.method_46421(Math.round(x));
        trigger.method_46419(Math.round(y));
        trigger.method_25358(Math.max(1, Math.round(w)));
        trigger.method_53533(Math.max(1, Math.round(h)));
        trigger.method_25350(alpha);
        // Corner radius is 35% of the shorter side; a 123 x 16 pill gets 5.6.
        trigger.setCornerRadius(Math.min(w, h) * 0.35f);
        trigger.setTextSize(Math.max(Type.CAPTION2.size() * s(), h * 0.46f));
    }

    /** Places a round add/remove sub-button, faded WITH its field or header. */
    private void layoutRoundButton(WLButton button, float x, float y, float size, float alpha) {
        button.method_46421(Math.round(x));
        button.method_46419(Math.round(y));
        button.method_25358(Math.max(1, Math.round(size)));
        button.method_53533(Math.max(1, Math.round(size)));
        button.method_25350(alpha);
        // A radius of half the side makes the button a circle.
        button.setCornerRadius(size / 2f);
    }

    /**
     * Returns this so a call can be chained onto construction.
     */
    public ItemEditorPopover style(PopoverStyle style) {
        this.style = style;
        return this;
    }

    @Override
    public PopoverStyle style() {
        // Falls back to the default style when none was set.
        return style == null ? PopoverStyle.getDefault() : style;
    }

    private void extractButtonIcon(WLGraphics2D graphics, Icons.Icon icon, WLButton button, float alpha, float rotation) {
        // Uses the shorter side, so non-square buttons still get a glyph that fits.
        float size = Math.min(button.method_25368(), button.method_25364()) * ICON_RATIO;
        float centerX = button.method_46426() + button.method_25368() / 2f;
        float centerY = button.method_46427() + button.method_25364() / 2f;
        // The glyph rides the press animation like the drawn label does.
        button.stretchContent(() -> icon.extractCentered(graphics, centerX, centerY, size,
                ColorUtils.withAlpha(style().label(), alpha), rotation));
    }

    // ---- scrollbar ----

    private void extractScrollbar(WLGraphics2D graphics, float reveal) {
        float thumbHeight = thumbHeight();
        // A thumb height of 0 means nothing overflows, so no bar is drawn.
        if (thumbHeight <= 0f) return;
        float barW = SCROLLBAR_W * s();
        float thumbY = thumbY();
        // The color comes from the style and depends on whether the thumb is being dragged.
        int color = ColorUtils.withAlpha(style().scrollbar(draggingThumb), reveal);
        graphics.fillRoundedGradient(lastThumbX, thumbY, lastThumbX + barW, thumbY + thumbHeight,
                color, color, color, color, barW / 2f);
    }

    private float maxScroll() {
        // Example: 400 units of content in a 250 body allow 150 of scroll. Content shorter than
        // the body gives 0.
        return Math.max(0f, bodyContentHeight() - lastBodyHeight);
    }

    private float thumbHeight() {
        float content = bodyContentHeight();
        // Zero before the first body layout, and when content exceeds the body by at most half a
        // unit, so rounding never shows a bar.
        if (lastBodyHeight <= 0f || content <= lastBodyHeight + 0.5f) return 0f;
        // Proportional height with a 14-unit minimum: a 250 body over 500 of content gives 125.
        return Math.max(14f * s(), lastBodyHeight * (lastBodyHeight / content));
    }

    private float thumbY() {
        float max = maxScroll();
        float ratio = max <= 0f ? 0f : class_3532.method_15363(scrollY / max, 0f, 1f);
        // Example: scrollY 75 of max 150 in a 250 body with a 125 thumb puts the thumb top 62.5
        // below the body top.
        return lastBodyTop + Math.max(0f, lastBodyHeight - thumbHeight()) * ratio;
    }

    private boolean isOverThumb(double mouseX, double mouseY) {
        float thumbHeight = thumbHeight();
        if (thumbHeight <= 0f) return false;
        float grab = SCROLLBAR_GRAB * s();
        float thumbY = thumbY();
        // Horizontally widened by the grab margin on both sides; vertically limited to the thumb
        // itself.
        return mouseX >= lastThumbX - grab && mouseX <= lastThumbX + SCROLLBAR_W * s() + grab
                && mouseY >= thumbY && mouseY < thumbY + thumbHeight;
    }

    // ---- control synchronization ----

    private void syncControls() {
        String itemId = current().getItemId();
        // slidersItemId starts null, so the first frame records the id. Changing the item drops
        // both sliders for rebuild with new ranges.
        if (!itemId.equals(slidersItemId)) {
            slidersItemId = itemId;
            durabilitySlider = null;
            countSlider = null;
        }
    }

    private SliderControl countSlider() {
        if (countSlider == null) {
            // The range is 1 to max in steps of 1, with max read once at build time and floored at
            // 1.
            int max = Math.max(1, current().maxStackSize());
            // Reads the live count each frame and commits the rounded integer on change.
            countSlider = new SliderControl(() -> current().getCount(), 1.0, max, 1.0,
                    fadeKeyBase + 10, v -> edit(s -> s.setCount((int) Math.round(v))), true,
                    v -> String.valueOf(Math.round(v)), CARD_SLIDER, uiScale, controlLayer);
        }
        return countSlider;
    }

    /** Durability inverts damage: the model only stores damage, so the
     * displayed value is maxDamage - damage. */
    private SliderControl durabilitySlider() {
        if (durabilitySlider == null) {
            // max is captured by the lambdas below. A change of item id rebuilds the slider, so it
            // never outlives its item.
            int max = Math.max(1, current().maxDamage());
            // Example: maxDamage 250 with damage 50 shows 200. Setting 30 stores damage 220. The
            // display is floored at 1.
            durabilitySlider = new SliderControl(() -> Math.max(1, max - current().getDamage()),
                    1.0, max, 1.0,
                    fadeKeyBase + 15, v -> edit(s -> s.setDamage(max - (int) Math.round(v))), true,
                    v -> String.valueOf(Math.round(v)), CARD_SLIDER, uiScale, controlLayer);
        }
        return durabilitySlider;
    }

    /** One TextFieldControl and remove button per lore line, bound to the
     * line's index; surplus controls are dropped from the end. */
    private void syncLoreControls(int lines) {
        while (loreFields.size() < lines) {
            int index = loreFields.size();
            // The lambda captures index, so the field always writes its own line. New fields start
            // empty until extractLoreSection syncs their text.
            TextFieldControl field = new TextFieldControl("",
                    text -> edit(s -> s.setLoreLine(index, text)),
                    "Empty line", SearchBar.defaultStyle().layer(fieldLayer).fadeKey(FadeKeys.next()), uiScale);
            field.setMaxLength(128);
            loreFields.add(field);
            WLButton remove = WLButton.icon(0, 0, 1, 1,
                    b -> edit(s -> s.removeLoreLine(index)));
            remove.style().layer(buttonLayer).fadeKey(FadeKeys.next());
            loreRemoveButtons.add(remove);
        }
        while (loreFields.size() > lines) {
            loreFields.remove(loreFields.size() - 1);
            loreRemoveButtons.remove(loreRemoveButtons.size() - 1);
        }
    }

    /** Keyed by enchantment id: levels commit on every keystroke (a malformed
     * entry holds the last good level) and kept fields survive level edits. */
    private void syncEnchantControls(java.util.Map<String, Integer> enchantments) {
        // Controls for enchantments no longer applied are dropped first, so the maps never hold a
        // stale id.
        enchantLevelFields.keySet().removeIf(id -> !enchantments.containsKey(id));
        enchantRemoveButtons.keySet().removeIf(id -> !enchantments.containsKey(id));
        for (String id : enchantments.keySet()) {
            // Created once per id. Each keystroke commits through parseLevel, using the level
            // currently on the owner's spec as the fallback.
            enchantLevelFields.computeIfAbsent(id, key -> {
                TextFieldControl field = new TextFieldControl(
                        String.valueOf(current().getEnchantmentLevel(key)),
                        text -> edit(s -> s.setEnchantment(key,
                                parseLevel(text, s.getEnchantmentLevel(key)))),
                        "1", SearchBar.defaultStyle().layer(fieldLayer).fadeKey(FadeKeys.next()), uiScale);
                // Three characters are enough for the 255 cap in parseLevel.
                field.setMaxLength(3);
                return field;
            });
            enchantRemoveButtons.computeIfAbsent(id, key -> {
                WLButton remove = WLButton.icon(0, 0, 1, 1,
                        b -> edit(s -> s.removeEnchantment(key)));
                remove.style().layer(buttonLayer).fadeKey(FadeKeys.next());
                return remove;
            });
        }
    }

    /** The minimum is 1: enchantments come off via the remove button, never
     * level 0. Values above the vanilla maximum are accepted up to 255. */
    private static int parseLevel(String text, int fallback) {
        try {
            // Examples: "7" gives 7, "300" gives 255, and "0" or "-2" keep the fallback (at least
            // 1).
            int parsed = Integer.parseInt(text.trim());
            return parsed <= 0 ? Math.max(1, fallback)
                    : Math.min(255, parsed);
        } catch (NumberFormatException stillTyping) {
            // Text that is not a number, such as an empty field mid-edit, keeps the fallback
            // level, floored at 1.
            return Math.max(1, fallback);
        }
    }

    // ---- pickers ----

    /** Opens the item picker out of the Change Item pill. */
    private void openItemPicker() {
        // The current item id is marked as selected and a pick replaces the item id. The picker
        // grows out of the Change Item pill, and its handoff redraws that pill's label.
        openPicker(new CataloguePickerPopover("Change Item", InventoryOptionWidget.entriesFor(slot),
                itemId -> itemId.equals(current().getItemId()), itemId -> edit(s -> s.setItemId(itemId)),
                true, pickerHost::close, null,
                () -> pickerOriginStyle(changeItemButton), uiScale, pickerHost.panelLayer())
                .withTriggerHandoff((g, fade) -> extractTriggerLabel(g, changeItemButton, fade)),
                changeItemButton);
    }

    private void openEnchantPicker() {
        // Picking a row toggles that level: the applied level removes it.
        openPicker(new CataloguePickerPopover("Enchantments", enchantEntries,
                id -> current().getEnchantmentLevel(enchantIdOf(id)) == enchantLevelOf(id),
                id -> edit(s -> {
                    String enchant = enchantIdOf(id);
                    int level = enchantLevelOf(id);
                    // Example: with level 3 applied, picking id#3 sets 0 and picking id#5 sets 5.
                    s.setEnchantment(enchant, s.getEnchantmentLevel(enchant) == level ? 0 : level);
                }),
                false, pickerHost::close, null,
                () -> pickerOriginStyle(addEnchantButton), uiScale, pickerHost.panelLayer())
                        .withTriggerHandoff((g, fade) -> extractButtonIcon(g, Icons.PLUS, addEnchantButton, fade, 0f)),
                addEnchantButton);
    }

    private void openNbtEditor() {
        // Gets the raw spec, which may be null, not current(). Edits go through the same edit
        // routing as this panel.
        NbtEditorPopover editor = new NbtEditorPopover(
                this::currentOrNull, this::edit, nbtHost::close,
                () -> editNbtButton.style().scaled(uiScale).layer(nbtHost.panelLayer()),
                uiScale, nbtHost.panelLayer(), FadeKeys.next())
                .withTriggerHandoff((g, fade) -> extractTriggerLabel(g, editNbtButton, fade));
        // The editor opens beside this panel; it is narrowed to the wider side's
        // room when it would not fit there.
        int stageRoom = Math.max(sideRoom(true), sideRoom(false));
        // Narrowed only when neither side has room for its preferred width.
        if (stageRoom < editor.preferredWidth()) editor.limitWidth(stageRoom);
        // Anchored to the pill, with the left side tried first.
        openBeside(nbtHost, editor, editNbtButton, true);
    }

    private int sideRoom(boolean left) {
        int gap = Math.round(10f * s());
        int margin = Math.round(PopoverHost.screenMargin());
        // Example: on a 960-wide screen, a 280-wide panel at x 340 with gap 10 leaves 330 - margin
        // on each side.
        return left
                ? lastPanelX - gap - margin
                : class_310.method_1551().method_22683().method_4486()
                        - (lastPanelX + lastPanelW) - gap - margin;
    }

    /** The live spec, possibly null. */
    private ItemSpec currentOrNull() {
        // Unlike current(), returns null when the supplier has no item.
        return spec.get();
    }

    /** The picker's origin shape: the trigger's own style on the picker host's
     * panel layer. */
    private GlassStyle pickerOriginStyle(WLButton trigger) {
        // Scaled to the UI and moved onto the picker host's layer, so the picker grows out of the
        // trigger's shape.
        return trigger.style().scaled(uiScale).layer(pickerHost.panelLayer());
    }

    private void openPicker(CataloguePickerPopover picker, WLButton trigger) {
        // Pickers try the right side first; the NBT editor and slot sheets try the left.
        openBeside(pickerHost, picker, trigger, false);
    }

    private void openBeside(PopoverHost host, PopoverHost.PopoverContent content, WLButton trigger,
                            boolean favourLeft) {
        // Marked before opening, so the next frame skips the trigger's own drawing during the
        // handoff.
        activeTrigger = trigger;
        // The anchor copies the trigger's bounds and corner radius.
        openBeside(host, content, new LiquidRect(trigger.method_46426(), trigger.method_46427(),
                trigger.method_25368(), trigger.method_25364(), trigger.getCornerRadius()), favourLeft);
    }

    /** Anchors a nested popover to any LiquidRect — button or grid cell —
     * placed beside this panel and clamped inside the window. The favoured
     * side is tried first, then the other one; if neither fits, it is
     * centered on the panel. */
    private void openBeside(PopoverHost host, PopoverHost.PopoverContent content,
                            LiquidRect anchor, boolean favourLeft) {
        class_1041 window = class_310.method_1551().method_22683();
        // Screen size is read from the game window so the popover can be kept on screen.
        int screenW = window.method_4486();
        int screenH = window.method_4502();

        int pickerW = content.preferredWidth();
        int pickerH = content.preferredHeight();
        int gap = Math.round(10f * s());
        int margin = Math.round(PopoverHost.screenMargin());
        int rightRoom = sideRoom(false);
        int leftRoom = sideRoom(true);
        // Puts the popover's right edge one gap left of this panel; right puts its left edge one
        // gap past the panel.
        int left = lastPanelX - gap - pickerW;
        int right = lastPanelX + lastPanelW + gap;
        int bx;
        if (favourLeft) {
            // Example: with pickerW 300 and only 200 of left room but 400 on the right, the
            // favoured left fails and the right is used. If both fail, the popover is centered on
            // the panel within the screen margins.
            bx = leftRoom >= pickerW ? left
                    : rightRoom >= pickerW ? right
                    : Math.max(margin, Math.min(screenW - margin - pickerW,
                        lastPanelX + (lastPanelW - pickerW) / 2));
        } else {
            bx = rightRoom >= pickerW ? right
                    : leftRoom >= pickerW ? left
                    : Math.max(margin, Math.min(screenW - margin - pickerW,
                        lastPanelX + (lastPanelW - pickerW) / 2));
        }
        // Vertically centered on this panel and held within the top and bottom margins.
        int by = Math.max(margin, Math.min(screenH - margin - pickerH,
                lastPanelY + (lastPanelH - pickerH) / 2));
        host.openCentered(anchor, bx, by, pickerW, pickerH, screenW, screenH, content);
    }

    // ---- input ----

    /** Clicks outside this panel go to the open nested popovers. */
    @Override
    public boolean mouseClickedOutside(MouseButtonEvent event, boolean doubleClick) {
        // The NBT host is tried before the picker host; a click either one does not take returns
        // false.
        if (nbtHost.isOpen() && nbtHost.mouseClicked(event, doubleClick)) return true;
        return pickerHost.isOpen() && pickerHost.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick, int panelX, int panelY, int panelW, int panelH) {
        if (nbtHost.isOpen() && nbtHost.mouseClicked(event, doubleClick)) return true;
        if (pickerHost.isOpen() && pickerHost.mouseClicked(event, doubleClick)) return true;
        // Both left (0) and right (1) buttons work the container grid before the left-only
        // handling below.
        boolean right = event.button() == 1;
        if (right || event.button() == 0) {
            int contentsTarget = contentsSlotAt(event.x(), event.y());
            // Clicking the trash while holding discards the held stack; the contents are committed
            // only if discard returns a list.
            if (contentsCursor.holding() && overContentsTrash(event.x(), event.y())) {
                java.util.List<ItemSpec> trashed = contentsCursor.discard(current().containerContents());
                if (trashed != null) commitContents(trashed);
                return true;
            }
            // While holding, a click on a cell starts a press there. Any other click cancels the
            // hold and continues down the normal path.
            if (contentsCursor.holding()) {
                if (contentsTarget >= 0) {
                    contentsCursor.press(event.button(), contentsTarget);
                    return true;
                }
                contentsCursor.cancel(); // click outside the grid returns the stack
            } else if (right && contentsTarget >= 0) {
                // A right-click on a cell with nothing held picks up half of that stack.
                contentsCursor.pickHalf(current().containerContents(), contentsTarget);
                return true;
            }
        }
        // Only left clicks go beyond the grid handling.
        if (event.button() != 0) return false;
        double mouseX = event.x();
        double mouseY = event.y();

        if (isOverThumb(mouseX, mouseY)) {
            draggingThumb = true;
            // Stores the offset so mouseDragged keeps the same point of the thumb under the
            // cursor.
            thumbGrabOffset = (float) mouseY - thumbY();
            return true;
        }
        int contentsSlot = contentsSlotAt(mouseX, mouseY);
        // A left press on a cell only records the press. mouseDragged decides whether it becomes a
        // drag, and mouseReleased whether it was a click.
        if (contentsSlot >= 0) {
            pressedContentsSlot = contentsSlot;
            draggingContents = false;
            contentsPressX = mouseX;
            contentsPressY = mouseY;
            contentsDragX = mouseX;
            contentsDragY = mouseY;
            return true;
        }
        // Header actions live above the scroll window: hit them before the
        // body clip rejects the click.
        if (changeItemButton.method_25405(mouseX, mouseY)) {
            changeItemButton.onClick(event, doubleClick);
            return true;
        }
        if (removeItemButton.method_25405(mouseX, mouseY)) {
            removeItemButton.onClick(event, doubleClick);
            return true;
        }
        // Clicks in the head gap above the body, or below the panel, are consumed without reaching
        // body controls hidden by the clip.
        if (mouseY < lastBodyTop || mouseY >= lastBodyClipBottom) return true;

        return bodyClicked(event, doubleClick, mouseX, mouseY);
    }

    private boolean bodyClicked(MouseButtonEvent event, boolean doubleClick, double mouseX, double mouseY) {
        // Sliders come first; the field and track of each slider are checked before moving on to
        // the next.
        for (SliderControl slider : sliders()) {
            // A hit on the value field focuses it; a hit on the track drags.
            if (slider.isOverField(mouseX, mouseY)) {
                blurTextFields();
                slider.setFieldFocused(true);
                slider.fieldClicked(event, doubleClick);
                return true;
            }
            if (slider.isOverTrack(mouseX, mouseY)) {
                blurTextFields();
                slider.startDrag(mouseX);
                draggingSlider = slider;
                return true;
            }
        }
        // Handled only when the unbreakable row is shown; the toggle's own result is returned.
        if (showsUnbreakable() && unbreakableToggle.isOverControl(mouseX, mouseY)) {
            return unbreakableToggle.mouseClicked(event);
        }
        // Text fields are tested in drawing order: name, lore lines, then enchantment levels.
        if (focusField(nameField, event, doubleClick, mouseX, mouseY)) return true;
        for (TextFieldControl field : loreFields) {
            if (focusField(field, event, doubleClick, mouseX, mouseY)) return true;
        }
        for (TextFieldControl field : enchantLevelFields.values()) {
            if (focusField(field, event, doubleClick, mouseX, mouseY)) return true;
        }
        // The add-lore button is skipped while disabled at 256 lines.
        if (addLoreButton.field_22763 && addLoreButton.method_25405(mouseX, mouseY)) {
            addLoreButton.onClick(event, doubleClick);
            return true;
        }
        if (addEnchantButton.method_25405(mouseX, mouseY)) {
            addEnchantButton.onClick(event, doubleClick);
            return true;
        }
        if (editNbtButton.method_25405(mouseX, mouseY)) {
            editNbtButton.onClick(event, doubleClick);
            return true;
        }
        for (WLButton button : loreRemoveButtons) {
            if (button.method_25405(mouseX, mouseY)) {
                button.onClick(event, doubleClick);
                return true;
            }
        }
        for (WLButton button : enchantRemoveButtons.values()) {
            if (button.method_25405(mouseX, mouseY)) {
                button.onClick(event, doubleClick);
                return true;
            }
        }
        // The palette is tested last. A click that reaches none of these blurs all fields and is
        // still consumed.
        if (paletteClicked(mouseX, mouseY)) return true;
        blurTextFields();
        return true;
    }

    private boolean focusField(TextFieldControl field, MouseButtonEvent event, boolean doubleClick,
                               double mouseX, double mouseY) {
        if (!field.isOver(mouseX, mouseY)) return false;
        blurTextFields();
        field.setFocused(true);
        field.clicked(event, doubleClick);
        // The focused field becomes the palette target, so swatches insert into whatever was
        // edited last.
        paletteTarget = field;
        return true;
    }

    /** Inserts the swatch's color code at the target field's caret. */
    private boolean paletteClicked(double mouseX, double mouseY) {
        float s = s();
        float size = SWATCH_SIZE * s;
        // Rejects clicks outside the palette row, and every click until the palette has been drawn
        // once.
        if (paletteY == 0f || mouseY < paletteY || mouseY >= paletteY + size) return false;
        float stride = size + SWATCH_GAP * s;
        // Example at scale 1: a click 30 units right of paletteX with stride 13 gives index 2.
        int index = (int) Math.floor((mouseX - paletteX) / stride);
        java.util.List<LegacyText.Swatch> swatches = LegacyText.colorSwatches();
        // The index one past the last swatch is the reset swatch; anything beyond is rejected.
        if (index < 0 || index > swatches.size()) return false;
        // With no field focused yet, codes go into the name field.
        TextFieldControl target = paletteTarget == null ? nameField : paletteTarget;
        target.setFocused(true);
        paletteTarget = target;
        // Inserts "&" plus the swatch's code, or "&r" for the reset swatch.
        target.insertAtCaret("&" + (index == swatches.size() ? 'r' : swatches.get(index).code()));
        return true;
    }

    private void blurTextFields() {
        nameField.setFocused(false);
        for (TextFieldControl field : loreFields) field.setFocused(false);
        for (TextFieldControl field : enchantLevelFields.values()) field.setFocused(false);
        // Slider value fields are blurred along with the text fields, so only one input holds
        // focus.
        for (SliderControl slider : sliders()) slider.setFieldFocused(false);
    }

    /** The currently-live sliders — only the ones this item shows. */
    private SliderControl[] sliders() {
        // Building this list may create sliders through their lazy accessors. Only the rows shown
        // for the current item are included.
        java.util.List<SliderControl> live = new java.util.ArrayList<>(2);
        if (showsCount()) live.add(countSlider());
        if (showsDurability()) live.add(durabilitySlider());
        return live.toArray(new SliderControl[0]);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY,
                                int panelX, int panelY, int panelW, int panelH) {
        // An open nested host takes every drag, even ones that started in this panel.
        if (nbtHost.isOpen()) return nbtHost.mouseDragged(event, dragX, dragY);
        if (pickerHost.isOpen()) return pickerHost.mouseDragged(event, dragX, dragY);
        if (draggingThumb) {
            float travel = Math.max(0f, lastBodyHeight - thumbHeight());
            float max = maxScroll();
            // Example: body top 100, travel 125, grab offset 10, cursor y 172.5 gives ratio 0.5,
            // so target 75 of max 150.
            float ratio = travel <= 0f ? 0f : ((float) event.y() - thumbGrabOffset - lastBodyTop) / travel;
            scrollTarget = class_3532.method_15363(ratio * max, 0f, max);
            // scrollY is set together with the target, so the thumb follows the cursor without
            // gliding.
            scrollY = scrollTarget;
            return true;
        }
        if (draggingSlider != null) {
            draggingSlider.dragTo(event.x());
            return true;
        }
        // While the cursor is pressing, dragging over cells spreads the held stack; a point off
        // the grid passes -1.
        if (contentsCursor.pressing()) {
            contentsCursor.dragOver(current().containerContents(),
                    contentsSlotAt(event.x(), event.y()), CONTENTS_RULES);
            return true;
        }
        if (pressedContentsSlot >= 0) {
            contentsDragX = event.x();
            contentsDragY = event.y();
            if (!draggingContents) {
                // Moves within 3 scaled units of the press still count as a click.
                double slop = 3f * s();
                if (Math.abs(event.x() - contentsPressX) < slop
                        && Math.abs(event.y() - contentsPressY) < slop) return true;
                // Dragging from an empty cell never starts a move.
                if (current().containerContents().get(pressedContentsSlot) == null) return true;
                draggingContents = true;
                // The move cursor is requested once, when the drag begins.
                WLRenderSystem.cursors().request(Cursors.Cursor.MOVE);
            }
            return true;
        }
        if (showsUnbreakable() && unbreakableToggle.isPressed()) {
            return unbreakableToggle.mouseDragged(event);
        }
        // Focused fields receive drags, so text selection can extend past the field.
        for (SliderControl slider : sliders()) {
            if (slider.isFieldFocused() && slider.fieldDragged(event, dragX, dragY)) return true;
        }
        if (nameField.isFocused() && nameField.dragged(event, dragX, dragY)) return true;
        for (TextFieldControl field : loreFields) {
            if (field.isFocused() && field.dragged(event, dragX, dragY)) return true;
        }
        for (TextFieldControl field : enchantLevelFields.values()) {
            if (field.isFocused() && field.dragged(event, dragX, dragY)) return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (nbtHost.isOpen() && nbtHost.mouseReleased(event)) return true;
        if (pickerHost.isOpen() && pickerHost.mouseReleased(event)) return true;
        // The thumb flag is cleared on every release, and the release counts as handled if the
        // thumb was being dragged.
        boolean handled = draggingThumb;
        draggingThumb = false;
        if (contentsCursor.pressing()) {
            // Ends a spread or placement; the contents are committed only when release reports a
            // change.
            java.util.List<ItemSpec> changed = contentsCursor.release(
                    current().containerContents(), CONTENTS_RULES);
            if (changed != null) commitContents(changed);
            handled = true;
        }
        if (pressedContentsSlot >= 0) {
            int from = pressedContentsSlot;
            boolean wasDragging = draggingContents;
            pressedContentsSlot = -1;
            draggingContents = false;
            int target = contentsSlotAt(event.x(), event.y());
            // A drag released on the trash clears the source slot; one released on another cell
            // moves the stack there. Releasing on the same cell or off the grid changes nothing.
            if (wasDragging) {
                if (overContentsTrash(event.x(), event.y())) {
                    writeContentsSlot(from, null);
                } else if (target >= 0 && target != from) {
                    dropContents(from, target);
                }
            } else if (target == from) {
                openContentsSlot(from);
            }
            handled = true;
        }
        if (draggingSlider != null) {
            draggingSlider.release();
            draggingSlider = null;
            handled = true;
        }
        // The toggle sees every release, so a press begun on it ends even off the control.
        if (unbreakableToggle.mouseReleased(event)) handled = true;
        // Delivered to every button, not just the last pressed.
        for (WLButton button : allButtons()) button.onRelease(event);
        return handled;
    }

    /** Every button the editor owns. */
    private java.util.List<WLButton> allButtons() {
        // Built fresh on each call, so lore and enchantment buttons created this frame are
        // included.
        java.util.List<WLButton> buttons = new java.util.ArrayList<>();
        buttons.add(changeItemButton);
        buttons.add(removeItemButton);
        buttons.add(addLoreButton);
        buttons.add(addEnchantButton);
        buttons.add(editNbtButton);
        buttons.addAll(loreRemoveButtons);
        buttons.addAll(enchantRemoveButtons.values());
        return buttons;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY,
                                 int panelX, int panelY, int panelW, int panelH) {
        // An open nested popover takes the wheel; the NBT host always consumes it.
        if (pickerHost.isOpen()) return pickerHost.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        if (nbtHost.isOpen()) {
            nbtHost.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
            return true;
        }
        // Wheel up (positive) lowers the target by 34 scaled units per notch, kept between 0 and
        // maxScroll. scrollY then glides toward it.
        scrollTarget = class_3532.method_15363(scrollTarget - (float) scrollY * SCROLL_STEP * s(), 0f, maxScroll());
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Keys go to the nested hosts first, then to the focused slider field, name field, lore
        // field and level field.
        if (nbtHost.isOpen() && nbtHost.keyPressed(event)) return true;
        if (pickerHost.isOpen() && pickerHost.keyPressed(event)) return true;
        for (SliderControl slider : sliders()) {
            if (slider.isFieldFocused() && slider.fieldKeyPressed(event)) return true;
        }
        if (nameField.isFocused() && nameField.keyPressed(event)) return true;
        for (TextFieldControl field : loreFields) {
            if (field.isFocused() && field.keyPressed(event)) return true;
        }
        for (TextFieldControl field : enchantLevelFields.values()) {
            if (field.isFocused() && field.keyPressed(event)) return true;
        }
        return false;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // Characters follow the same order as keyPressed.
        if (nbtHost.isOpen() && nbtHost.charTyped(event)) return true;
        if (pickerHost.isOpen() && pickerHost.charTyped(event)) return true;
        for (SliderControl slider : sliders()) {
            if (slider.isFieldFocused() && slider.fieldCharTyped(event)) return true;
        }
        if (nameField.isFocused() && nameField.charTyped(event)) return true;
        for (TextFieldControl field : loreFields) {
            if (field.isFocused() && field.charTyped(event)) return true;
        }
        for (TextFieldControl field : enchantLevelFields.values()) {
            if (field.isFocused() && field.charTyped(event)) return true;
        }
        return false;
    }

    // ---- #-encoded enchant entries ("namespace:path#level") ----

    private static String enchantIdOf(String entry) {
        int sep = entry.lastIndexOf(LEVEL_SEP);
        // An entry with no separator is taken whole as the id.
        return sep < 0 ? entry : entry.substring(0, sep);
    }

    private static int enchantLevelOf(String entry) {
        int sep = entry.lastIndexOf(LEVEL_SEP);
        // A missing or unparsable level counts as 1.
        if (sep < 0) return 1;
        try {
            return Integer.parseInt(entry.substring(sep + 1));
        } catch (NumberFormatException malformed) {
            return 1;
        }
    }

    private static GlassStyle cardStyle() {
        // The shared popover surface tinted with the theme's card fill at the theme's tint alpha.
        return PopoverHost.surfaceStyle()
                .tint(Theme.get().cardFill(), Theme.tintAlpha(Theme.get().cardFillAlpha()));
    }
}
