package main.walksy.lib.api.data;

import net.minecraft.class_1657;

import org.jetbrains.annotations.Nullable;

/**
 * Read-only view on a player's shield state and use/cooldown progress.
 */
public interface ShieldState
{

    /**
     * Is the player using a shield right now?
     */
    boolean isUsingShield(class_1657 player);

    /**
     * As {@link #isUsingShield(class_1657)}, optionally taking the shield cooldown into account.
     *
     * @param checkCooldown whether to take the shield cooldown into account.
     */
    boolean isUsingShield(class_1657 player, boolean checkCooldown);

    /**
     * Ticks the player has been using the shield.
     */
    int shieldUseTicks(class_1657 player);

    /**
     * Is the player holding a usable shield?
     */
    boolean isHoldingUsableShield(class_1657 player);

    /**
     * Is the player's shield on cooldown?
     */
    boolean isCoolingDown(@Nullable class_1657 player);

    /**
     * Progress of the player's shield cooldown.
     */
    float getCooldownProgress(@Nullable class_1657 player);

}
