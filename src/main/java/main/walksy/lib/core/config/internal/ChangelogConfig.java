package main.walksy.lib.core.config.internal;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import main.walksy.lib.api.config.Config;
import main.walksy.lib.api.config.PathUtils;
import main.walksy.lib.api.config.option.AvailabilityMode;
import main.walksy.lib.api.config.option.Category;
import main.walksy.lib.api.config.option.OptionDescription;
import main.walksy.lib.api.config.option.OptionGroup;
import main.walksy.lib.api.config.option.Options;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.mods.remote.Changelog;
import main.walksy.lib.core.platform.WLClient;

import net.fabricmc.loader.api.FabricLoader;

/**
 * WalksyLib's Changelog page. The page itself is drawn by the changelog pane; its config lists the
 * releases so the panel's search finds them. Also turns release notes into lines for the pane.
 */
public final class ChangelogConfig {

    public static final String PAGE = "Changelog";

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.ENGLISH);

    /** One line of release notes. */
    public record Note(String text, boolean heading, boolean bullet) {
    }

    private Config config;
    private Changelog.State builtState;
    private List<Changelog.Release> builtReleases;

    public Config config() {
        Changelog changelog = WalksyLib.getInstance().getChangelog();
        if (this.config == null || isStale()) {
            this.builtState = changelog.state();
            this.builtReleases = changelog.releases();
            this.config = build(changelog);
        }
        return this.config;
    }

    /** Whether the changelog has changed since {@link #config()} last built the page. */
    public boolean isStale() {
        Changelog changelog = WalksyLib.getInstance().getChangelog();
        return changelog.state() != this.builtState || changelog.releases() != this.builtReleases;
    }

    private Config build(Changelog changelog) {
        OptionGroup.Builder group = OptionGroup.builder("Releases");
        if (changelog.releases().isEmpty()) {
            String status = changelog.state() == Changelog.State.FAILED ? "Could not reach Modrinth" : "No releases loaded";
            group.option(Options.ofButton(status, () -> {
                    })
                    .availability(() -> false, "", AvailabilityMode.GRAY_OUT)
                    .description(OptionDescription.ofText(changelog::error))
                    .build());
        }
        for (Changelog.Release release : changelog.releases()) {
            group.option(Options.ofButton(release.versionNumber() + " (" + typeName(release.type()) + ")",
                            () -> WLClient.openUri(changelog.versionUrl(release)))
                    .description(OptionDescription.ofText(release::changelog))
                    .build());
        }
        return Config.builder()
                .path(PathUtils.ofLibraryDir("walksylib"))
                .sharedFile()
                .category(Category.builder(PAGE).library().group(group.build()).build())
                .build();
    }

    public String installedVersion() {
        return FabricLoader.getInstance().getModContainer("walksylib")
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("");
    }

    /** Splits Modrinth markdown into headings, bullets and plain lines, dropping the markup. */
    public List<Note> notes(String changelog) {
        List<Note> notes = new ArrayList<>();
        for (String raw : changelog.split("\\R")) {
            String line = raw.strip();
            if (line.startsWith("#")) {
                notes.add(new Note(plain(line.replaceFirst("^#+", "")), true, false));
            } else if (line.matches("^([-*+]|\\d+[.)])\\s.*")) {
                notes.add(new Note(plain(line.replaceFirst("^([-*+]|\\d+[.)])\\s", "")), false, true));
            } else if (!line.isEmpty()) {
                notes.add(new Note(plain(line), false, false));
            }
        }
        notes.removeIf(note -> note.text().isEmpty());
        return notes;
    }

    // Drops emphasis and code marks, and keeps only the text of links.
    private static String plain(String text) {
        return text.replaceAll("\\[([^]]*)]\\([^)]*\\)", "$1").replaceAll("[*`]+", "").strip();
    }

    /** "release", "beta", "alpha" as shown on the page. */
    public String typeName(String versionType) {
        return versionType.isEmpty() ? "" : versionType.substring(0, 1).toUpperCase(Locale.ROOT) + versionType.substring(1).toLowerCase(Locale.ROOT);
    }

    /** The release's publish day, e.g. "Jun 14, 2024"; empty when Modrinth gave no date. */
    public String formatDate(Changelog.Release release) {
        try {
            return DATE.format(Instant.parse(release.datePublished()).atZone(ZoneId.systemDefault()));
        } catch (DateTimeParseException e) {
            return "";
        }
    }
}
