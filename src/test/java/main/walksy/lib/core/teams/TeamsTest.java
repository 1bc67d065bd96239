package main.walksy.lib.core.teams;

import java.nio.file.Path;
import java.util.List;

import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.api.config.option.Options;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

class TeamsTest {

    @TempDir
    Path game;

    @BeforeEach
    void useTempGameDir() {
        System.setProperty("walksylib.gameDir", game.toString());
    }

    private static TeamOption<Integer> perTeamSize() {
        return new TeamOption<>(team -> {
            int[] size = {1};
            return Options.ofNumber("Size", () -> size[0], 1, value -> size[0] = value).build();
        });
    }

    @Test
    void aRenamedTeamKeepsItsSettingAndARemovedOneLosesIt() {
        TeamOption<Integer> size = perTeamSize();
        Option<List<String>> teams = Options.ofTeams(size).build();
        Option<Integer> red = size.optionFor("Red");
        red.setValue(5);

        teams.renamePage("Red", "Blue");
        assertSame(red, size.optionFor("Blue"));
        assertEquals(5, size.optionFor("Blue").getValue());

        teams.removePage("Blue");
        assertNotSame(red, size.optionFor("Blue"));
    }

    @Test
    void teamNamesSurviveARestart() {
        GlobalTeams teams = new GlobalTeams();
        @SuppressWarnings("unchecked")
        Option<List<String>> names = (Option<List<String>>) teams.config().options()
                .filter(Option::isPageList).findFirst().orElseThrow();
        names.setValue(List.of("Red", " ", "Blue", "Red"));
        teams.save();

        GlobalTeams reloaded = new GlobalTeams();
        reloaded.config();
        assertEquals(List.of("Red", "Blue"), reloaded.names());
    }
}
