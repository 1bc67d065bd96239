package main.walksy.lib.core.gui.widget.options.types;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.api.config.value.ItemInventory;
import main.walksy.lib.api.config.value.ItemSpec;
import main.walksy.lib.api.config.value.ListEntries;
import main.walksy.lib.api.config.value.ListIcon;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.gui.liquid.LiquidRect;
import main.walksy.lib.core.gui.modal.PopoverHost;
import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.gui.widget.ResetButton;
import main.walksy.lib.core.gui.widget.WLButton;
import main.walksy.lib.core.gui.widget.options.OptionRowWidget;
import main.walksy.lib.core.gui.widget.options.RowContext;
import main.walksy.lib.core.gui.widget.options.control.SlotCursor;
import main.walksy.lib.core.gui.widget.options.control.TrashSlot;
import main.walksy.lib.core.gui.widget.options.popover.CataloguePickerPopover;
import main.walksy.lib.core.gui.widget.options.popover.ItemEditorPopover;
import main.walksy.lib.core.platform.input.MouseButtonEvent;
import main.walksy.lib.core.render.Cursors;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.glass.api.GlassStyle;
import main.walksy.lib.core.render.texture.ItemModels;
import main.walksy.lib.core.render.texture.ListIcons;
import main.walksy.lib.core.utils.ColorUtils;

import net.minecraft.class_1059;
import net.minecraft.class_1304;
import net.minecraft.class_1723;
import net.minecraft.class_3532;

/**
 * Option row that edits an ItemInventory as a slot grid with a trash well, a readout line and a
 * "Clear All" pill. A player inventory shows every slot in five bands; a container shows only main
 * storage in three rows. Every edit goes through mutate, so the stored value is replaced, never
 * changed in place.
 */
public class InventoryOptionWidget extends OptionRowWidget<ItemInventory> {

    static final CataloguePickerPopover.Entries ITEM_ENTRIES = new CataloguePickerPopover.Entries() {
        private final ListEntries catalogue = ListEntries.items();
        private List<String> cached;

        @Override
        public List<String> values() {
            // The list is built lazily once, and "minecraft:air" is removed so air is never
            // offered as an item. The cached copy is unmodifiable.
            if (cached == null) {
                List<String> all = new ArrayList<>(catalogue.values());
                all.remove("minecraft:air");
                cached = List.copyOf(all);
            }
            return cached;
        }

        @Override
        public String label(String value) {
            return catalogue.label(value);
        }

        @Override
        public ListIcon icon(String value) {
            return catalogue.icon(value);
        }

        @Override
        public String itemId(String value) {
            return value;
        }
    };

    private static final int COLUMNS = 9;
    private static final float SLOT_SIZE = 18f;
    private static final float SLOT_GAP = 2f;
    private static final float BAND_GAP = 6f;
    private static final float TRASH_GAP = 6f;
    private static final float GRID_TOP_GAP = 4f;
    private static final float CARD_PADDING = 5f;
    private static final float CARD_RADIUS = 8f;
    private static final float READOUT_HEIGHT = 12f;
    private static final float BOTTOM_PADDING = 4f;

    private static final float ACTION_PILL_H = 14f;
    private static final float ACTION_PILL_PADDING = 7f;

    private static final float SLOT_RADIUS_RATIO = 0.22f;

    private static final float READOUT_SIZE = Type.FOOTNOTE.size();

    private static final int PILL_LAYER = 10;

    private static final int[] SLOT_LAYERS = {7, 8, 9};

    private static final float REJECT_TINT_ALPHA = 0.35f;

    /** Fraction of the knob style's refraction that the slot wells keep. */
    private static final float SLOT_LENS = 0.35f;

    // Nested-popover layers for the slot editor.
    private static final int NESTED_PICKER_LAYER = 40;
    private static final int NESTED_NBT_LAYER = 46;

    private static final String[] EQUIPMENT_NAMES = {"Boots", "Leggings", "Chestplate", "Helmet"};

    /**
     * What the cursor may place in a target slot: the slot's own filter, and the stack limit it
     * enforces (equipment slots hold one).
     */
    private static final SlotCursor.Rules RULES = new SlotCursor.Rules() {
        @Override
        public boolean accepts(int slot, ItemSpec spec) {
            return ItemInventory.accepts(slot, spec.getItemId());
        }

        @Override
        public int limit(int slot, ItemSpec spec) {
            // Slots in the armor range cap a stack at one; every other slot takes the item's own
            // maximum.
            return slot >= ItemInventory.ARMOR_START && slot < ItemInventory.ARMOR_START + ItemInventory.ARMOR_SIZE ? 1 : spec.maxStackSize();
        }
    };

