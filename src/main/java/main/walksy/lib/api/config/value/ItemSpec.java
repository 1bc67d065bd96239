package main.walksy.lib.api.config.value;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.DataResult;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.platform.WLRegistries;
import main.walksy.lib.core.utils.LegacyText;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1887;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2509;
import net.minecraft.class_2520;
import net.minecraft.class_2522;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5321;
import net.minecraft.class_5625;
import net.minecraft.class_6880;
import net.minecraft.class_6885;
import net.minecraft.class_6903;
import net.minecraft.class_7225;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_9290;
import net.minecraft.class_9300;
import net.minecraft.class_9304;
import net.minecraft.class_9326;
import net.minecraft.class_9334;

import org.jetbrains.annotations.Nullable;

/**
 * The editable backing value of an item-grid entry: which item, how much,
 * plus durability, Unbreakable, a custom name, lore and enchantments.
 * <p>
 * Any other components the item carries are kept as SNBT in {@link #extraNbt}.
 * Enchantment levels are capped at {@link #MAX_ENCHANT_LEVEL}, and durability is
 * clamped to the item's maximum when the stack is built.
 */
public final class ItemSpec implements CopyableValue<ItemSpec>
{
	public static final int MAX_COUNT = 64;
	/** Upper bound on lore lines. */
	public static final int MAX_LORE_LINES = 256;
	/** Highest level {@link #setEnchantment} stores. */
	public static final int MAX_ENCHANT_LEVEL = 255;

	private String itemId;
	private int count;
	private int damage;
	private boolean unbreakable;
	private String customName;
	private final List<String> lore;
	// Keyed by enchantment id; normalized on the way in.
	private final Map<String, Integer> enchantments;

	/**
	 * SNBT of the entry's components this editor does not model. Merged over the built
	 * stack in {@link #toItemStack()} and preserved by {@link #applySnbt}.
	 */
	private String extraNbt;

	public ItemSpec(String itemId)
	{
		this(itemId, 1);
	}

	public ItemSpec(String itemId, int count)
	{
		this.itemId = normalizeId(itemId);
		this.count = Math.max(1, count);
		this.customName = "";
		this.lore = new ArrayList<>();
		this.enchantments = new LinkedHashMap<>();
		this.extraNbt = "";
	}

	private ItemSpec(ItemSpec other)
	{
		this.itemId = other.itemId;
		this.count = other.count;
		this.damage = other.damage;
		this.unbreakable = other.unbreakable;
		this.customName = other.customName;
		this.lore = new ArrayList<>(other.lore);
		this.enchantments = new LinkedHashMap<>(other.enchantments);
		this.extraNbt = other.extraNbt;
	}

	@Override
	public ItemSpec copy()
	{
		return new ItemSpec(this);
	}

	/**
	 * Canonical form of an item id: lowercase, and a bare name gets the
	 * {@code minecraft:} namespace. Blank input means air, the empty slot.
	 */
	public static String normalizeId(String raw)
	{
		if (raw == null || raw.isBlank())
			return "minecraft:air";
		String id = raw.trim().toLowerCase(Locale.ROOT);
		return id.indexOf(':') < 0 ? "minecraft:" + id : id;
	}

	public String getItemId()
	{
		return this.itemId;
	}

	public void setItemId(String itemId)
	{
		this.itemId = normalizeId(itemId);
		this.clampCountToStack();
	}

	/**
	 * Registry holder for the item id, or {@code null} when the id does not parse or
	 * the client does not know it.
	 */
	@Nullable
	private class_6880.class_6883<class_1792> resolveHolder()
	{
		class_2960 id = class_2960.method_12829(this.itemId);

		if (id == null)
			return null;
		return class_7923.field_41178.method_10223(id).orElse(null);
	}

	@Nullable
	public class_1792 resolveItem()
	{
		class_6880.class_6883<class_1792> holder = this.resolveHolder();
		return holder == null ? null : holder.comp_349();
	}

	public boolean hasBoundComponents()
	{
		class_6880.class_6883<class_1792> holder = this.resolveHolder();

		if (holder == null)
			return false;
		if (WLRegistries.componentsBound(holder))
			return true;
		// Building the offline registries may bind the components; check again afterwards.
		WalksyLib.getInstance().getOfflineRegistries().provider();
		return WLRegistries.componentsBound(holder);
	}

