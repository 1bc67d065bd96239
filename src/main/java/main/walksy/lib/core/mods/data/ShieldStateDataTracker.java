/*
 * Turns three inputs into shield state that other code reads through ShieldState: tick() once per
 * client tick, attack reports from handlePlayerAttack, and status bytes from handleEntityStatus.
 * tick() counts consecutive shield-raising ticks per present player, counts down remote cooldowns
 * and settles a deferred break. Attacks are recorded on the sound attributor together with whether
 * the target was blocking, and a heard break sound is matched back through interceptLocalBreak and
 * onShieldBreak. The local player's cooldown is read from the engine's cooldown tracker, not from
 * the maps.
 */
package main.walksy.lib.core.mods.data;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import main.walksy.lib.api.data.ShieldState;
import main.walksy.lib.api.event.WalksyLibEvents;
import main.walksy.lib.api.sound.SoundAttributor;
import main.walksy.lib.core.platform.WLRegistries;

import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;
import net.minecraft.class_3489;
import net.minecraft.class_638;
import net.minecraft.class_746;

import org.jetbrains.annotations.Nullable;

/**
 * Per-player shield state for the players in the client world, built from shield-disable
 * entity statuses and shield-break sounds, which are attributed to players via
 * {@link SoundAttributor}.
 */
public final class ShieldStateDataTracker implements ShieldState {

	/**
	 * Passed to the attributor as its expiry, so recorded attacks are only matched for 20 ticks.
	 */
	private static final int ATTACK_ENTRY_TTL_TICKS = 20;

	/**
	 * Remote cooldown length: 5 * 20 = 100 ticks.
	 */
	private static final int COOLDOWN_TICKS = 5 * 20;
	/**
	 * A target counts as blocking when it has been raising its shield for at least 3 counted ticks
	 * at the moment it is hit.
	 */
	private static final int BLOCKING_TICKS = 3;
	/**
	 * isUsingShield with delay requires 5 consecutive counted ticks.
	 */
	private static final int USING_TICKS = 5;
	/**
	 * interceptLocalBreak claims a sound only after the local cooldown has lasted more than this
	 * many ticks.
	 */
	private static final int LOCAL_COOLDOWN_GRACE_TICKS = 2;
	/**
	 * Passed to the attributor as its match radius.
	 */
	private static final double SOUND_MATCH_RADIUS = 6.0;

	private static final byte SHIELD_DISABLE_STATUS = 30;

	/**
	 * A break waiting one tick to be settled, holding the target's UUID and the tick it was
	 * created on.
	 */
	private record PendingBreak(UUID target, int createdTick) {
	}

	/**
	 * Consecutive ticks each present player has been raising a usable shield; an entry is removed
	 * on the first tick the condition fails.
	 */
	private final Map<UUID, Integer> shieldUseTicks = new HashMap<>();
	/**
	 * Remaining cooldown ticks for non-local players; an entry is removed once it reaches zero.
	 */
	private final Map<UUID, Integer> cooldowns = new HashMap<>();

	/**
	 * Only sound ids whose lowercase text contains shield.break qualify. Candidates are recorded
	 * players whose flag is TRUE and who are not the local player. intercept can claim a heard
	 * sound before onAttributed receives a match.
	 */
	private final SoundAttributor<Boolean> shieldBreaks = SoundAttributor.<Boolean>builder()
		.sounds(sound -> WLRegistries.soundId(sound.comp_349()).toString().toLowerCase(Locale.ROOT).contains("shield.break"))
		.radius(SOUND_MATCH_RADIUS)
		.expireAfterTicks(ATTACK_ENTRY_TTL_TICKS)
		.candidateFilter((player, blocking) -> Boolean.TRUE.equals(blocking) && player != class_310.method_1551().field_1724)
		.intercept(this::interceptLocalBreak)
		.onAttributed(this::onShieldBreak)
		.register();