    /** Slot index to displayed name, e.g. {@code 0 → "Hotbar 1"}. */
    public static String slotName(int slot) {
        if (slot == ItemInventory.OFFHAND) return "Off-hand";
        // The armor range is tested before the hotbar test, and EQUIPMENT_NAMES must hold one name
        // per armor slot or the lookup goes out of bounds.
        if (slot >= ItemInventory.ARMOR_START && slot < ItemInventory.ARMOR_START + ItemInventory.ARMOR_SIZE) return EQUIPMENT_NAMES[slot - ItemInventory.ARMOR_START];
        if (slot < ItemInventory.HOTBAR_SIZE) return "Hotbar " + (slot + 1);
        return "Slot " + (slot - ItemInventory.STORAGE_START + 1);
    }

    /** The faint icon for an empty armor or off-hand slot; {@code null} for every other slot. */
    private static ListIcon emptySlotIcon(int slot) {
        if (slot == ItemInventory.OFFHAND) {
            return ListIcon.sprite(class_1059.field_5275, class_1723.field_21673);
        }
        // Any offset outside 0..3, including negative ones for lower slots, falls to null.
        return switch (slot - ItemInventory.ARMOR_START) {
            case 0 -> ListIcon.sprite(class_1059.field_5275, class_1723.field_21672);
            case 1 -> ListIcon.sprite(class_1059.field_5275, class_1723.field_21671);
            case 2 -> ListIcon.sprite(class_1059.field_5275, class_1723.field_21670);
            case 3 -> ListIcon.sprite(class_1059.field_5275, class_1723.field_21669);
            default -> null;
        };
    }

    /**
     * One counter shared by every instance, so fade keys from different rows and popovers never
     * overlap. It is atomic, so concurrent increments still hand out distinct keys.
     */
    private static final AtomicLong FADE_KEYS = new AtomicLong(1997329L);

    private final boolean container;
    private final WLButton clearButton;
    private final long slotFadeKeys;

    /** Recomputed every frame from the row width, so slot size tracks the layout deterministically. */
    private float gridX0;
    private float gridY0;
    private float slotSize;
    private float slotPitch;

    private int activeSlot = -1;

    /**
     * The active slot's fade during its popover's open/close hand-off, so the slot fades out of and
     * back into view with the popover.
     */
    private float activeSlotFade = 1f;
    private int hoveredSlot = -1;

    /** The slot pressed on, for click vs drag; {@code dragging} latches past the move slop. */
    private int pressedSlot = -1;
    private double pressX;
    private double pressY;
    private boolean dragging;

    /** Cursor position while dragging, captured on press and drag so the ghost tracks it. */
    private double dragX;
    private double dragY;

    /**
     * The editor's "hold a stack, place it where you want" buffer: left-click picks a stack up,
     * right-click takes half, and clicks while holding place or discard it.
     */
    private final SlotCursor cursor = new SlotCursor();

    /** The trash well at the card's trailing edge - click or drop to delete. Position set per frame. */
    private final TrashSlot trash = new TrashSlot();
    private boolean trashHovered;

    /** Latest mouse position, captured per frame so the floating carried-stack ghost can follow it. */
    private float cursorX;
    private float cursorY;

    public InventoryOptionWidget(Option<ItemInventory> option, RowContext ctx, int x, int y, int width, int height) {
        super(option, ctx, x, y, width, height);
        this.container = option.isContainer();
        this.clearButton = new WLButton(0, 0, 1, 1, "Clear All", b -> mutate(inv -> inv.clearAll()));
        clearButton.style().layer(PILL_LAYER).fadeKey(FADE_KEYS.incrementAndGet());
        // Reserves a block of 42 consecutive fade keys and keeps the first. Slot wells use base +
        // slot and the trash uses base + 41, so slot indices must stay below 41 or they collide
        // with the trash. Example: with the counter at 1000, addAndGet gives 1042, the base is
        // 1001 and the block is 1001..1042.
        this.slotFadeKeys = FADE_KEYS.addAndGet(42L) - 41L;
        // Self-size to a square-slot grid whenever the framework measures the row.
        method_53533(Math.round(preferredHeight()));
        WalksyLib.getInstance().getOfflineRegistries().warm();
    }

    // --- data -------------------------------------------------------------------------------------

    /** Copy-on-write edit: the stored value is never mutated in place. */
    private void mutate(Consumer<ItemInventory> mutation) {
        // The option always receives a new object, so anything holding the old value still sees it
        // unchanged.
        ItemInventory updated = value().copy();
        mutation.accept(updated);
        option.setValue(updated);
    }

    private ItemInventory value() {
        ItemInventory live = option.getValue();
        // A null value reads as an empty inventory, so the first edit starts from empty.
        return live == null ? new ItemInventory() : live;
    }

