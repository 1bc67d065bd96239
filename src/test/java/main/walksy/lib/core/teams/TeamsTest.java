/*
 * Tests GlobalTeams. Team names set through its page-list option must survive a save and a reload.
 * Renames and removals on that list must carry into a mod's team option. Each test points the
 * walksylib.gameDir property at a fresh temp directory and clears it afterwards, so saved files
 * land in the temp directory.
 */
package main.walksy.lib.core.teams;

import java.nio.file.Path;
import java.util.List;

import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.mods.Mod;
import main.walksy.lib.core.mods.TestMod;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

class TeamsTest {

    @TempDir
    Path game;

    @BeforeEach
    void useTempGameDir() {
        System.setProperty("walksylib.gameDir", game.toString());
    }

    @AfterEach
    void clearTheGameDir() {
        System.clearProperty("walksylib.gameDir");
    }

    @Test
    void teamNamesSurviveARestart() {
        GlobalTeams teams = new GlobalTeams();
        @SuppressWarnings("unchecked")
        Option<List<String>> names = (Option<List<String>>) teams.config().options()
                .filter(Option::isPageList).findFirst().orElseThrow();
        // The input holds a blank entry and a duplicate; the reload expects only Red and Blue, so
        // blanks and repeats are dropped and first order kept.
        names.setValue(List.of("Red", " ", "Blue", "Red"));
        teams.save();

        GlobalTeams reloaded = new GlobalTeams();
        reloaded.config();
        assertEquals(List.of("Red", "Blue"), reloaded.names());
    }

    @Test
    void aRenameAndARemovalOnTheTeamsPageReachAModsTeamListAndItsTeamOption() {
        WalksyLib lib = WalksyLib.getInstance();
        // Loads the mod list that the stream below searches for the mod using TestMod's config.
        lib.getModEntryPointList().retrieve();
        @SuppressWarnings("unchecked")
        Option<List<String>> page = (Option<List<String>>) lib.getGlobalTeams().config().options()
                .filter(Option::isPageList).findFirst().orElseThrow();
        Mod mod = lib.getModEntryPointList().getMods().stream()
                .filter(candidate -> candidate.getConfig() == TestMod.CONFIG).findFirst().orElseThrow();
        // usingMods maps a mod to its team option; TestMod is expected to have one.
        Option<?> modTeams = lib.getGlobalTeams().usingMods().get(mod);
        assertNotNull(modTeams);

        page.setValue(List.of("Red"));
        Option<Integer> red = TestMod.TEAM_SIZE.optionFor("Red");
        red.setValue(5);
        // The page for Red holds the very option instance that optionFor returned, not a copy.
        assertSame(red, modTeams.getPages().get("Red").get(0));

        // What the Teams page's list does on a rename, then on a removal.
        page.setValue(List.of("Blue"));
        // The list value changes first and the rename follows; the Red option then moves under
        // Blue with its value 5 kept.
        page.renamePage("Red", "Blue");
        assertEquals(List.of("Blue"), modTeams.getValue());
        assertSame(red, modTeams.getPages().get("Blue").get(0));
        assertEquals(5, TestMod.TEAM_SIZE.optionFor("Blue").getValue());

        page.setValue(List.of());
        page.removePage("Blue");
        assertEquals(List.of(), modTeams.getValue());
        // After removal, optionFor("Blue") yields a different option, so the removed one is not
        // reused.
        assertNotSame(red, TestMod.TEAM_SIZE.optionFor("Blue"));
    }
}
