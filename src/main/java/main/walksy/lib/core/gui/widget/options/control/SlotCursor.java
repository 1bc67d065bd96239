/*
 * Tracks an item stack picked up from a list of slots and works out how clicks and drags move it;
 * release and discard edit a copied list and return it only when it differs from the given one. A
 * pickup is either an amount taken from a source slot, which stays in the list until placed, or a
 * loose stack displaced by a swap. While a loose stack is held, results are kept as a pending
 * preview together with a saved base, and validate drops all state once the real slots stop
 * matching that base. Rules decides which slots accept a stack and how many they hold.
 */
package main.walksy.lib.core.gui.widget.options.control;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import main.walksy.lib.api.config.value.ItemSpec;

import org.jetbrains.annotations.Nullable;

public final class SlotCursor {

	/**
	 * Slot policy: whether a slot takes a given stack and the most it holds there.
	 */
	public interface Rules {

		boolean accepts(int slot, ItemSpec spec);

		int limit(int slot, ItemSpec spec);
	}

	/**
	 * Slots crossed during the current press, in visit order, which is the order distribute fills
	 * them.
	 */
	private final Set<Integer> spread = new LinkedHashSet<>();

	/**
	 * Slot the held amount comes from, or -1; count is how many of its items are held, and button
	 * is the pressed button, or -1.
	 */
	private int source = -1;
	private int count;
	private int button = -1;
	/**
	 * Stack held after a partial swap and not in any slot; while set it takes priority over source
	 * and count.
	 */
	private @Nullable ItemSpec loose;
	/**
	 * Slot preview while a loose stack is held, and the slots it started from.
	 */
	private @Nullable List<ItemSpec> pending;
	private @Nullable List<ItemSpec> base;

	public boolean holding() {
		// A source pickup counts only while its count is positive.
		return loose != null || source >= 0 && count > 0;
	}

	public boolean pressing() {
		return button >= 0;
	}

	public int source() {
		return source;
	}

	public boolean spreadsOver(int slot) {
		// True only for a drag over two or more slots, not for a single click.
		return spread.size() > 1 && spread.contains(slot);
	}

	public void cancel() {
		source = -1;
		count = 0;
		button = -1;
		spread.clear();
		loose = null;
		pending = null;
		base = null;
	}

	public @Nullable ItemSpec carried(List<ItemSpec> slots) {
		// For a source pickup the result is a copy of the source stack with its count set to the
		// held amount: a source of 10 with 5 held gives 5.
		if (loose != null) return loose.copy();
		if (!holding()) return null;
		ItemSpec spec = slots.get(source);
		if (spec == null) return null;
		ItemSpec copy = spec.copy();
		copy.setCount(count);
		return copy;
	}

	// what to render in a slot: the pending preview if there is one, otherwise the given stack
	// with the picked-up amount subtracted from the source slot
	public @Nullable ItemSpec shown(int slot, @Nullable ItemSpec spec) {
		if (pending != null) return slot < pending.size() ? pending.get(slot) : spec;
		if (spec == null || !holding() || slot != source) return spec;
		// A source of 10 with 5 held shows 5; when all of it is held the slot shows empty.
		int left = spec.getCount() - count;
		if (left <= 0) return null;
		ItemSpec copy = spec.copy();
		copy.setCount(left);
		return copy;
	}

	// checks the cursor against the current slots: drops the preview once the slots differ from its base,
	// drops the pickup when its source is empty, and caps the carried count to what the source holds
	public void validate(List<ItemSpec> slots) {
		// While a preview exists only the base comparison matters; source and count are not
		// checked.
		if (pending != null) {
			if (base == null || changed(base, slots)) cancel();
			return;
		}
		if (source < 0) return;
		ItemSpec spec = source < slots.size() ? slots.get(source) : null;
		if (spec == null) {
			cancel();
			return;
		}
		// If the source shrank elsewhere, say from 8 to 3 while 5 were held, the hold drops to 3.
		count = Math.min(count, spec.getCount());
		if (count <= 0) cancel();
	}