    /** Every slot's spec as a list - the render/cursor working view of the value. */
    private List<ItemSpec> slotList() {
        ItemInventory inv = value();
        List<ItemSpec> slots = new ArrayList<>(ItemInventory.SIZE);
        for (int i = 0; i < ItemInventory.SIZE; i++) {
            slots.add(inv.get(i));
        }
        return slots;
    }

    /** Writes a cursor-computed slot list back through the standard copy-on-write mutate. */
    private void commit(List<ItemSpec> slots) {
        mutate(inv -> {
            // Writes every index of the list, so the list must cover the whole inventory, as
            // slotList does.
            for (int i = 0; i < slots.size(); i++) {
                inv.set(i, slots.get(i));
            }
        });
    }

    // --- layout: which slots exist and where -------------------------------------------------------

    /** Index range of the rendered, interactive slots - main storage for a container, every slot for a player. */
    private int firstSlot() { return container ? ItemInventory.STORAGE_START : 0; }
    private int endSlot() { return container ? ItemInventory.STORAGE_START + ItemInventory.STORAGE_SIZE : ItemInventory.SIZE; }

    /** The grid cell {@code (column, band)} a slot occupies. */
    private int[] cell(int slot) {
        if (container) {
            int i = slot - ItemInventory.STORAGE_START;
            return new int[]{i % COLUMNS, i / COLUMNS};
        }
        // The off-hand is tested first, so it keeps the last column of band 0 whatever its index.
        if (slot == ItemInventory.OFFHAND) return new int[]{COLUMNS - 1, 0};
        // Armor columns run in reverse, so the last armor index sits in column 0. With four armor
        // slots, Helmet lands in column 0 and Boots in column 3.
        if (slot >= ItemInventory.ARMOR_START) return new int[]{ItemInventory.ARMOR_START + ItemInventory.ARMOR_SIZE - 1 - slot, 0};
        // The hotbar is the bottom band (4); storage fills bands 1..3 below the equipment band.
        if (slot < ItemInventory.HOTBAR_SIZE) return new int[]{slot, 4};
        int i = slot - ItemInventory.STORAGE_START;
        return new int[]{i % COLUMNS, 1 + i / COLUMNS};
    }

    /** Vertical jump at the player grid's bands: none for a container, a {@link #BAND_GAP} below band 0 and above band 4. */
    private float bandOffset(int band) {
        if (container) return 0f;
        float g = BAND_GAP * uiScale;
        // Band 0 gets no offset, bands 1-3 get one gap and band 4 gets two. At scale 1 that is 0,
        // 6 and 12 pixels.
        return (band >= 1 ? g : 0f) + (band >= 4 ? g : 0f);
    }

    private float slotX(int slot) { return gridX0 + cell(slot)[0] * slotPitch; }

    private float slotY(int slot) {
        int band = cell(slot)[1];
        return gridY0 + band * slotPitch + bandOffset(band);
    }

    /** Grid pixel width at a given slot size. */
    private float gridWidth(float size) { return COLUMNS * size + (COLUMNS - 1) * SLOT_GAP * uiScale; }

    private float gridHeight(float size) {
        if (container) {
            int rows = 3;
            return rows * size + (rows - 1) * SLOT_GAP * uiScale;
        }
        float h = 0f;
        // Five bands with four slot gaps, plus the two band gaps added below. Example at size 18,
        // scale 1: 90 + 8 + 12 = 110. A container's three rows give 54 + 4 = 58.
        for (int band = 0; band < 5; band++) {
            h += size;
            if (band > 0) h += SLOT_GAP * uiScale;
        }
        return h + 2 * BAND_GAP * uiScale;
    }

    /**
     * The slot size that fits the grid, the trash gap and the trash well into the row width at the
     * current UI scale, clamped between 6 and {@link #SLOT_SIZE} scaled pixels.
     */
    private float fittedSlotSize() {
        // The extra 16 covers the 8-pixel margin the card keeps on each side of the row.
        float inset = CARD_PADDING * 2 + 16f;
        float content = method_25368() - inset * uiScale;
        // The row holds COLUMNS + 1 slot widths, because the trash well is one more slot past the
        // grid. Example: width 300 at scale 1 gives content 274, then (274 - 16 - 6) / 10 = 25.2,
        // which clamps to 18. Width 150 gives (124 - 22) / 10 = 10.2.
        float fromWidth = (content - (COLUMNS - 1) * SLOT_GAP * uiScale - TRASH_GAP * uiScale) / (COLUMNS + 1);
        return Math.max(6f * uiScale, Math.min(SLOT_SIZE * uiScale, fromWidth));
    }

