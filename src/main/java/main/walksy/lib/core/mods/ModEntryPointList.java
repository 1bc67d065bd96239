/*
 * Gathers each mod's Config and ServerOptOut from the Fabric walksylib entrypoints into one Mod
 * per providing mod, sorted by display name, and appends Modrinth suggestion rows once those are
 * ready. retrieve fills the list every other method reads and clears the suggestion cache, so the
 * next getMods rebuilds the combined list.
 */
package main.walksy.lib.core.mods;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import main.walksy.lib.api.config.Config;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.mods.remote.ModSuggestion;
import main.walksy.lib.core.mods.remote.SuggestedMods;
import main.walksy.lib.core.network.ServerOptOut;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;

/**
 * The mods that plug into WalksyLib. A mod lists {@code java.util.function.Supplier}s under the
 * {@code walksylib} entrypoint in its {@code fabric.mod.json}: one supplying its {@link Config},
 * and optionally one supplying the {@link ServerOptOut} servers may switch off.
 */
public final class ModEntryPointList {

    private static final String ENTRYPOINT = "walksylib";

    private final List<Mod> mods = new ArrayList<>();

    // Suggestion rows, rebuilt only when SuggestedMods publishes a new list so each row keeps its identity.
    private List<ModSuggestion> suggestionsSeen;
    private List<Mod> withSuggestions;

    @SuppressWarnings("rawtypes")
    public void retrieve() {
        // Keyed by mod id, so several entries from one mod merge into a single row; a later value
        // of the same kind replaces an earlier one.
        Map<String, ModContainer> providers = new LinkedHashMap<>();
        Map<String, Config> configs = new LinkedHashMap<>();
        Map<String, ServerOptOut> optOuts = new LinkedHashMap<>();
        for (EntrypointContainer<Supplier> entry : FabricLoader.getInstance().getEntrypointContainers(ENTRYPOINT, Supplier.class)) {
            ModContainer provider = entry.getProvider();
            String id = provider.getMetadata().getId();
            // Each supplier is invoked here, once per retrieve.
            Object value = entry.getEntrypoint().get();
            if (value instanceof Config config) {
                configs.put(id, config);
            } else if (value instanceof ServerOptOut optOut) {
                optOuts.put(id, optOut);
            } else {
                WalksyLib.getLogger().err("The walksylib entrypoint of " + id + " supplied neither a Config nor a ServerOptOut");
                // The provider is recorded only for a recognised value, so a mod whose entries are
                // all unrecognised gets no row.
                continue;
            }
            providers.put(id, provider);
        }
        mods.clear();
        // Either the config or the opt-out may be null, depending on which kinds the mod supplied.
        providers.forEach((id, provider) -> mods.add(Mod.ofEntrypoint(provider, configs.get(id), optOuts.get(id))));
        // Case-insensitive, so "alpha" sorts before "Beta".
        mods.sort((a, b) -> a.getDisplayName().compareToIgnoreCase(b.getDisplayName()));
        suggestionsSeen = null;
    }

    /** The mods using WalksyLib, then a row for each Modrinth suggestion once those have loaded. */
    public List<Mod> getMods() {
        WalksyLib lib = WalksyLib.getInstanceOrNull();
        // Before WalksyLib exists or the suggestions are READY, only the installed mods are
        // listed.
        if (lib == null || lib.getSuggestedMods().state() != SuggestedMods.State.READY) {
            return Collections.unmodifiableList(mods);
        }
        List<ModSuggestion> suggestions = lib.getSuggestedMods().suggestions();
        // A reference comparison: only a new list object from SuggestedMods rebuilds the rows, so
        // the same Mod instances, which compare by identity, are returned frame to frame.
        if (suggestions != suggestionsSeen) {
            List<Mod> all = new ArrayList<>(mods);
            for (ModSuggestion suggestion : suggestions) all.add(Mod.ofSuggestion(suggestion));
            suggestionsSeen = suggestions;
            withSuggestions = List.copyOf(all);
        }
        return withSuggestions;
    }

    /**
     * Checks the installed entrypoint mods only, never suggestion rows.
     */
    public boolean contains(String modId) {
        for (Mod mod : mods) {
            if (mod.getContainer().getMetadata().getId().equals(modId)) return true;
        }
        return false;
    }

    public void loadModConfigs() {
        for (Mod mod : mods) {
            // Mods that supplied only a ServerOptOut have no config and are skipped.
            if (mod.hasConfig()) mod.getConfig().load();
        }
    }

    public void saveModConfigs() {
        for (Mod mod : mods) {
            if (mod.hasConfig()) mod.getConfig().save();
        }
    }
}
