package main.walksy.lib.core.mods.data;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import main.walksy.lib.StandInClient;
import main.walksy.lib.core.WalksyLib;

import net.minecraft.class_310;
import net.minecraft.class_745;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Needs a display: run under xvfb-run. The stand-in game, joined to a server with one other player in the world. */
class ShieldStateDataTrackerTest {

    // EntityStatuses.BREAK_SHIELD: the server sends it when a player's shield is disabled.
    private static final byte SHIELD_DISABLED = 30;

    private class_310 client;
    private class_745 rival;

    @BeforeEach
    void joinWithARival() throws Exception {
        client = StandInClient.get();
        client.join();
        rival = new class_745(client.field_1687, new GameProfile(UUID.randomUUID(), "Rival"));
        client.field_1687.method_53875(rival);
    }

    @AfterEach
    void leave() {
        client.disconnect();
    }

    @Test
    void aShieldDisableIsCountedDownByTicks() {
        ShieldStateDataTracker shields = WalksyLib.getInstance().getShieldStateData();
        // What LivingEntityMixin does when the rival's entity status arrives.
        shields.handleEntityStatus(rival, SHIELD_DISABLED);
        assertTrue(shields.isCoolingDown(rival));
        // Progress starts at 1 when the shield is disabled and falls towards 0.
        assertEquals(1f, shields.getCooldownProgress(rival));

        // Each client tick runs the local player's tick, where LocalPlayerMixin calls onLocalPlayerTick.
        for (int tick = 0; tick < 50; tick++) {
            client.method_1574();
        }
        // The delta allows for float rounding in remaining / total.
        assertEquals(0.5f, shields.getCooldownProgress(rival), 1e-6);
        for (int tick = 0; tick < 49; tick++) {
            client.method_1574();
        }
        assertTrue(shields.isCoolingDown(rival));
        client.method_1574();
        // Once the cooldown ends, the rival is no longer cooling down and progress is exactly 0.
        assertFalse(shields.isCoolingDown(rival));
        assertEquals(0f, shields.getCooldownProgress(rival));
    }
}
