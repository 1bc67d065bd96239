/*
 * Tests SuggestedMods against the data served by StandInModrinthData. The author's projects that
 * are not installed are offered, and installing one writes its jar into the temp mods folder. A
 * project with no version for this game version is still offered, with a reason. A load that
 * finishes while the panel is open gives the panel a suggestion row after one client tick.
 */
package main.walksy.lib.core.mods.remote;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.file.Files;

import main.walksy.lib.StandInClient;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.gui.WalksyLibPanelScreen;
import main.walksy.lib.core.gui.widget.ModWidget;
import main.walksy.lib.core.gui.widget.ScrollPanel;
import main.walksy.lib.core.mods.Mod;

import net.minecraft.class_310;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SuggestedModsTest extends StandInModrinthData {

    @Test
    void aSuggestionIsFoundAndInstalled() throws Exception {
        SuggestedMods suggested = new SuggestedMods();
        suggested.ensureLoaded();
        // Waits for any end state, then requires READY and shows the error text if it is not.
        await(() -> suggested.state() != SuggestedMods.State.LOADING, "the suggestions");
        assertEquals(SuggestedMods.State.READY, suggested.state(), suggested.error());

        // WalksyLib itself is installed; Cool Mod needs it and is not.
        ModSuggestion cool = suggested.suggestions().stream().filter(s -> s.slug().equals("coolmod")).findFirst().orElseThrow();
        assertEquals(1, suggested.suggestions().size());
        assertTrue(cool.isAvailable());
        assertEquals("2.0.0", cool.versionNumber());

        suggested.install(cool);
        await(() -> suggested.installState(cool) != SuggestedMods.Install.DOWNLOADING, "the install");
        assertEquals(SuggestedMods.Install.INSTALLED, suggested.installState(cool), suggested.installError(cool));
        // The expected file name is the filename from the COOL-2 version data.
        assertArrayEquals(COOL_JAR, Files.readAllBytes(mods.resolve("coolmod-2.0.0.jar")));
    }

    @Test
    void aModNotUpdatedForThisGameVersionIsSuggestedWithTheReason() throws Exception {
        // Rewrites versions/COOL-2.json after the server has started, so this test expects the
        // running server to serve the rewritten file.
        coolMod("1.8.9");
        SuggestedMods suggested = new SuggestedMods();
        suggested.ensureLoaded();
        await(() -> suggested.state() != SuggestedMods.State.LOADING, "the suggestions");

        // coolmod is the only suggestion, as the first test shows.
        ModSuggestion cool = suggested.suggestions().get(0);
        assertFalse(cool.isAvailable());
        // The reason has to name the game version the mod has no release for.
        assertTrue(cool.reason().contains(GAME_VERSION), cool.reason());
    }

    @Test
    void suggestionsLoadedWhileThePanelIsOpenGetASidebarRow() throws Exception {
        // The client, the library instance and its SuggestedMods are shared across tests, so the
        // test resets the suggestions at the start and again at the end.
        class_310 client = StandInClient.ready();
        SuggestedMods suggested = WalksyLib.getInstance().getSuggestedMods();
        // Modrinth is down when the panel opens, and up when the load is tried again.
        server.stop(0);
        // Clears any earlier load, so that opening the panel starts a new one, which then fails
        // because the server is down.
        suggested.reset();
        client.method_1507(new WalksyLibPanelScreen(null, "WalksyLib"));
        await(() -> suggested.state() == SuggestedMods.State.FAILED, "the failed load");
        startModrinth();
        suggested.ensureLoaded();
        await(() -> suggested.state() == SuggestedMods.State.READY, "the suggestions");
        // One client tick is expected to add the row for the suggestions that arrived while the
        // screen was open.
        client.method_1574();
        // ModWidget keeps its Mod in a private field named mod, so a private lookup reads it for
        // the check below.
        VarHandle mod = MethodHandles.privateLookupIn(ModWidget.class, MethodHandles.lookup()).findVarHandle(ModWidget.class, "mod", Mod.class);
        assertTrue(client.field_1755.method_25396().stream().filter(ScrollPanel.class::isInstance)
                .flatMap(scroll -> ((ScrollPanel) scroll).children().stream())
                .anyMatch(row -> row instanceof ModWidget && ((Mod) mod.get(row)).isSuggestion()));
        // Closing the screen and resetting keep this test's state from reaching other tests.
        client.method_1507(null);
        suggested.reset();
    }
}