    private float preferredHeight() {
        float size = fittedSlotSize();
        // The leading 22 must stay in step with the rowLabelHeight cap; otherwise the measured
        // height and the painted layout disagree.
        return 22f * uiScale + GRID_TOP_GAP * uiScale
                + gridHeight(size) + CARD_PADDING * 2 * uiScale
                + READOUT_HEIGHT * uiScale + BOTTOM_PADDING * uiScale;
    }

    // --- rendering --------------------------------------------------------------------------------

    @Override
    protected void extractControl(WLGraphics2D g, int mouseX, int mouseY, float dt, float eff, boolean active) {
        final float s = uiScale;
        // Slot size and pitch are latched here; slotAt relies on them. Before the first paint
        // slotSize is 0, so hit tests return -1.
        slotSize = fittedSlotSize();
        slotPitch = slotSize + SLOT_GAP * s;

        final float gridW = gridWidth(slotSize);
        final float gridH = gridHeight(slotSize);
        final float cardW = gridW + CARD_PADDING * 2 * s;
        final float cardH = gridH + CARD_PADDING * 2 * s;
        final float cardX0 = method_46426() + 8f * s;
        final float cardY0 = method_46427() + rowLabelHeight() + GRID_TOP_GAP * s;
        gridX0 = cardX0 + CARD_PADDING * s;
        gridY0 = cardY0 + CARD_PADDING * s;

        extractHeaderPills(g, mouseX, mouseY, dt, eff, active);

        // One fill for the whole grid card.
        int card = ColorUtils.withAlpha(Theme.get().cardFillArgb(), eff);
        g.fillRoundedGradient(cardX0, cardY0, cardX0 + cardW, cardY0 + cardH,
                card, card, card, card, CARD_RADIUS * s);

        final boolean covered = coveredByOverlay(mouseX, mouseY);
        hoveredSlot = (active && !covered) ? slotAt(mouseX, mouseY) : -1;
        WLRenderSystem.cursors().requestIf(hoveredSlot >= 0, Cursors.Cursor.POINTER);
        cursorX = mouseX;
        cursorY = mouseY;

        cursor.validate(slotList());
        ItemInventory inv = value();
        for (int slot = firstSlot(); slot < endSlot(); slot++) {
            extractSlot(g, inv, slot, active, eff);
        }

        // The trash sits a gap past the card's trailing edge, level with the grid's bottom row.
        trash.layout(cardX0 + cardW + TRASH_GAP * s, gridY0 + gridH - slotSize, slotSize);
        trashHovered = active && !covered && trash.contains(mouseX, mouseY);
        // Puts the trash on the layer of the bottom grid row it sits level with. For a container
        // that is band 2, giving layer 9; for a player it is band 4, and 4 % 3 = 1 gives layer 8.
        int trashLayer = SLOT_LAYERS[(container ? 2 : 4) % SLOT_LAYERS.length];
        trash.extractGlass(g, slotStyle(trashLayer, slotFadeKeys + 41L, active, eff),
                slotSize * SLOT_RADIUS_RATIO, trashHovered, trashArmed(), eff, dt);

        extractReadout(g, inv, cardY0 + cardH, eff);
        extractDragGhost(g, inv, eff);
        extractCarried(g, eff);
    }

    /** The stack riding on the cursor, drawn at its position beside the regular drag ghost. */
    private void extractCarried(WLGraphics2D g, float eff) {
        ItemSpec carried = cursor.carried(slotList());
        if (carried == null) return;
        float size = slotSize;
        extractItem(g, carried, cursorX - size / 2f, cursorY - size / 2f, size, eff, 0);
    }

    /** Header controls as a row of glass pills, right-aligned in the row's reserved label band. */
    private void extractHeaderPills(WLGraphics2D g, int mouseX, int mouseY, float dt, float eff, boolean active) {
        final float s = uiScale;
        final float h = ACTION_PILL_H * s;
        final float y = method_46427() + (rowLabelHeight() - h) / 2f;
        float right = method_46426() + method_25368() - 8f * s;
        final float textSize = Type.CAPTION2.size() * s;

        float clearW = Fonts.SFPRO_DISPLAY.width(clearButton.getLabel(), textSize) + ACTION_PILL_PADDING * 2 * s;
        layoutPill(clearButton, right - clearW, y, clearW, h, eff, textSize);
        // Enabled only when a visible slot holds something, and re-evaluated every frame.
        clearButton.field_22763 = active && filledCount(value()) > 0;
        g.widget(clearButton, mouseX, mouseY, dt);
    }

