package main.walksy.lib.core.teams;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import main.walksy.lib.api.config.Config;
import main.walksy.lib.api.config.PathUtils;
import main.walksy.lib.api.config.option.Category;
import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.api.config.option.OptionGroup;
import main.walksy.lib.api.config.option.Options;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.mods.Mod;

/**
 * The library's Teams page: the one list of team names that every mod's team pages are built
 * from. Renaming or removing a team here renames or removes that team's page in every mod.
 */
public final class GlobalTeams {

    public static final String CATEGORY = "Teams";

    private final List<String> names = new ArrayList<>();
    private Config config;

    /** The Teams page, built and loaded on first use. */
    public Config config() {
        if (config == null) {
            config = build();
            config.load();
        }
        return config;
    }

    public void save() {
        if (config != null) {
            config.save();
        }
    }

    public List<String> names() {
        return List.copyOf(names);
    }

    /** Name of the category of {@code mod}'s config that holds its teams list, or null. */
    public String categoryOf(Mod mod) {
        Option<?> teams = usingMods().get(mod);
        if (teams == null) {
            return null;
        }
        for (Category category : mod.getConfig().categories()) {
            if (category.allOptions().anyMatch(option -> option == teams)) {
                return category.name();
            }
        }
        return null;
    }

    /** Every mod whose config has a teams list, with that list, in mod order. */
    public Map<Mod, Option<?>> usingMods() {
        Map<Mod, Option<?>> using = new LinkedHashMap<>();
        for (Mod mod : WalksyLib.getInstance().getModEntryPointList().getMods()) {
            if (mod.hasConfig()) {
                mod.getConfig().options()
                        .filter(option -> option.isPageList() && option.hasReadOnlyNames())
                        .findFirst()
                        .ifPresent(option -> using.put(mod, option));
            }
        }
        return using;
    }

    private void setNames(List<String> value) {
        names.clear();
        for (String name : value) {
            if (name != null && !name.isBlank() && !names.contains(name)) {
                names.add(name);
            }
        }
    }

    private void renamed(String from, String to) {
        for (Option<?> teams : usingMods().values()) {
            teams.renamePage(from, to);
        }
    }

    private void removed(String team) {
        for (Option<?> teams : usingMods().values()) {
            teams.removePage(team);
        }
    }

    private Config build() {
        OptionGroup group = OptionGroup.builder(CATEGORY)
                .option(Options.ofPageList(CATEGORY, this::names, List.of(), this::setNames)
                        .onRenamed(this::renamed)
                        .onRemoved(this::removed)
                        .build())
                .option(Options.ofModLinks("Used By").build())
                .build();
        return Config.builder()
                .path(PathUtils.ofLibraryDir("walksylib"))
                .sharedFile()
                .category(Category.builder(CATEGORY).library().group(group).build())
                .build();
    }
}
