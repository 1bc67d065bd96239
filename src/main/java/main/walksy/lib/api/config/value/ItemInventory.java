package main.walksy.lib.api.config.value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.class_10192;
import net.minecraft.class_1304;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2371;
import net.minecraft.class_310;
import net.minecraft.class_9334;

import org.jetbrains.annotations.Nullable;

// A saveable player loadout: one optional ItemSpec per slot.
//
// Slot indexing:
//   0–8    hotbar
//   9–35   storage
//   36–39  armor: feet, legs, chest, head
//   40     offhand
public final class ItemInventory implements CopyableValue<ItemInventory> {

    /** Indices of the slot layout. */
    public static final int HOTBAR_START = 0;   // 9 slots, 0–8
    public static final int HOTBAR_SIZE = 9;
    public static final int STORAGE_START = 9;
    public static final int STORAGE_ROWS = 3;
    public static final int STORAGE_SIZE = STORAGE_ROWS * 9;
    public static final int ARMOR_START = 36;   // feet, legs, chest, head
    public static final int ARMOR_SIZE = 4;
    public static final int OFFHAND = 40;
    public static final int SIZE = 41;

    public static final int[] ARMOR_ORDER = {39, 38, 37, 36};

    private static final class_1304[] EQUIPMENT = {
            class_1304.field_6166, class_1304.field_6172, class_1304.field_6174, class_1304.field_6169};

    private final ItemSpec[] slots = new ItemSpec[SIZE];

    public ItemInventory() {}

    private ItemInventory(ItemSpec[] slots) {
        for (int i = 0; i < SIZE && i < slots.length; i++) {
            this.slots[i] = slots[i] == null ? null : slots[i].copy();
        }
    }

    @Override
    public ItemInventory copy() {
        return new ItemInventory(slots);
    }

    public static boolean isValidSlot(int slot) {
        return slot >= 0 && slot < SIZE;
    }

    @Nullable
    public ItemSpec get(int slot) {
        return isValidSlot(slot) ? slots[slot] : null;
    }

    public void set(int slot, @Nullable ItemSpec spec) {
        if (isValidSlot(slot)) slots[slot] = spec;
    }

    public void clear(int slot) {
        set(slot, null);
    }

    public void clearAll() {
        Arrays.fill(slots, null);
    }

    /** Swaps two slots; invalid indices or from == to are no-ops. */
    public void swap(int from, int to) {
        if (!isValidSlot(from) || !isValidSlot(to) || from == to) return;
        ItemSpec temp = slots[to];
        slots[to] = slots[from];
        slots[from] = temp;
    }

    /** Drops the spec in {@code from} onto {@code to}; invalid indices are no-ops. */
    public void drop(int from, int to) {
        if (!isValidSlot(from) || !isValidSlot(to)) return;
        ItemSpec.drop(Arrays.asList(slots), from, to);
    }

    public int filledCount() {
        int count = 0;
        for (ItemSpec spec : slots) if (spec != null) count++;
        return count;
    }

    public boolean isEmpty() {
        return filledCount() == 0;
    }

    /** The occupied slots in slot order. */
    public List<ItemSpec> contents() {
        List<ItemSpec> out = new ArrayList<>();
        for (ItemSpec spec : slots) if (spec != null) out.add(spec);
        return out;
    }

    @Nullable
    public static class_1304 equipmentSlotFor(int slot) {
        if (slot == OFFHAND) return class_1304.field_6171;
        if (slot >= ARMOR_START && slot < ARMOR_START + ARMOR_SIZE) return EQUIPMENT[slot - ARMOR_START];
        return null;
    }

    /** Whether {@code itemId} belongs in slot {@code slot}: only armour slots are
     *  discriminating. There an unresolvable id is rejected, an empty stack passes, and
     *  otherwise the item's equippable component must target that armour slot. */
    public static boolean accepts(int slot, String itemId) {
        class_1304 equipment = equipmentSlotFor(slot);
        if (equipment == null || equipment == class_1304.field_6171) return true;
        ItemSpec spec = new ItemSpec(itemId);
        if (!spec.isResolvable()) return false;
        class_1799 stack = spec.toItemStack();
        if (stack.method_7960()) return true;
        class_10192 equippable = stack.method_57824(class_9334.field_54196);
        return equippable != null && equippable.comp_3174() == equipment;
    }

    /** The stack this loadout places in a slot (empty where the slot is empty). */
    public class_1799 stackAt(int slot) {
        ItemSpec spec = get(slot);
        return spec == null ? class_1799.field_8037 : spec.toItemStack();
    }

    /** The loadout as one stack array, indexed like the slots. */
    public class_1799[] toStacks() {
        class_1799[] stacks = new class_1799[SIZE];
        for (int i = 0; i < SIZE; i++) stacks[i] = stackAt(i);
        return stacks;
    }

    /** The player's live inventory in this slot layout. */
    public static ItemInventory captureFrom(class_1657 player) {
        if (player == null) return null;
        ItemInventory captured = new ItemInventory();
        class_2371<class_1799> inventory = player.method_31548().field_7547;
        for (int slot = 0; slot < inventory.size() && slot < ARMOR_START; slot++) {
            captured.set(slot, ItemSpec.from(inventory.get(slot)));
        }
        for (int i = 0; i < ARMOR_SIZE; i++) {
            captured.set(ARMOR_START + i, ItemSpec.from(player.method_6118(EQUIPMENT[i])));
        }
        captured.set(OFFHAND, ItemSpec.from(player.method_6118(class_1304.field_6171)));
        return captured;
    }

    /** Convenience: the live client player, if one is in world. */
    @Nullable
    public static ItemInventory captureFromLocalPlayer() {
        class_310 mc = class_310.method_1551();
        return mc == null ? null : captureFrom(mc.field_1724);
    }

    /** Builds a loadout from alternating slot-index/{@link ItemSpec} pairs: {@code of(}
     *  {@link #HOTBAR_START}, hotbar0, {@link #OFFHAND}, shield{@code )}. Unset slots stay empty. */
    public static ItemInventory of(Object... slotThenSpec) {
        ItemInventory inventory = new ItemInventory();
        for (int i = 0; i + 1 < slotThenSpec.length; i += 2) {
            inventory.set((Integer) slotThenSpec[i], (ItemSpec) slotThenSpec[i + 1]);
        }
        return inventory;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof ItemInventory inventory
                && Arrays.equals(slots, inventory.slots);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(slots);
    }

    @Override
    public String toString() {
        return "ItemInventory[" + filledCount() + " filled]";
    }
}