    private void layoutPill(WLButton pill, float x, float y, float w, float h, float eff, float textSize) {
        pill.method_46421(Math.round(x));
        pill.method_46419(Math.round(y));
        // Width and height never drop below 1 pixel.
        pill.method_25358(Math.max(1, Math.round(w)));
        pill.method_53533(Math.max(1, Math.round(h)));
        pill.method_25350(eff);
        // The corner radius is 35% of the height: a 14-pixel pill gets 4.9.
        pill.setCornerRadius(h * 0.35f);
        pill.setTextSize(textSize);
    }

    /**
     * One slot: its glass well, then either the stack it holds or, when empty, the faint equipment
     * icon. The source slot of an active drag shows only its well.
     */
    private void extractSlot(WLGraphics2D g, ItemInventory inv, int slot, boolean active, float eff) {
        final float x = slotX(slot);
        final float y = slotY(slot);
        final float s = slotSize;
        final float radius = s * SLOT_RADIUS_RATIO;
        final boolean hovered = slot == hoveredSlot || cursor.spreadsOver(slot);
        final boolean source = dragging && slot == pressedSlot;
        // The slot under an in-flight open/close hand-off renders at the fade the popover reports,
        // so it fades in/out with the popover rather than popping.
        float slotEff = (slot == activeSlot)
                ? eff * class_3532.method_15363(activeSlotFade, 0f, 1f)
                : eff;
        // A slot that has faded to near-invisible skips drawing entirely.
        if (slotEff <= 0.004f) return;

        extractSlotWell(g, x, y, s, radius, slot, hovered, active, slotEff);
        ItemSpec spec = cursor.shown(slot, inv.get(slot));
        // The source slot mid-drag stays empty: its item rides the cursor as the drag ghost.
        if (spec != null && !source) {
            extractItem(g, spec, x, y, s, slotEff, 0);
        } else if (spec == null) {
            extractEmptyGhost(g, slot, x, y, s, slotEff);
        }
    }

    /** The slot's glass well, with hover emphasis and a reject tint while a drag cannot land here. */
    private void extractSlotWell(WLGraphics2D g, float x, float y, float s, float radius,
                                 int slot, boolean hovered, boolean active, float eff) {
        // Layers cycle by band (bands 0..4 map to 7, 8, 9, 7, 8), so vertically adjacent bands
        // never share a glass layer.
        GlassStyle sty = slotStyle(SLOT_LAYERS[cell(slot)[1] % SLOT_LAYERS.length],
                slotFadeKeys + slot, active, eff);
        if (hovered && hoveringRejectedDrop()) sty.tint(Theme.get().destructive(), REJECT_TINT_ALPHA);
        g.glass().dimensions(x, y, s, s).cornerRadius(radius).style(sty).hover(hovered && active ? 1f : 0f).extract();
    }

    /**
     * The slot well's style: the knob style with its refraction reduced by {@link #SLOT_LENS}, made
     * inactive on a disabled row, scaled to the UI scale, and faded when {@code eff} is below 1.
     */
    private GlassStyle slotStyle(int layer, long fadeKey, boolean active, float eff) {
        GlassStyle knob = ResetButton.knobStyle(layer).fadeKey(fadeKey);
        // Refraction is scaled by SLOT_LENS, and the factor is pulled toward 1 rather than toward
        // 0. Example: a factor of 1.5 becomes 1 + 0.5 * 0.35 = 1.175.
        knob.refractionThickness(knob.getRefThickness() * SLOT_LENS)
                .refractionDispersion(knob.getRefDispersion() * SLOT_LENS)
                .refractionFactor(1f + (knob.getRefFactor() - 1f) * SLOT_LENS);
        GlassStyle sty = (active ? knob : GlassStyle.inactive(knob)).scaled(uiScale);
        return eff < 1f ? sty.opacity(sty.getOpacity() * eff) : sty;
    }

    /** A faint icon for an empty equipment or off-hand slot, drawn over its well. */
    private void extractEmptyGhost(WLGraphics2D g, int slot, float x, float y, float s, float eff) {
        ListIcon ghost = emptySlotIcon(slot);
        if (ghost == null) return;
        // The icon is inset 15% and drawn at 35% alpha. An 18-pixel slot gets 2.7 pixels each side
        // and a 12.6-pixel icon.
        float inset = s * 0.15f;
        ListIcons.extract(g, ghost, x + inset, y + inset, s - inset * 2f, eff * 0.35f);
    }

    /** An item model, or its fallback, inset within a slot-sized square. */
    private void extractItem(WLGraphics2D g, ItemSpec spec, float x, float y, float size, float alpha, int layer) {
        // An 8% inset: an 18-pixel slot draws a 15.12-pixel model.
        float inset = size * 0.08f;
        ItemModels.extractOrFallback(g, spec, x + inset, y + inset, size - inset * 2f, layer, alpha);
    }