	// picks up the larger half of a slot; returns false when the slot is empty
	public boolean pickHalf(List<ItemSpec> slots, int slot) {
		ItemSpec spec = slots.get(slot);
		if (spec == null) return false;
		source = slot;
		// Rounds up: 7 gives 4, and 1 gives 1.
		count = (spec.getCount() + 1) / 2;
		return true;
	}

	public void press(int button, int slot) {
		// The pressed slot becomes the first spread target.
		this.button = button;
		this.spread.clear();
		this.spread.add(slot);
	}

	public void dragOver(List<ItemSpec> slots, int slot, Rules rules) {
		// A slot joins only while fewer slots than held items are spread, so each can get at least
		// one (holding 3 allows at most 3), and only if it has room, judged against the preview
		// when one exists.
		if (!pressing() || slot < 0 || spread.contains(slot)) return;
		if (spread.size() >= carriedCount()) return;
		if (roomIn(pending != null ? pending : slots, slot, rules) > 0) spread.add(slot);
	}

	// applies the drag or click to a copy of the slots and returns that copy when it differs from current,
	// or null when nothing changed, nothing is carried, or the result is kept as a pending preview
	public @Nullable List<ItemSpec> release(List<ItemSpec> current, Rules rules) {
		if (!pressing()) return null;

		// Button and spread are captured and cleared first so the press ends even when nothing is
		// held.
		int pressed = button;
		List<Integer> targets = new ArrayList<>(spread);
		button = -1;
		spread.clear();
		if (!holding()) return null;

		List<ItemSpec> slots = copyOf(pending != null ? pending : current);
		// Two or more targets spread the items; one target is a plain click.
		if (targets.size() > 1) distribute(slots, targets, pressed, rules);
		else if (!targets.isEmpty()) click(slots, targets.get(0), pressed, rules);
		return settle(current, slots);
	}

	// removes the carried amount from its source and clears the cursor; returns the new slots when they differ
	public @Nullable List<ItemSpec> discard(List<ItemSpec> current) {
		if (!holding()) return null;

		List<ItemSpec> slots = copyOf(pending != null ? pending : current);
		// A loose stack lies in no slot, so only a source pickup changes the copy.
		if (loose == null) {
			ItemSpec spec = slots.get(source);
			if (spec != null) {
				int left = spec.getCount() - count;
				if (left <= 0) slots.set(source, null);
				else spec.setCount(left);
			}
		}
		cancel();
		return changed(current, slots) ? slots : null;
	}

	private @Nullable List<ItemSpec> settle(List<ItemSpec> current, List<ItemSpec> slots) {
		// While a loose stack remains, the result becomes the preview and nothing is returned;
		// base is saved only on the first such step, so it keeps the real slots from before the
		// preview began.
		if (loose != null) {
			if (base == null) base = copyOf(current);
			pending = slots;
			return null;
		}
		pending = null;
		base = null;
		// An emptied source pickup is reset to no source.
		if (count <= 0) {
			source = -1;
			count = 0;
		}
		return changed(current, slots) ? slots : null;
	}

	private int carriedCount() {
		return loose != null ? loose.getCount() : count;
	}

	private void distribute(List<ItemSpec> slots, List<Integer> targets, int pressed, Rules rules) {
		// slots that cannot take even one item are skipped so the remaining ones still receive items
		List<Integer> open = new ArrayList<>();
		for (int target : targets) if (roomIn(slots, target, rules) > 0) open.add(target);
		if (open.isEmpty()) return;
		// Button 1 places one item per slot; other buttons split evenly with integer division, so
		// 10 over 3 open slots puts 3 in each and keeps 1, each capped by that slot's room.
		int each = pressed == 1 ? 1 : Math.max(1, carriedCount() / open.size());
		for (int target : open) {
			if (carriedCount() <= 0) break;
			move(slots, target, Math.min(each, Math.min(carriedCount(), roomIn(slots, target, rules))));
		}
	}