	/**
	 * Whether the item id resolves to a known item other than air.
	 */
	public boolean isResolvable()
	{
		class_1792 item = this.resolveItem();
		return item != null && item != class_1802.field_8162;
	}

	/** Vanilla display name of the item, e.g. {@code Netherite Pickaxe}. */
	public String itemDisplayName()
	{
		class_1792 item = this.resolveItem();

		if (item == null)
			return this.itemId;
		return class_2561.method_43471(item.method_7876()).getString();
	}

	/** The custom name when one is set, otherwise the vanilla display name. */
	public String displayName()
	{
		String custom = LegacyText.strip(this.customName);
		return custom.isBlank() ? this.itemDisplayName() : custom;
	}

	public int getCount()
	{
		return this.count;
	}

	public void setCount(int count)
	{
		this.count = Math.max(1, count);
	}

	/**
	 * The item's stack size from its components, or 64 whenever the real value is unknown.
	 */
	public int maxStackSize()
	{
		class_6880.class_6883<class_1792> holder = this.resolveHolder();

		if (holder == null || !this.hasBoundComponents())
			return MAX_COUNT;
		Integer max = WLRegistries.components(holder).method_57829(class_9334.field_50071);

		return max == null ? MAX_COUNT : Math.max(1, max);
	}

	/**
	 * Whether {@code other} may fold into this entry: the item must stack, and both entries
	 * must match in every field but the count.
	 */
	public boolean canStackWith(ItemSpec other)
	{
		return other != null && other != this && this.maxStackSize() > 1
				&& this.damage == other.damage && this.unbreakable == other.unbreakable
				&& this.itemId.equals(other.itemId)
				&& this.extraNbt.equals(other.extraNbt)
				&& this.customName.equals(other.customName)
				&& this.lore.equals(other.lore)
				&& this.enchantments.equals(other.enchantments);
	}

	/**
	 * Moves as much of this stack into {@code target} as the stack limit allows, clearing or
	 * shrinking this entry.
	 *
	 * @return this stack's count after the move
	 */
	public int stackOnto(ItemSpec target)
	{
		int moved = Math.max(0, Math.min(this.count, target.maxStackSize() - target.count));

		target.count += moved;
		this.count -= moved;
		return this.count;
	}

	/**
	 * Models one slot operation: dropping the held slot onto a stackable spec fills it,
	 * dropping anything else swaps.
	 */
	public static void drop(List<ItemSpec> slots, int from, int to)
	{
		if (from == to || from < 0 || to < 0 || from >= slots.size() || to >= slots.size())
			return;

		ItemSpec held = slots.get(from);
		ItemSpec target = slots.get(to);

		if (held != null && held.canStackWith(target) && target.getCount() < target.maxStackSize())
			slots.set(from, held.stackOnto(target) == 0 ? null : held); // merge
		else
		{
			slots.set(from, target); // plain swap
			slots.set(to, held);
		}
	}

	private void clampCountToStack()
	{
		this.count = Math.max(1, Math.min(this.maxStackSize(), this.count));
	}

	public int getDamage()
	{
		return this.damage;
	}

	public void setDamage(int damage)
	{
		this.damage = Math.max(0, damage);
	}

	/**
	 * Maximum durability of the item (the "1561" in "400/1561"), or 0 if the
	 * item has no durability or it cannot be determined.
	 */
	public int maxDamage()
	{
		class_6880.class_6883<class_1792> holder = this.resolveHolder();

		if (holder == null || holder.comp_349() == class_1802.field_8162 || !this.hasBoundComponents())
			return 0;
		Integer max = WLRegistries.components(holder).method_57829(class_9334.field_50072);
		return max == null ? 0 : Math.max(0, max);
	}

	public boolean isDamageable()
	{
		return this.maxDamage() > 0;
	}

	public boolean isUnbreakable()
	{
		return this.unbreakable;
	}

	public void setUnbreakable(boolean unbreakable)
	{
		this.unbreakable = unbreakable;
	}

	/** Custom name; empty means the vanilla display name shows. */
	public String getCustomName()
	{
		return this.customName;
	}

	public void setCustomName(String customName)
	{
		this.customName = customName == null ? "" : customName;
	}

	public boolean hasCustomName()
	{
		return !this.customName.isBlank();
	}

	/** Mutable list of lore lines. */
	public List<String> getLore()
	{
		return this.lore;
	}