    private void extractReadout(WLGraphics2D g, ItemInventory inv, float cardBottom, float eff) {
        final float s = uiScale;
        final float readSize = READOUT_SIZE * s;
        // Centers the text vertically within the readout band.
        final float textY = cardBottom + (READOUT_HEIGHT * s - readSize) / 2f;

        // The readout narrates the whole interaction: what is held, what a release will do.
        ItemSpec carried = cursor.carried(slotList());
        ItemSpec dragged = (dragging && pressedSlot >= 0) ? inv.get(pressedSlot) : null;
        final String text;
        final int color;
        // Branch order sets priority: a loaded trash beats the held stack, which beats a rejected
        // drop, which beats plain hover.
        if (trashHovered && (carried != null || dragged != null)) {
            text = (carried != null ? "Click" : "Release") + " to delete " + describe(carried != null ? carried : dragged);
            color = Theme.get().destructive();
        } else if (carried != null) {
            text = "Holding " + describe(carried);
            color = Theme.get().secondaryLabel();
        } else if (trashHovered) {
            text = "Drag an item here to delete it";
            color = Theme.get().tertiaryLabel();
        } else if (hoveringRejectedDrop()) {
            ItemSpec moving = inv.get(pressedSlot);
            text = (moving == null ? "That" : moving.displayName()) + " doesn't go in " + slotName(hoveredSlot);
            color = Theme.get().destructive();
        } else if (hoveredSlot >= 0) {
            ItemSpec spec = inv.get(hoveredSlot);
            text = spec == null ? slotName(hoveredSlot) + " — empty"
                    : slotName(hoveredSlot) + " — " + describe(spec);
            color = spec == null ? Theme.get().tertiaryLabel() : Theme.get().secondaryLabel();
        } else {
            int filled = filledCount(inv);
            text = filled == 0 ? "Empty — click a slot to add an item" : filled + (filled == 1 ? " item" : " items");
            color = Theme.get().tertiaryLabel();
        }

        final float maxW = method_25368() - 16f * s;
        Fonts.SFPRO_DISPLAY.extract(g, Fonts.SFPRO_DISPLAY.truncate(text, readSize, maxW), method_46426() + 8f * s,
                Fonts.SFPRO_DISPLAY.topForBaseline(textY + readSize, readSize), readSize, ColorUtils.withAlpha(color, eff));
    }

    /** "3x Diamond Sword · Sharpness V, Unbreaking III" — the slot readout and trash verbs reuse it. */
    private static String describe(ItemSpec spec) {
        StringBuilder out = new StringBuilder();
        // A count of one is left out.
        if (spec.getCount() > 1) out.append(spec.getCount()).append("x ");
        out.append(spec.displayName());
        if (!spec.getEnchantments().isEmpty()) {
            out.append(" · ");
            boolean first = true;
            for (Map.Entry<String, Integer> entry : spec.getEnchantments().entrySet()) {
                if (!first) out.append(", ");
                first = false;
                out.append(ItemSpec.enchantmentDisplayName(entry.getKey())).append(' ')
                        .append(ItemSpec.romanLevel(entry.getValue().intValue()));
            }
        }
        return out.toString();
    }

    /** The dragged stack following the cursor while a slot drag is active. */
    private void extractDragGhost(WLGraphics2D g, ItemInventory inv, float eff) {
        if (!dragging || pressedSlot < 0) return;
        ItemSpec spec = inv.get(pressedSlot);
        if (spec == null) return;
        float size = slotSize;
        extractItem(g, spec, (float) dragX - size / 2f, (float) dragY - size / 2f, size, eff, 0);
    }

    /** True when the trash well is armed: an item is held or mid-drag. */
    private boolean trashArmed() {
        return cursor.holding() || (dragging && pressedSlot >= 0);
    }

    private int filledCount(ItemInventory inv) {
        int filled = 0;
        for (int slot = firstSlot(); slot < endSlot(); slot++) {
            if (inv.get(slot) != null) filled++;
        }
        return filled;
    }

    /** The slot containing the pixel, or -1. Uses the slot size latched by the paint pass. */
    private int slotAt(double mouseX, double mouseY) {
        if (slotSize <= 0f) return -1;
        for (int slot = firstSlot(); slot < endSlot(); slot++) {
            float x = slotX(slot);
            float y = slotY(slot);
            // Bounds are half-open, and the gaps between wells hit no slot.
            if (mouseX >= x && mouseX < x + slotSize && mouseY >= y && mouseY < y + slotSize) {
                return slot;
            }
        }
        return -1;
    }

    // --- input ------------------------------------------------------------------------------------

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Returning false lets the event reach other widgets.
        if (!isInteractive() || coveredByOverlay(event.x(), event.y())) return false;