	private void click(List<ItemSpec> slots, int target, int pressed, Rules rules) {
		// Button 1 moves one item; other buttons move the whole held amount.
		boolean one = pressed == 1;
		if (loose != null) {
			clickLoose(slots, target, one, rules);
			return;
		}
		// Clicking the source again holds one fewer with button 1, or drops the pickup with other
		// buttons.
		if (target == source) {
			if (one) count--;
			else cancel();
			return;
		}
		ItemSpec moving = slots.get(source);
		ItemSpec there = slots.get(target);
		if (moving == null) {
			cancel();
			return;
		}
		// A different stack in the target: a partial pickup is placed there and the displaced
		// stack becomes loose (holding 5 of 8 places 5 and leaves 3 at the source). A full pickup
		// instead swaps the two slots when the source accepts the displaced stack, and the cursor
		// then holds all of it at the source.
		if (there != null && !moving.canStackWith(there)) {
			if (!rules.accepts(target, moving) || count > rules.limit(target, moving)) return;
			if (count < moving.getCount()) {
				ItemSpec placed = moving.copy();
				placed.setCount(count);
				moving.setCount(moving.getCount() - count);
				slots.set(target, placed);
				loose = there;
				source = -1;
				count = 0;
				return;
			}
			if (rules.accepts(source, there) && there.getCount() <= rules.limit(source, there)) {
				slots.set(target, moving);
				slots.set(source, there);
				count = there.getCount();
			}
			return;
		}
		move(slots, target, Math.min(one ? 1 : count, roomIn(slots, target, rules)));
	}

	private void clickLoose(List<ItemSpec> slots, int target, boolean one, Rules rules) {
		ItemSpec there = slots.get(target);
		if (!rules.accepts(target, loose)) return;
		// A different stack is swapped with the loose one when it fits, and the displaced stack
		// becomes the new loose one.
		if (there != null && !loose.canStackWith(there)) {
			if (loose.getCount() <= rules.limit(target, loose)) {
				slots.set(target, loose);
				loose = there;
			}
			return;
		}
		move(slots, target, Math.min(one ? 1 : loose.getCount(), roomIn(slots, target, rules)));
	}

	private int roomIn(List<ItemSpec> slots, int target, Rules rules) {
		// Room is 0 for the source itself, an unaccepting slot or a non-stackable occupant, the
		// full limit for an empty slot, otherwise limit minus what is there: limit 64 with 60
		// present gives 4.
		if (loose == null && (target == source || source < 0)) return 0;
		ItemSpec moving = loose != null ? loose : slots.get(source);
		if (moving == null || !rules.accepts(target, moving)) return 0;
		ItemSpec there = slots.get(target);
		if (there == null) return rules.limit(target, moving);
		return moving.canStackWith(there) ? Math.max(0, rules.limit(target, there) - there.getCount()) : 0;
	}

	private void move(List<ItemSpec> slots, int target, int amount) {
		// Adds amount to the target, placing a copy when it is empty, and takes the same amount
		// from the loose stack or from the source slot and count; callers keep amount within the
		// held count and the target's room.
		if (amount <= 0) return;
		ItemSpec moving = loose != null ? loose : slots.get(source);
		ItemSpec there = slots.get(target);
		if (there == null) {
			ItemSpec placed = moving.copy();
			placed.setCount(amount);
			slots.set(target, placed);
		} else there.setCount(there.getCount() + amount);
		if (loose != null) {
			if (loose.getCount() - amount <= 0) loose = null;
			else loose.setCount(loose.getCount() - amount);
		} else {
			if (moving.getCount() - amount <= 0) slots.set(source, null);
			else moving.setCount(moving.getCount() - amount);
			count -= amount;
		}
	}

	private static List<ItemSpec> copyOf(List<ItemSpec> slots) {
		List<ItemSpec> out = new ArrayList<>(slots.size());
		// Empty slots stay null; each stack is replaced by its copy() so the working list can be
		// edited.
		for (ItemSpec spec : slots) out.add(spec == null ? null : spec.copy());
		return out;
	}

	private static boolean changed(List<ItemSpec> before, List<ItemSpec> after) {
		if (before.size() != after.size()) return true;
		for (int i = 0; i < before.size(); i++) {
			ItemSpec a = before.get(i);
			ItemSpec b = after.get(i);
			// null stands for an empty slot; stacks are compared with equals.
			if (a == null ? b != null : !a.equals(b)) return true;
		}
		return false;
	}
}