	public void addLoreLine(String line)
	{
		if (this.lore.size() < MAX_LORE_LINES)
			this.lore.add(line == null ? "" : line);
	}

	public void setLoreLine(int index, String line)
	{
		if (index >= 0 && index < this.lore.size())
			this.lore.set(index, line == null ? "" : line);
	}

	public void removeLoreLine(int index)
	{
		if (index >= 0 && index < this.lore.size())
			this.lore.remove(index);
	}

	public Map<String, Integer> getEnchantments()
	{
		return this.enchantments;
	}

	public int getEnchantmentLevel(String enchantmentId)
	{
		Integer level = this.enchantments.get(normalizeId(enchantmentId));
		return level == null ? 0 : level;
	}

	/** Levels at or below zero remove the enchantment. */
	public void setEnchantment(String enchantmentId, int level)
	{
		String id = normalizeId(enchantmentId);

		if (level <= 0)
			this.enchantments.remove(id);
		else
			this.enchantments.put(id, Math.min(MAX_ENCHANT_LEVEL, level));
	}

	public void removeEnchantment(String enchantmentId)
	{
		this.enchantments.remove(normalizeId(enchantmentId));
	}

	public boolean hasEnchantment(String enchantmentId)
	{
		return this.enchantments.containsKey(normalizeId(enchantmentId));
	}

	/**
	 * The stack this spec describes, or the empty stack for air, an id the client does
	 * not know, or an item whose components are not bound. An enchantment whose holder
	 * lookup fails is omitted.
	 */
	public class_1799 toItemStack()
	{
		class_1792 item = this.resolveItem();

		if (item == null || item == class_1802.field_8162 || !this.hasBoundComponents())
			return class_1799.field_8037;
		class_1799 stack = new class_1799(item, this.count);

		if (this.damage > 0 && this.isDamageable())
			stack.method_57379(class_9334.field_49629, Math.min(this.damage, this.maxDamage()));
		if (this.unbreakable)
			stack.method_57379(class_9334.field_49630, new class_9300(true));

		class_2561 customName = LegacyText.toComponent(this.customName);
		if (customName != null)
			stack.method_57379(class_9334.field_49631, customName);
		if (!this.lore.isEmpty())
		{
			List<class_2561> lines = new ArrayList<>(this.lore.size());

			for (String line : this.lore)
			{
				class_2561 parsed = LegacyText.toComponent(line);
				lines.add(parsed == null ? class_2561.method_43473() : parsed);
			}
			stack.method_57379(class_9334.field_49632, new class_9290(lines));
		}
		this.applyEnchantments(stack);
		// Last, so pasted values override everything this spec models.
		this.applyExtraNbt(stack);
		return stack;
	}

	private void applyEnchantments(class_1799 stack)
	{
		if (this.enchantments.isEmpty())
			return;
		class_7225.class_7226<class_1887> registry = enchantmentRegistry();

		if (registry == null)
			return;
		class_9304.class_9305 enchantments = new class_9304.class_9305(class_9304.field_49385);
		boolean any = false;

		for (Map.Entry<String, Integer> entry : this.enchantments.entrySet())
		{
			class_2960 id = class_2960.method_12829(entry.getKey());
			if (id == null)
				continue; // not a valid id

			class_6880.class_6883<class_1887> holder = enchantmentHolder(registry, entry.getKey());

			// Unknown enchantments are skipped.
			if (holder == null)
				continue;
			enchantments.method_57547(holder, Math.max(1, entry.getValue()));
			any = true;
		}

		if (any)
			stack.method_57379(class_9334.field_49633, enchantments.method_57549());
	}

	/** Unmodeled SNBT components; empty means nothing beyond what this spec shows. */
	public String getExtraNbt()
	{
		return this.extraNbt;
	}

	public boolean hasExtraNbt()
	{
		return !this.extraNbt.isBlank();
	}

	public void setExtraNbt(String snbt)
	{
		this.extraNbt = snbt == null ? "" : snbt;
	}