        // Header pill first, so it wins the hit that it draws over.
        if (event.button() == 0 && clearButton.field_22763
                && clearButton.method_25405(event.x(), event.y())) {
            clearButton.onClick(event, doubleClick);
            return true;
        }
        if (event.button() != 0 && event.button() != 1) return false;

        int slot = slotAt(event.x(), event.y());

        // The cursor's modal buffer comes first: while an item is held, every click is a place or
        // discard, never the picker/drag openers below.
        if (cursor.holding() && trash.contains(event.x(), event.y())) {
            List<ItemSpec> cleared = cursor.discard(slotList());
            if (cleared != null) commit(cleared);
            return true;
        }
        if (cursor.holding()) {
            if (slot < 0) {
                cursor.cancel(); // off the grid
            } else {
                cursor.press(event.button(), slot);
            }
            return true;
        }

        if (slot < 0) return false;

        if (event.button() == 1) {
            cursor.pickHalf(slotList(), slot); // right-click: take half
            return true;
        }

        // Left press: remember it - a still release is a click (the picker), a moved one a drag.
        pressedSlot = slot;
        pressX = event.x();
        pressY = event.y();
        dragX = event.x();
        dragY = event.y();
        dragging = false;
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        if (cursor.pressing()) {
            cursor.dragOver(slotList(), slotAt(event.x(), event.y()), RULES);
            return true;
        }
        if (pressedSlot < 0) return false;
        dragX = event.x();
        dragY = event.y();
        if (!dragging) {
            // The slop is 3 scaled pixels per axis, so it forms a square rather than a circle.
            double slop = 3.0f * uiScale;
            if (Math.abs(event.x() - pressX) < slop && Math.abs(event.y() - pressY) < slop) return true;
            // An empty slot never starts a drag, but the press stays pending, so releasing on the
            // same slot still opens the picker.
            if (value().get(pressedSlot) == null) return true; // nothing to carry
            dragging = true;
            WLRenderSystem.cursors().request(Cursors.Cursor.MOVE);
        }
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (cursor.pressing()) {
            List<ItemSpec> changed = cursor.release(slotList(), RULES);
            if (changed != null && isInteractive()) commit(changed); // never write into a disabled row
            return true;
        }
        if (pressedSlot < 0) return false;
        int from = pressedSlot;
        boolean wasDragging = dragging;
        // Press state is cleared before the interactivity check, so a disabled row never keeps a
        // stale press.
        pressedSlot = -1;
        dragging = false;
        clearButton.onRelease(event);
        if (!isInteractive()) return true;

