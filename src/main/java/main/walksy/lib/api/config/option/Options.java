package main.walksy.lib.api.config.option;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import main.walksy.lib.api.config.option.builder.BooleanOptionBuilder;
import main.walksy.lib.api.config.option.builder.ColorOptionBuilder;
import main.walksy.lib.api.config.option.builder.CroppedTextureOptionBuilder;
import main.walksy.lib.api.config.option.builder.NumberOptionBuilder;
import main.walksy.lib.api.config.option.builder.OptionPageBuilder;
import main.walksy.lib.api.config.option.builder.PageListOptionBuilder;
import main.walksy.lib.api.config.option.builder.SimpleOptionBuilder;
import main.walksy.lib.api.config.option.builder.StringListOptionBuilder;
import main.walksy.lib.api.config.value.CroppedTexture;
import main.walksy.lib.api.config.value.ItemInventory;
import main.walksy.lib.api.config.value.ListEntries;
import main.walksy.lib.api.config.value.ModLinks;
import main.walksy.lib.api.config.value.PixelGridAnimation;
import main.walksy.lib.api.config.value.Preview;
import main.walksy.lib.api.config.value.WLColor;
import main.walksy.lib.api.config.value.WLKeyMapping;
import main.walksy.lib.api.hud.HudElement;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.hud.HudSpace;
import main.walksy.lib.core.teams.TeamOption;

import net.minecraft.class_2960;

// Central factory for the typed Option builders. Required arguments are positional;
// optional settings are chained on the returned builder.
public final class Options {

    private Options() {}

    public static BooleanOptionBuilder ofBoolean(String name, Supplier<Boolean> getter,
                                                 boolean defaultValue, Consumer<Boolean> setter) {
        return new BooleanOptionBuilder(name, getter, defaultValue, setter);
    }

    public static <T extends Number> NumberOptionBuilder<T> ofNumber(String name, Supplier<T> getter,
                                                                     T defaultValue, Consumer<T> setter) {
        return new NumberOptionBuilder<>(name, getter, defaultValue, setter);
    }

    public static SimpleOptionBuilder<String> ofString(String name, Supplier<String> getter,
                                                       String defaultValue, Consumer<String> setter) {
        return new SimpleOptionBuilder<>(name, getter, defaultValue, setter, String.class);
    }

    // Editable list of raw string entries.
    public static StringListOptionBuilder ofStringList(String name, Supplier<List<String>> getter,
                                                       List<String> defaultValue, Consumer<List<String>> setter) {
        return new StringListOptionBuilder(name, getter, defaultValue, setter);
    }

    // A string list whose entries are chosen from a ListEntries source.
    public static StringListOptionBuilder ofSelectionList(String name, Supplier<List<String>> getter,
                                                          List<String> defaultValue, Consumer<List<String>> setter,
                                                          ListEntries entries) {
        return new StringListOptionBuilder(name, getter, defaultValue, setter).entries(entries);
    }

    public static ColorOptionBuilder ofColor(String name, Supplier<WLColor> getter,
                                             WLColor defaultValue, Consumer<WLColor> setter) {
        return new ColorOptionBuilder(name, getter, defaultValue, setter);
    }

    public static <E extends Enum<E>> SimpleOptionBuilder<E> ofEnum(String name, Supplier<E> getter,
                                                                    E defaultValue, Consumer<E> setter,
                                                                    Class<E> enumClass) {
        return new SimpleOptionBuilder<>(name, getter, defaultValue, setter, enumClass);
    }

    // A push-button: pressing it runs `action`. It has no stored value; the action
    // is carried as both the getter's result and the default, with no setter.
    public static SimpleOptionBuilder<Runnable> ofButton(String name, Runnable action) {
        return new SimpleOptionBuilder<>(name, () -> action, action, null, Runnable.class);
    }

    // An entry embedding a HUD element's space under the given name.
    public static SimpleOptionBuilder<Runnable> ofHudSpace(String name, HudElement element) {
        Runnable noop = () -> {};
        return (SimpleOptionBuilder<Runnable>) new SimpleOptionBuilder<Runnable>(name, () -> noop, noop, null, Runnable.class)
                .hudSpace(name, element);
    }

    // Same space entry, with the entry's name taken from the space itself.
    public static SimpleOptionBuilder<Runnable> ofHudSpace(HudSpace space) {
        Runnable noop = () -> {};
        return (SimpleOptionBuilder<Runnable>) new SimpleOptionBuilder<Runnable>(space.name(), () -> noop, noop, null, Runnable.class)
                .hudSpace(space);
    }

