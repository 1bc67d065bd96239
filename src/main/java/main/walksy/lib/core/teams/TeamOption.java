package main.walksy.lib.core.teams;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import main.walksy.lib.api.config.option.Option;

/**
 * One setting repeated for every team, for {@code Options.ofTeams}. Each team's option is built
 * once by {@code perTeam} and moves with the team when it is renamed, so its getter and setter
 * should hold the value themselves rather than look it up by team name.
 */
public final class TeamOption<T> {

    private final Function<String, Option<T>> perTeam;
    private final Map<String, Option<T>> options = new HashMap<>();

    public TeamOption(Function<String, Option<T>> perTeam) {
        this.perTeam = perTeam;
    }

    public Option<T> optionFor(String team) {
        return options.computeIfAbsent(team, perTeam);
    }

    public void renameTeam(String from, String to) {
        Option<T> option = options.remove(from);
        if (option != null) {
            options.put(to, option);
        }
    }

    public void removeTeam(String team) {
        options.remove(team);
    }
}