	/**
	 * Merges {@link #extraNbt} into the built stack; garbage is skipped rather than
	 * allowed to cancel {@link #toItemStack()} — the modeled fields must survive a typo.
	 */
	private void applyExtraNbt(class_1799 stack)
	{
		if (!this.hasExtraNbt())
			return;
		class_7225.class_7874 registries = registryAccess();

		if (registries == null)
			return;

		try
		{
			class_2487 components = class_2522.method_10718(this.extraNbt);
			class_6903<class_2520> ops = registries.method_57093(class_2509.field_11560);

			class_9326.field_49589.parse(ops, components).result().ifPresent(stack::method_57366);
		}
		catch (CommandSyntaxException | RuntimeException unusable)
		{
			WalksyLib.getLogger().err("Ignoring unparseable NBT on " + this.itemId + ": " + unusable.getMessage());
		}
	}

	/**
	 * The item rendered as SNBT (id, count, components) for the Edit NBT dialog, or
	 * {@code null} when no registry access is available or the item is empty.
	 */
	@Nullable
	public String toSnbt()
	{
		class_7225.class_7874 registries = registryAccess();
		class_1799 stack = this.toItemStack();

		if (registries == null || stack.method_7960())
			return null;
		class_6903<class_2520> ops = registries.method_57093(class_2509.field_11560);

		return class_1799.field_24671.encodeStart(ops, stack)
				.result()
				.map(tag -> new class_5625().method_32283(tag))
				.orElse(null);
	}

	/**
	 * Replaces this spec's fields with the parsed SNBT. Components the editor does not
	 * model are kept in {@link #extraNbt}. Any modeled value the SNBT lacks resets to the
	 * editor default.
	 *
	 * @return an error message, or {@code null} on success
	 */
	@Nullable
	public String applySnbt(String snbt)
	{
		class_7225.class_7874 registries = registryAccess();

		if (registries == null)
			return "NBT editing is unavailable right now";
		class_2487 parsed;

		try
		{
			parsed = class_2522.method_10718(snbt);
		}
		catch (CommandSyntaxException bad)
		{
			return bad.getMessage();
		}
		class_6903<class_2520> ops = registries.method_57093(class_2509.field_11560);
		DataResult<class_1799> decoded = class_1799.field_24671.parse(ops, parsed);

		if (decoded.isError())
			return decoded.error().map(DataResult.Error::message).orElse("Not a valid item");
		class_1799 stack = decoded.result().orElse(class_1799.field_8037);

		if (stack.method_7960())
			return "Not a valid item";
		this.copyFrom(from(stack));
		class_2487 components = parsed.method_10545("components")
				? parsed.method_10562("components")
				: null;
		this.extraNbt = components == null ? "" : printExtras(components);
		return null;
	}

	/**
	 * Prints only the components this editor does not model: the structured keys are
	 * removed, with or without their namespace.
	 */
	private static String printExtras(class_2487 components)
	{
		class_2487 extras = components.method_10553();

		for (String owned : STRUCTURED_COMPONENTS)
		{
			extras.method_10551(owned);
			extras.method_10551(stripNamespace(owned));
		}
		return extras.method_33133() ? "" : new class_5625().method_32283(extras);
	}

	// The key without its namespace prefix.
	private static String stripNamespace(String key)
	{
		int colon = key.indexOf(':');
		return colon < 0 ? key : key.substring(colon + 1);
	}

	private void copyFrom(ItemSpec other)
	{
		this.itemId = other.itemId;
		this.count = other.count;
		this.damage = other.damage;
		this.unbreakable = other.unbreakable;
		this.customName = other.customName;
		this.lore.clear();
		this.lore.addAll(other.lore);
		this.enchantments.clear();
		this.enchantments.putAll(other.enchantments);
	}

	public static final int CONTAINER_SIZE = 27;
	private static final String CONTAINER_KEY = "minecraft:container";
	private static final String CONTAINER_SLOT = "slot";
	private static final String CONTAINER_ITEM = "item";
	private static final String AIR_ID = "minecraft:air";

	/**
	 * Components this editor models and {@link #from} always captures — the set
	 * {@link #printExtras} leaves out of the extras.
	 */
	private static final List<String> STRUCTURED_COMPONENTS = List.of(
			"minecraft:damage", "minecraft:unbreakable", "minecraft:custom_name",
			"minecraft:lore", "minecraft:enchantments");

	private static boolean loggedEnchantmentFailure;

	/**
	 * The registry-access source for item decoding: the live connection when one exists,
	 * otherwise the offline provider.
	 */
	@Nullable
	public static class_7225.class_7874 registryAccess()
	{
		class_310 client = class_310.method_1551();

		if (client != null && client.method_1562() != null)
		{
			try
			{
				return client.method_1562().method_29091();
			}
			catch (RuntimeException ignored)
			{
			}
		}
		return WalksyLib.getInstance().getOfflineRegistries().provider();
	}