        int target = slotAt(event.x(), event.y());
        if (wasDragging) {
            if (trash.contains(event.x(), event.y())) {
                mutate(inv -> inv.clear(from)); // drag onto the trash: delete
            } else if (target >= 0 && target != from && canDrop(value(), from, target)) {
                mutate(inv -> inv.drop(from, target)); // drop onto the target slot
            }
        } else if (target == from) {
            openSlot(from);
        }
        return true;
    }

    /**
     * A drag may land only if the moving stack fits the target slot and any stack it displaces fits
     * the source slot.
     */
    private static boolean canDrop(ItemInventory inv, int from, int to) {
        // A drop is a swap: an empty source is allowed, and the displaced stack must also fit the
        // source slot.
        ItemSpec moving = inv.get(from);
        if (moving != null && !ItemInventory.accepts(to, moving.getItemId())) return false;
        ItemSpec displaced = inv.get(to);
        return displaced == null || ItemInventory.accepts(from, displaced.getItemId());
    }

    /** True while dragging a slot and hovering a real target it cannot land in. */
    private boolean hoveringRejectedDrop() {
        return dragging && pressedSlot >= 0 && hoveredSlot >= 0
                && hoveredSlot != pressedSlot && !canDrop(value(), pressedSlot, hoveredSlot);
    }

    // --- per-slot popover --------------------------------------------------------------------------

    private void openSlot(int slot) {
        if (ctx == null || ctx.onOpenCenteredPopover() == null) return;
        // Already open for this slot.
        if (activeSlot == slot) return;
        activeSlot = slot;
        activeSlotFade = 1f;
        LiquidRect anchor = new LiquidRect(slotX(slot), slotY(slot), slotSize, slotSize, slotSize * SLOT_RADIUS_RATIO);
        // An empty slot opens the item picker; a filled one opens the editor.
        PopoverHost.PopoverContent content = value().get(slot) == null
                ? emptySlotPicker(slot)
                : slotEditor(slot);
        ctx.onOpenCenteredPopover().accept(anchor, content);
    }

    private PopoverHost.PopoverContent emptySlotPicker(int slot) {
        return new CataloguePickerPopover(
                        "Add to " + slotName(slot),
                        entriesFor(slot),
                        value -> false,
                        itemId -> mutate(inv -> inv.set(slot, new ItemSpec(itemId))),
                        true,
                        ctx.onClosePopover(),
                        () -> releaseSlot(slot),
                        () -> slotOriginStyle(slot),
                        uiScale,
                        /*popoverLayer=*/30)
                .withFixedTriggerHandoff((graphics, handoff) -> trackSlotHandoff(slot, handoff));
    }

    /** The catalogue narrowed to what one slot accepts - equipment slots only list their own family. */
    public static CataloguePickerPopover.Entries entriesFor(int slot) {
        final class_1304 equipment = ItemInventory.equipmentSlotFor(slot);
        // Slots with no equipment type, or of that one type, use the full catalogue unfiltered.
        if (equipment == null || equipment == class_1304.field_6171) return ITEM_ENTRIES;
        return new CataloguePickerPopover.Entries() {
            private List<String> cached;
            @Override
            public List<String> values() {
                // The cache belongs to this Entries instance, and each entriesFor call creates a
                // new instance.
                if (cached == null) {
                    List<String> fitting = new ArrayList<>();
                    for (String item : ITEM_ENTRIES.values()) {
                        if (ItemInventory.accepts(slot, item)) fitting.add(item);
                    }
                    cached = List.copyOf(fitting);
                }
                return cached;
            }
            @Override public String label(String itemId) { return ITEM_ENTRIES.label(itemId); }
            @Override public ListIcon icon(String itemId) { return ITEM_ENTRIES.icon(itemId); }
            @Override public String itemId(String itemId) { return itemId; }
        };
    }

    private PopoverHost.PopoverContent slotEditor(int slot) {
        return new ItemEditorPopover(
                        () -> value().get(slot),
                        mutation -> mutate(inv -> {
                            ItemSpec spec = inv.get(slot);
                            if (spec != null) mutation.accept(spec);
                        }),
                        () -> mutate(inv -> inv.clear(slot)),
                        ctx.onClosePopover(),
                        () -> releaseSlot(slot),
                        () -> slotOriginStyle(slot),              // morph-to-clear target
                        slot,
                        uiScale,
                        FADE_KEYS.addAndGet(4L * 16L) - (4L * 16L - 1L),
                        /*popoverLayer=*/    30,
                        NESTED_PICKER_LAYER,
                        NESTED_NBT_LAYER)
                .withFixedTriggerHandoff((graphics, handoff) -> trackSlotHandoff(slot, handoff));
    }

    /** Clears this slot's active flag once its popover is done with it. */
    private void releaseSlot(int slot) {
        if (activeSlot == slot) {
            activeSlot = -1;
            activeSlotFade = 1f;
        }
    }

    /** Tracks the popover's trigger hand-off so the active slot fades with it. */
    private void trackSlotHandoff(int slot, float h) {
        if (activeSlot == slot) activeSlotFade = class_3532.method_15363(h, 0f, 1f);
    }

    /** The fully clear glass style a slot's popover morphs back to. */
    private GlassStyle slotOriginStyle(int slot) {
        // Layer 30 matches the popoverLayer both slot popovers are given.
        return clearOriginStyle(/*rowLayer=*/30, uiScale);
    }

    /**
     * A glass style with every effect zeroed on the given layer, scaled to {@code uiScale} - the
     * morph-to-clear target for slot popovers.
     */
    public static GlassStyle clearOriginStyle(int layer, float uiScale) {
        return new GlassStyle()
                .layer(layer).tint(Theme.get().shadowColor(), 0f).blurRadius(0).refractionReach(0f).refractionThickness(0f)
                .refractionFactor(1f).refractionDispersion(0f).fresnelRange(0f).fresnelHardness(0f).fresnelFactor(0f)
                .glareRange(0f).glareHardness(0f).edgeDarken(0f).brightEdge(0f).rimLight(Theme.get().rimLightColor(), 0f)
                .shadow(0f, 0f, 0f, 0f).shadowColor(Theme.get().shadowColor(), 0f).scaled(uiScale);
    }

    @Override
    public void method_25365(boolean focused) {
        super.method_25365(focused);
        // Losing focus cancels whatever the cursor holds.
        if (!focused) cursor.cancel();
    }

    @Override
    protected float rowLabelHeight() {
        // The header band hosting the clear pill, capped at the row height.
        return Math.min(method_25364(), 22f * uiScale);
    }

    @Override
    public void method_25358(int width) {
        super.method_25358(width);
        // Height depends on width through the fitted slot size, so every width change re-measures.
        method_53533(Math.round(preferredHeight()));
    }
}
