/*
 * Builds a read-only config page from the logger's recorded option changes, split into changes to
 * mods and changes to WalksyLib's own pages. Each change becomes a button: its description is the
 * change's detail, and clicking it hands the detail and summary to copy. config() caches the built
 * Config and rebuilds it only when the logger's revision differs from the one the cache was built
 * from.
 */
package main.walksy.lib.core.config.internal;

import java.util.ArrayList;
import java.util.List;

import main.walksy.lib.api.config.Config;
import main.walksy.lib.api.config.PathUtils;
import main.walksy.lib.api.config.option.AvailabilityMode;
import main.walksy.lib.api.config.option.Category;
import main.walksy.lib.api.config.option.OptionDescription;
import main.walksy.lib.api.config.option.OptionGroup;
import main.walksy.lib.api.config.option.Options;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.utils.log.InternalLog;

import net.minecraft.class_310;

public final class LogsConfig {

    public static final String CATEGORY = "WalksyLib";
    public static final String PAGE = "Logs";

    private static final String MODS_CATEGORY = "Mods";

    /**
     * Cached result of build; null until the first config() call.
     */
    private Config config;
    /**
     * Logger revision the cached config was built from; -1 before any build.
     */
    private int builtRevision = -1;

    public Config config() {
        int revision = WalksyLib.getLogger().revision();
        // A rebuild happens when nothing is cached or the revision has changed. For example, a
        // cache built at revision 4 is rebuilt once the logger reports 5; otherwise the same
        // Config instance is returned.
        if (this.config == null || this.builtRevision != revision) {
            this.builtRevision = revision;
            this.config = build(WalksyLib.getLogger().changes());
        }
        return this.config;
    }

    private Config build(List<InternalLog> changes) {
        List<InternalLog> mods = new ArrayList<>();
        List<InternalLog> library = new ArrayList<>();
        // Partitions by library(): true goes to the library list and false to the mods list, and
        // each list keeps the logger's order.
        for (InternalLog change : changes) {
            (change.library() ? library : mods).add(change);
        }

        // Mod changes and the library's own changes are listed in two separate categories.
        return Config.builder()
                .path(PathUtils.ofLibraryDir("walksylib"))
                .sharedFile()
                .category(category(MODS_CATEGORY, mods, "Anything you change in a mod's options is listed here"))
                .category(category(CATEGORY, library, "Changes to WalksyLib's own pages"))
                .build();
    }

    /**
     * The empty argument is used only as the description of the placeholder button shown when the
     * list is empty.
     */
    private Category category(String name, List<InternalLog> changes, String empty) {
        OptionGroup.Builder group = OptionGroup.builder(heading(changes.size()));
        // An empty list still gets its group with a single placeholder button, so the category is
        // never blank. Its availability is always false, so it is greyed out.
        if (changes.isEmpty()) {
            group.option(Options.ofButton("Nothing changed yet", () -> {
                    })
                    .availability(() -> false, "", AvailabilityMode.GRAY_OUT)
                    .description(OptionDescription.ofText(() -> empty))
                    .build());
        } else {
            for (InternalLog change : changes) {
                // The description supplier calls change.detail() each time it is read rather than
                // capturing the text once.
                group.option(Options.ofButton(change.summary(), () -> copy(change))
                        .description(OptionDescription.ofText(change::detail))
                        .build());
            }
        }
        return Category.builder(name)
                .library()
                .group(group.build())
                .build();
    }

    private String heading(int count) {
        // For example, 0 gives "This Session", 1 gives "1 Change This Session" and 3 gives "3
        // Changes This Session".
        if (count == 0) {
            return "This Session";
        }
        return count == 1 ? "1 Change This Session" : count + " Changes This Session";
    }

    private void copy(InternalLog change) {
        class_310 client = class_310.method_1551();
        // If class_310.method_1551() or its field_1774 is null, nothing happens.
        if (client != null && client.field_1774 != null) {
            // The text passed is the detail, then two spaces, then the summary.
            client.field_1774.method_1455(change.detail() + "  " + change.summary());
        }
    }
}
