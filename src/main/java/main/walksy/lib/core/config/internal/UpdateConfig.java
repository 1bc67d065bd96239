/*
 * Serves the Update page for the library's own ModUpdate. It rebuilds the Config whenever the
 * latest version or the install state differs from the pair it was last built for. build picks the
 * button label from the install state and greys the button out while canInstall is false, using
 * blockedReason as the hint. status supplies the description text through a supplier, so that text
 * is worked out when the description asks for it. The page shares the walksylib shared-file path
 * used by PerformanceConfig.
 */
package main.walksy.lib.core.config.internal;

import main.walksy.lib.api.config.Config;
import main.walksy.lib.api.config.PathUtils;
import main.walksy.lib.api.config.option.AvailabilityMode;
import main.walksy.lib.api.config.option.Category;
import main.walksy.lib.api.config.option.OptionDescription;
import main.walksy.lib.api.config.option.OptionGroup;
import main.walksy.lib.api.config.option.Options;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.mods.remote.ModUpdate;

/**
 * WalksyLib's Update page, shown while a newer WalksyLib is out: the new version and the button
 * that installs it.
 */
public final class UpdateConfig {

    public static final String PAGE = "Update";

    private Config config;
    /**
     * The key the cached config was built for, in the form "latestVersion/installState", for
     * example "<version>/DOWNLOADING".
     */
    private String builtFor;

    public Config config() {
        ModUpdate update = WalksyLib.getInstance().getModUpdates().library();
        // Rebuilt when the version or the install state moves, so the button follows.
        String key = update.latestVersion() + "/" + update.installState();
        // Rebuilds when there is no page yet or the key has changed. For example, going from NONE
        // to DOWNLOADING changes the key, so the label switches from "Install ..." to
        // "Downloading...".
        if (this.config == null || !key.equals(this.builtFor)) {
            this.builtFor = key;
            this.config = build(update);
        }
        return this.config;
    }

    private Config build(ModUpdate update) {
        // The switch expression over the four install states has no default, so adding a state
        // stops this switch and the one in status from compiling until each gives it a case.
        String label = switch (update.installState()) {
            case NONE -> "Install " + update.latestVersion();
            case DOWNLOADING -> "Downloading...";
            case DONE -> "Restart to finish";
            case FAILED -> "Try Again";
        };
        OptionGroup.Builder group = OptionGroup.builder("WalksyLib " + update.latestVersion() + " is available");
        // canInstall is passed as a method reference, not as a value. A null blockedReason becomes
        // an empty string for the greyed-out hint.
        group.option(Options.ofButton(label, update::installLatest)
                .availability(update::canInstall, update.blockedReason() == null ? "" : update.blockedReason(),
                        AvailabilityMode.GRAY_OUT)
                .description(OptionDescription.ofText(() -> status(update)))
                .build());
        return Config.builder()
                .path(PathUtils.ofLibraryDir("walksylib"))
                .sharedFile()
                .category(Category.builder(PAGE).library().group(group.build()).build())
                .build();
    }

    private static String status(ModUpdate update) {
        return switch (update.installState()) {
            // With no block reason, the text is the current version followed by the changelog.
            // strip trims the trailing space left when the changelog is empty, so "You are running
            // X. " becomes "You are running X.".
            case NONE -> update.blockedReason() != null ? update.blockedReason()
                    : ("You are running " + update.currentVersion() + ". " + update.changelog()).strip();
            case DOWNLOADING -> "Downloading from Modrinth...";
            case DONE -> update.installNote();
            case FAILED -> "That did not work: " + update.installError();
        };
    }
}