	@Nullable
	public static class_7225.class_7226<class_1887> enchantmentRegistry()
	{
		class_310 client = class_310.method_1551();

		if (client != null)
		{
			if (client.method_1562() != null)
			{
				// Connection first, then the world, then the offline registries.
				class_7225.class_7226<class_1887> connected = lookup(client.method_1562().method_29091());

				if (connected != null)
					return connected;
			}
			if (client.field_1687 != null)
			{
				class_7225.class_7226<class_1887> level = lookup(client.field_1687.method_30349());

				if (level != null)
					return level;
			}
		}
		return lookup(WalksyLib.getInstance().getOfflineRegistries().provider());
	}

	@Nullable
	private static class_7225.class_7226<class_1887> lookup(@Nullable class_7225.class_7874 access)
	{
		if (access == null)
			return null;

		try
		{
			return access.method_46759(class_7924.field_41265).orElse(null);
		}
		catch (RuntimeException notReady)
		{
			if (!loggedEnchantmentFailure)
			{
				loggedEnchantmentFailure = true;
				WalksyLib.getLogger().err("Enchantment registry unavailable (" + notReady + ") — the item editor's "
						+ "enchantment list will be empty until a world is joined.");
			}
			return null;
		}
	}

	/** Translated display name for known enchantment ids, readable humanized text otherwise. */
	public static String enchantmentDisplayName(String enchantmentId)
	{
		class_2960 id = class_2960.method_12829(enchantmentId);

		if (id == null)
			return enchantmentId;
		class_6880.class_6883<class_1887> holder = enchantmentHolder(enchantmentRegistry(), enchantmentId);
		return holder == null ? ListEntries.humanize(id) : holder.comp_349().comp_2686().getString();
	}

	/**
	 * Enchantments worth offering for this item: everything already applied, plus the ones
	 * the item supports that do not conflict with an applied one. Books, and items when no
	 * item tag has content, accept any enchantment.
	 */
	public List<String> applicableEnchantments()
	{
		class_7225.class_7226<class_1887> registry = enchantmentRegistry();
		if (registry == null)
			return List.of();

		class_1799 stack = this.toItemStack();
		if (stack.method_7960())
			return List.of();
		boolean anythingGoes = stack.method_31574(class_1802.field_8529) || stack.method_31574(class_1802.field_8598)
				|| !itemTagsHaveContent();

		List<class_6880.class_6883<class_1887>> applied = new ArrayList<>(this.enchantments.size());

		for (String appliedId : this.enchantments.keySet())
		{
			class_6880.class_6883<class_1887> holder = enchantmentHolder(registry, appliedId);

			if (holder != null)
				applied.add(holder);
		}

		List<String> out = new ArrayList<>();

		for (class_6880.class_6883<class_1887> holder : registry.method_42017().toList())
		{
			class_2960 key = holder.method_40237().method_29177();
			String keyString = key.toString();

			if (this.enchantments.containsKey(keyString))
				out.add(keyString); // already carried: always listed
			else if ((anythingGoes || enchantmentSupports(holder, stack)) && applied.stream()
					.noneMatch(other -> conflicts(holder, other)))
				out.add(keyString);
		}
		return out;
	}

	/**
	 * Whether two enchantments exclude each other. When the engine's check throws, the
	 * exclusive sets are read directly instead, with tags resolved through the offline
	 * registries.
	 */
	private static boolean conflicts(class_6880.class_6883<class_1887> candidate,
			class_6880.class_6883<class_1887> other)
	{
		try
		{
			return !class_1887.method_60033(candidate, other);
		}
		catch (RuntimeException unbound)
		{
			return excludes(candidate, other) || excludes(other, candidate);
		}
	}

	private static boolean excludes(class_6880.class_6883<class_1887> a, class_6880.class_6883<class_1887> b)
	{
		class_6885<class_1887> exclusive = a.comp_349().comp_2688();

		if (exclusive == null)
			return false;
		class_2960 target = b.method_40237().method_29177();
		Optional<List<class_6880<class_1887>>> direct = exclusive.method_40248().right();

		if (direct.isPresent())
		{
			for (class_6880<class_1887> member : direct.get())
			{
				if (member.method_40230().map(class_5321::method_29177).filter(target::equals).isPresent())
					return true;
			}
			return false;
		}
		return exclusive.method_45925()
				.map(WalksyLib.getInstance().getOfflineRegistries()::enchantmentsInTag)
				.map(ids -> ids.contains(target))
				.orElse(false); // no tag to resolve: not excluded
	}