	/**
	 * Consecutive ticks the local shield has been on cooldown; 0 while it is not.
	 */
	private int localShieldCooldownTicks;
	/**
	 * Advances only while a world exists and is used to age pendingBreak.
	 */
	private int currentTick;
	@Nullable
	private PendingBreak pendingBreak;

	public void clear() {
		this.shieldUseTicks.clear();
		this.cooldowns.clear();
		this.localShieldCooldownTicks = 0;
		this.currentTick = 0;
		this.pendingBreak = null;
	}

	/**
	 * Starts (or refreshes) a player's shield cooldown and fires the shield-disable event for that
	 * player if an attack on them has been recorded.
	 */
	public void disable(@Nullable class_1657 player) {
		if (player == null) {
			return;
		}

		// put replaces any remaining ticks, so a repeated disable restarts the full 100.
		cooldowns.put(player.method_5667(), COOLDOWN_TICKS);

		// The event fires only when the attributor reports the player as recorded; otherwise only
		// the cooldown is set.
		if (shieldBreaks.isRecorded(player)) {
			WalksyLibEvents.SHIELD_DISABLE.invoker().disable(player);
		}
	}

	public void tick() {
		class_310 client = class_310.method_1551();
		class_638 level = client.field_1687;

		// With no world nothing advances, including currentTick.
		if (level == null) {
			return;
		}

		currentTick++;

		// Collects the players seen this tick so that counters of players who left can be dropped.
		Set<UUID> present = new HashSet<>();
		for (class_1657 player : level.method_18456()) {
			UUID uuid = player.method_5667();
			present.add(uuid);

			// Both conditions must hold on each tick; a single failing tick resets the count by
			// removing the entry.
			if (isHoldingUsableShield(player) && player.method_6115()) {
				shieldUseTicks.merge(uuid, 1, Integer::sum);
			} else {
				shieldUseTicks.remove(uuid);
			}
		}

		// Needed because the loop only touches present players, so counters of departed players
		// would otherwise stay.
		shieldUseTicks.keySet().retainAll(present);

		// Example: three cooldown ticks in a row give 1, 2, 3, and one tick off cooldown resets
		// the count to 0.
		localShieldCooldownTicks = client.field_1724 != null && localShieldOnCooldown(client.field_1724)
			? localShieldCooldownTicks + 1
			: 0;

		// give the local cooldown one tick to settle before attributing a pending break to its target;
		// if the local shield went on cooldown, the break was our own
		if (pendingBreak != null && currentTick - pendingBreak.createdTick() >= 1) {
			// With no local player the break goes to its target. A target no longer in the world
			// gives null, which disable ignores.
			if (client.field_1724 == null || !localShieldOnCooldown(client.field_1724)) {
				disable(level.method_18470(pendingBreak.target()));
			}

			// Cleared either way, so each pending break is settled once.
			pendingBreak = null;
		}

		// Example: a fresh 100 is decremented on each later tick() and removed on the 100th.
		cooldowns.replaceAll((key, ticks) -> ticks - 1);
		cooldowns.values().removeIf(ticks -> ticks <= 0);
	}

	// returns true when the heard break sound is fully handled here and needs no further attribution
	private boolean interceptLocalBreak(SoundAttributor.SoundHeard heard) {
		class_746 local = class_310.method_1551().field_1724;

		// Without a local player the sound is consumed and nothing else happens.
		if (local == null) {
			return true;
		}

		if (localShieldCooldownTicks > LOCAL_COOLDOWN_GRACE_TICKS) {
			// Charges the break to the nearest player other than the local one, bypassing the
			// recorded-attack match.
			disable(heard.nearestPlayer(player -> player != local));
			return true;
		}

		return false;
	}

