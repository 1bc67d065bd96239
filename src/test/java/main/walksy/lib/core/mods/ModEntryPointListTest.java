/*
 * Checks that ModEntryPointList finds the test mod wltestmod and exposes, by identity, the config
 * and server opt-out objects its entrypoint suppliers return. It then checks that a save,
 * in-memory change and load round trip brings an option value back from disk.
 */
package main.walksy.lib.core.mods;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModEntryPointListTest {

    /**
     * Skips mods without a container and picks the one whose metadata id is wltestmod; orElseThrow
     * fails the test when no such mod was found.
     */
    private static Mod testMod(ModEntryPointList list) {
        return list.getMods().stream()
                .filter(mod -> mod.getContainer() != null && mod.getContainer().getMetadata().getId().equals("wltestmod"))
                .findFirst().orElseThrow();
    }

    @Test
    void aModHandsItsConfigOverThroughTheEntrypoint() {
        ModEntryPointList list = new ModEntryPointList();
        list.retrieve();

        assertTrue(list.contains("wltestmod"));
        assertFalse(list.contains("not-installed"));
        Mod mod = testMod(list);
        // assertSame demands the very instances handed out by TestMod.Settings and
        // TestMod.ServerSwitches, not merely equal objects.
        assertSame(TestMod.CONFIG, mod.getConfig());
        assertSame(TestMod.OPT_OUT, mod.getServerOptOut());

        // Saved, changed in memory, loaded back.
        TestMod.enabled = true;
        list.saveModConfigs();
        TestMod.enabled = false;
        list.loadModConfigs();
        assertTrue(TestMod.enabled);
    }

}