	/**
	 * The engine's own answer to "can this enchantment live on this item", falling back to
	 * {@code true} for anything it cannot compute.
	 */
	private static boolean enchantmentSupports(class_6880.class_6883<class_1887> holder, class_1799 stack)
	{
		try
		{
			return holder.comp_349().method_60046(stack);
		}
		catch (RuntimeException unbound)
		{
			return true;
		}
	}

	/**
	 * Whether any item tag is bound and has content; {@code false} when the registry
	 * cannot be queried.
	 */
	private static boolean itemTagsHaveContent()
	{
		try
		{
			return class_7923.field_41178.method_40272()
					.anyMatch(tag -> tag.method_62680() && tag.method_40247() > 0);
		}
		catch (RuntimeException notReady)
		{
			return false;
		}
	}

	/** Why {@link #applicableEnchantments()} comes back empty, for the catalog dialog. */
	public String enchantmentUnavailableReason()
	{
		if (enchantmentRegistry() == null || this.toItemStack().method_7960())
			return "Enchantments are unavailable right now";
		return "Nothing can be enchanted onto this item";
	}

	@Nullable
	private static class_6880.class_6883<class_1887> enchantmentHolder(
			@Nullable class_7225.class_7226<class_1887> registry, String enchantmentId)
	{
		class_2960 id = registry == null ? null : class_2960.method_12829(enchantmentId);
		if (id == null)
			return null;
		return registry.method_46746(class_5321.method_29179(class_7924.field_41265, id)).orElse(null);
	}

	/** Roman numeral for levels 1 to 10, the plain number otherwise. */
	public static String romanLevel(int level)
	{
		return switch (level)
		{
			case 1 -> "I";
			case 2 -> "II";
			case 3 -> "III";
			case 4 -> "IV";
			case 5 -> "V";
			case 6 -> "VI";
			case 7 -> "VII";
			case 8 -> "VIII";
			case 9 -> "IX";
			case 10 -> "X";
			default -> String.valueOf(level);
		};
	}

	/** The enchantment's vanilla max level, or 1 when it cannot be resolved. */
	public static int enchantmentMaxLevel(String enchantmentId)
	{
		class_7225.class_7226<class_1887> registry = enchantmentRegistry();
		class_6880.class_6883<class_1887> holder = enchantmentHolder(registry, enchantmentId);
		return holder == null ? 1 : Math.max(1, holder.comp_349().method_8183());
	}

	/**
	 * Snapshots a stack into a spec; {@code null} for an empty stack.
	 * Carries count, damage, unbreakable, custom name, lore and enchantments; everything
	 * else the stack carries is captured separately as {@link #extraNbt}.
	 */
	@Nullable
	public static ItemSpec from(class_1799 stack)
	{
		if (stack == null || stack.method_7960())
			return null;
		class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
		ItemSpec spec = new ItemSpec(id == null ? AIR_ID : id.toString(), stack.method_7947());
		spec.setDamage(stack.method_7919());
		spec.setUnbreakable(stack.method_57826(class_9334.field_49630));

		class_2561 customName = stack.method_57824(class_9334.field_49631);
		if (customName != null)
			spec.setCustomName(LegacyText.fromComponent(customName));
		class_9290 lore = stack.method_57824(class_9334.field_49632);
		if (lore != null)
		{
			for (class_2561 line : lore.comp_2400())
				spec.addLoreLine(LegacyText.fromComponent(line));
		}
		for (Object2IntMap.Entry<class_6880<class_1887>> entry : stack.method_58657().method_57539())
		{
			Optional<class_5321<class_1887>> key = entry.getKey().method_40230();

			if (key.isPresent())
				spec.setEnchantment(key.get().method_29177().toString(), entry.getIntValue());
		}
		spec.captureExtraComponents(stack);
		return spec;
	}

	/** Whether the item's default components include a container. */
	public boolean holdsContainer()
	{
		class_1799 stack = this.toItemStack();
		return !stack.method_7960() && stack.method_7909().method_57347().method_57832(class_9334.field_49622);
	}