	private void onShieldBreak(SoundAttributor.Attribution<Boolean> attribution) {
		class_746 local = class_310.method_1551().field_1724;

		// Compares squared values on both sides. Example: an attribution distanceSq of 4 against a
		// local squared distance of 25 applies the break at once. Otherwise it waits a tick so
		// that tick() can see whether the local shield went on cooldown.
		if (local != null && attribution.distanceSq() < local.method_19538().method_1025(attribution.soundPosition())) {
			disable(attribution.player());
		} else {
			// Only one break can be pending; a newer one replaces an unsettled older one.
			pendingBreak = new PendingBreak(attribution.player().method_5667(), currentTick);
		}
	}

	public void handleEntityStatus(class_1657 player, byte status) {
		// Status bytes for the local player are ignored, since its cooldown comes from the engine.
		if (status == SHIELD_DISABLE_STATUS && player != class_310.method_1551().field_1724) {
			disable(player);
		}
	}

	public void handlePlayerAttack(class_1657 target) {
		class_746 local = class_310.method_1551().field_1724;

		// Attacks are recorded only when the item returned by method_59958 for the local player is
		// in the tag that disablesShield checks.
		if (local == null || !disablesShield(local)) {
			return;
		}

		// The flag is true when the target had counted at least 3 raising ticks; candidateFilter
		// accepts only TRUE.
		shieldBreaks.record(target, shieldUseTicks(target) >= BLOCKING_TICKS);
	}

	@Override
	public boolean isCoolingDown(@Nullable class_1657 player) {
		if (player == null) {
			return false;
		}

		class_746 local = class_310.method_1551().field_1724;

		if (player == local) {
			return localShieldOnCooldown(local);
		}

		return cooldowns.containsKey(player.method_5667());
	}

	/**
	 * 1 => just disabled, 0 => done. The local player uses the engine's cooldown tracker; other
	 * players use the remaining ticks of the tracked cooldown.
	 */
	@Override
	public float getCooldownProgress(@Nullable class_1657 player) {
		if (player == null) {
			return 0f;
		}

		class_746 local = class_310.method_1551().field_1724;

		if (player == local) {
			// Engine progress for the shield item, queried at partial tick 0.
			return local.method_7357().method_7905(new class_1799(class_1802.field_8255), 0f);
		}

		int remaining = cooldowns.getOrDefault(player.method_5667(), 0);
		// Example: 50 of 100 ticks left gives 0.5, and the clamp keeps the result within 0 to 1.
		return Math.max(0f, Math.min(1f, remaining / (float) COOLDOWN_TICKS));
	}

	@Override
	public boolean isUsingShield(class_1657 player) {
		return isUsingShield(player, true);
	}

	@Override
	public boolean isUsingShield(class_1657 player, boolean factorDelay) {
		if (!factorDelay) {
			// Without delay, the live item-use flag plus a usable shield decide, with no tick
			// count.
			return player.method_6115() && isHoldingUsableShield(player);
		}

		// Counts are updated only in tick(), so this turns true on the fifth consecutive tick.
		return shieldUseTicks(player) >= USING_TICKS;
	}

	@Override
	public int shieldUseTicks(class_1657 player) {
		return shieldUseTicks.getOrDefault(player.method_5667(), 0);
	}

	@Override
	public boolean isHoldingUsableShield(class_1657 player) {
		class_1799 mainHand = player.method_6047();
		boolean holdingShield = mainHand.method_31574(class_1802.field_8255) || player.method_6079().method_31574(class_1802.field_8255);

		// A shield counts in the main hand, or in the off hand while the main-hand item returns 0
		// from method_7935.
		return holdingShield && (mainHand.method_31574(class_1802.field_8255) || mainHand.method_7935(player) == 0);
	}

	public boolean disablesShield(class_1657 player) {
		return player.method_59958().method_31573(class_3489.field_42612);
	}

	private static boolean localShieldOnCooldown(class_746 player) {
		// Builds a new shield stack on each call to query the cooldown tracker by item.
		return player.method_7357().method_7904(new class_1799(class_1802.field_8255));
	}
}
