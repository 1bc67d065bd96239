package main.walksy.lib.core.mods.remote;

import java.nio.file.Files;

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
        assertArrayEquals(COOL_JAR, Files.readAllBytes(mods.resolve("coolmod-2.0.0.jar")));
    }

    @Test
    void aModNotUpdatedForThisGameVersionIsSuggestedWithTheReason() throws Exception {
        coolMod("1.8.9");
        SuggestedMods suggested = new SuggestedMods();
        suggested.ensureLoaded();
        await(() -> suggested.state() != SuggestedMods.State.LOADING, "the suggestions");

        ModSuggestion cool = suggested.suggestions().get(0);
        assertFalse(cool.isAvailable());
        assertTrue(cool.reason().contains(GAME_VERSION), cool.reason());
    }
}