	/**
	 * The container contents stored in {@link #extraNbt}, in slot order, {@link #CONTAINER_SIZE}
	 * wide; empty or unreadable slots are {@code null}.
	 */
	public List<ItemSpec> containerContents()
	{
		List<ItemSpec> contents = new ArrayList<>(Collections.nCopies(CONTAINER_SIZE, null));
		class_2487 extras = parseExtras(this.extraNbt);

		if (extras == null)
			return contents;

		if (extras.method_10580(CONTAINER_KEY) instanceof class_2499 entries)
		{
			for (int i = 0; i < entries.size(); i++)
			{
				if (!(entries.method_10534(i) instanceof class_2487 entry))
					continue;
				int slot = intValue(entry.method_10580(CONTAINER_SLOT));

				if (slot < 0 || slot >= CONTAINER_SIZE
						|| !(entry.method_10580(CONTAINER_ITEM) instanceof class_2487 item))
					continue;
				ItemSpec inner = new ItemSpec(AIR_ID);
				if (inner.applySnbt(new class_5625().method_32283(item)) == null)
					contents.set(slot, inner);
			}
		}
		return contents;
	}

	/**
	 * Replaces the container block in {@link #extraNbt} with {@code contents}, removing it
	 * when no slot holds an item; {@link #extraNbt} becomes empty when nothing else remains.
	 */
	public void setContainerContents(List<ItemSpec> contents)
	{
		class_2487 extras = parseExtras(this.extraNbt);
		class_2487 root = extras == null ? new class_2487() : extras;
		class_2499 entries = new class_2499();

		for (int slot = 0; slot < Math.min(CONTAINER_SIZE, contents.size()); slot++)
		{
			ItemSpec inner = contents.get(slot);
			if (inner == null || inner.toItemStack().method_7960())
				continue;
			String snbt = inner.toSnbt();

			if (snbt == null)
				continue;
			class_2487 item = parseExtras(snbt);
			if (item == null)
				continue;
			class_2487 entry = new class_2487();
			entry.method_10569(CONTAINER_SLOT, slot);
			entry.method_10566(CONTAINER_ITEM, item);
			entries.add(entry);
		}
		if (entries.isEmpty())
			root.method_10551(CONTAINER_KEY);
		else
			root.method_10566(CONTAINER_KEY, entries);
		this.extraNbt = root.method_33133() ? "" : new class_5625().method_32283(root);
	}

	private static int intValue(@Nullable class_2520 tag)
	{
		if (tag == null)
			return -1;
		return class_2509.field_11560.method_10645(tag)
				.result()
				.map(Number::intValue)
				.orElse(-1);
	}

	@Nullable
	private static class_2487 parseExtras(@Nullable String snbt)
	{
		if (snbt == null || snbt.isBlank())
			return null;

		try
		{
			return class_2522.method_10718(snbt);
		}
		catch (CommandSyntaxException | RuntimeException unusable)
		{
			return null;
		}
	}

	private void captureExtraComponents(class_1799 stack)
	{
		class_7225.class_7874 registries = registryAccess();

		if (registries == null)
			return;
		class_6903<class_2520> ops = registries.method_57093(class_2509.field_11560);

		if (!(class_1799.field_24671.encodeStart(ops, stack).result().orElse(null) instanceof class_2487 tag))
			return;
		class_2487 components = tag.method_10545("components") ? tag.method_10562("components") : null;
		this.extraNbt = components == null ? "" : printExtras(components);
	}

	@Override
	public boolean equals(Object other)
	{
		if (this == other)
			return true;
		if (!(other instanceof ItemSpec spec))
			return false;
		return this.count == spec.count && this.damage == spec.damage && this.unbreakable == spec.unbreakable
				&& this.itemId.equals(spec.itemId) && this.extraNbt.equals(spec.extraNbt)
				&& this.customName.equals(spec.customName)
				&& this.lore.equals(spec.lore) && this.enchantments.equals(spec.enchantments);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(this.itemId, this.count, this.damage, this.unbreakable, this.customName, this.lore,
				this.enchantments, this.extraNbt);
	}

	@Override
	public String toString()
	{
		return this.count + "x " + this.itemId + (this.enchantments.isEmpty() ? "" : " " + this.enchantments);
	}
}
