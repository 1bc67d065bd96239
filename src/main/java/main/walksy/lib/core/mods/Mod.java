package main.walksy.lib.core.mods;

import java.util.function.Supplier;

import main.walksy.lib.api.config.Config;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.mods.remote.ModSuggestion;
import main.walksy.lib.core.network.ServerOptOut;

import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_2960;

/**
 * One row of the panel's sidebar: an installed mod with its config, one of WalksyLib's own pages,
 * or a mod suggested from Modrinth. Compared by identity.
 */
public final class Mod {

    private final ModContainer container;
    /**
     * Null means no config. A fixed config is wrapped in a supplier that returns the same
     * instance.
     */
    private final Supplier<Config> config;
    private final String libraryPage;
    private final ModSuggestion suggestion;
    private final ServerOptOut serverOptOut;

    public Mod(ModContainer container, Config config, String libraryPage) {
        // A constant supplier, so getConfig() hands back this very object on every call.
        this(container, config == null ? null : () -> config, libraryPage, null, null);
    }

    private Mod(ModContainer container, Supplier<Config> config, String libraryPage, ModSuggestion suggestion,
                ServerOptOut serverOptOut) {
        this.container = container;
        this.config = config;
        this.libraryPage = libraryPage;
        this.suggestion = suggestion;
        this.serverOptOut = serverOptOut;
    }

    /** A page whose config is rebuilt by its owner: {@link #getConfig()} asks the supplier every time. */
    public static Mod ofDynamicConfig(ModContainer container, Supplier<Config> config, String libraryPage) {
        return new Mod(container, config, libraryPage, null, null);
    }

    /** A mod found through the {@code walksylib} entrypoint; either part may be null. */
    static Mod ofEntrypoint(ModContainer container, Config config, ServerOptOut serverOptOut) {
        return new Mod(container, config == null ? null : () -> config, null, null, serverOptOut);
    }

    static Mod ofSuggestion(ModSuggestion suggestion) {
        return new Mod(null, null, null, suggestion, null);
    }

    public ModContainer getContainer() {
        return container;
    }

    public boolean hasConfig() {
        return config != null;
    }

    public Config getConfig() {
        // For a dynamic page, each call may return a different instance.
        return config == null ? null : config.get();
    }

    /** What this mod lets a server switch off, or null. */
    public ServerOptOut getServerOptOut() {
        return serverOptOut;
    }

    public String getDisplayName() {
        // Precedence: suggestion title, then library page name, then mod metadata. The container
        // must be non-null when neither of the first two is set.
        if (suggestion != null) return suggestion.title();
        if (libraryPage != null) return libraryPage;
        return container.getMetadata().getName();
    }

    /**
     * The mod's icon texture: Fabric mods ship it as {@code assets/<id>/icon.png}, which the resource
     * manager serves under {@code <id>:icon.png}. A suggestion's icon is downloaded from Modrinth.
     */
    public class_2960 getModIcon() {
        if (suggestion != null) return WalksyLib.getInstance().getSuggestedMods().icon(suggestion);
        // A mod with id "example" gives the texture id example:icon.png. A row without a container
        // has no icon.
        return container == null ? null : class_2960.method_60655(container.getMetadata().getId(), "icon.png");
    }

    public boolean isLibraryPage() {
        return libraryPage != null;
    }

    public boolean isSuggestion() {
        return suggestion != null;
    }

    public ModSuggestion getSuggestion() {
        return suggestion;
    }
}