    // A texture picker backed by an Identifier.
    public static SimpleOptionBuilder<class_2960> ofTexture(String name, Supplier<class_2960> getter,
                                                            class_2960 defaultValue, Consumer<class_2960> setter) {
        return new SimpleOptionBuilder<>(name, getter, defaultValue, setter, class_2960.class);
    }

    public static CroppedTextureOptionBuilder ofCroppedTexture(String name, Supplier<CroppedTexture> getter,
                                                               CroppedTexture defaultValue, Consumer<CroppedTexture> setter) {
        return new CroppedTextureOptionBuilder(name, getter, defaultValue, setter);
    }

    public static SimpleOptionBuilder<ItemInventory> ofInventory(String name, Supplier<ItemInventory> getter,
                                                                 ItemInventory defaultValue, Consumer<ItemInventory> setter) {
        return new SimpleOptionBuilder<>(name, getter, defaultValue, setter, ItemInventory.class);
    }

    public static SimpleOptionBuilder<PixelGridAnimation> ofPixelGridAnimation(String name, Supplier<PixelGridAnimation> getter, PixelGridAnimation defaultValue, Consumer<PixelGridAnimation> setter) {
        return new SimpleOptionBuilder<>(name, getter, defaultValue, setter, PixelGridAnimation.class);
    }

    // A navigator entry whose value names a page.
    public static OptionPageBuilder ofPage(String name, Supplier<String> getter,
                                           String defaultValue, Consumer<String> setter) {
        return new OptionPageBuilder(name, getter, defaultValue, setter);
    }

    // A list of named entries, each of which opens its own page.
    public static PageListOptionBuilder ofPageList(String name, Supplier<List<String>> getter,
                                                   List<String> defaultValue, Consumer<List<String>> setter) {
        return new PageListOptionBuilder(name, getter, defaultValue, setter);
    }

    // The global teams as a page list with read-only names: each team's page is built
    // from `perTeamOptions`. The names come live from the team registry; there is no setter.
    public static PageListOptionBuilder ofTeams(Function<String, List<Option<?>>> perTeamOptions) {
        return new PageListOptionBuilder("Teams", () -> WalksyLib.getInstance().getGlobalTeams().names(), List.of(), null)
                .readOnlyNames().options(perTeamOptions);
    }

    // Grouped variant: each team's page is made of option groups.
    public static PageListOptionBuilder ofTeamGroups(Function<String, List<OptionGroup>> perTeamGroups) {
        return new PageListOptionBuilder("Teams", () -> WalksyLib.getInstance().getGlobalTeams().names(), List.of(), null)
                .readOnlyNames().groups(perTeamGroups);
    }

    // Builds each team's page from every setting's `optionFor(team)`, and forwards team
    // renames and removals to every setting.
    public static PageListOptionBuilder ofTeams(TeamOption<?>... perTeam) {
        List<TeamOption<?>> settings = List.of(perTeam);
        return new PageListOptionBuilder("Teams", () -> WalksyLib.getInstance().getGlobalTeams().names(), List.of(), null)
                .readOnlyNames()
                .options(team -> {
                    List<Option<?>> built = new ArrayList<>(settings.size());
                    for (TeamOption<?> setting : settings) built.add(setting.optionFor(team));
                    return built;
                })
                .onRenamed((from, to) -> settings.forEach(setting -> setting.renameTeam(from, to)))
                .onRemoved(team -> settings.forEach(setting -> setting.removeTeam(team)));
    }

    // A read-only preview entry; it has no setter.
    public static SimpleOptionBuilder<Preview> ofPreview(String name, Preview preview) {
        return new SimpleOptionBuilder<>(name, () -> preview, preview, null, Preview.class);
    }

    // An entry listing the mod's links. Like buttons, it has no setter.
    public static SimpleOptionBuilder<ModLinks> ofModLinks(String name) {
        return new SimpleOptionBuilder<>(name, () -> ModLinks.INSTANCE, ModLinks.INSTANCE, null, ModLinks.class);
    }

    // A keybind chooser named after the mapping itself.
    public static SimpleOptionBuilder<WLKeyMapping> ofKeybind(WLKeyMapping keymapping) {
        return ofKeybind(keymapping.name(), keymapping);
    }

    // Labeled variant. Vanilla mappings get no setter; for the others, loading a value
    // rebinds the captured mapping to the loaded key.
    public static SimpleOptionBuilder<WLKeyMapping> ofKeybind(String name, WLKeyMapping keymapping) {
        Consumer<WLKeyMapping> setter = keymapping.isVanilla() ? null : loaded -> keymapping.rebind(loaded.currentKey());
        return new SimpleOptionBuilder<>(name, () -> keymapping, keymapping, setter, WLKeyMapping.class);
    }
}
