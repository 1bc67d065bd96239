/*
 * Builds a list of Modrinth projects by the same author that are mods, are not installed locally,
 * and have some version depending on the WalksyLib project, then offers their icons and one-click
 * installs. Loading, icon fetching and installing each run on their own daemon threads and only
 * write volatile fields or concurrent maps, so callers poll state(), suggestions(), icon() and
 * installState() rather than waiting. resolve() gathers candidates and pick() reduces each one to
 * a single ModSuggestion, either downloadable or carrying a reason. reset() clears load and
 * install state but keeps icons and iconsRequested.
 */
package main.walksy.lib.core.mods.remote;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import main.walksy.lib.core.WalksyLib;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.jetbrains.annotations.Nullable;

/**
 * Loads Modrinth suggestions for mods that depend on WalksyLib, along with their icons and install state.
 */
public final class SuggestedMods {
    /** Overall state of the initial load. */
    public enum State {
        IDLE,
        LOADING,
        READY,
        FAILED
    }

    /** Per-mod install state. */
    public enum Install {
        NONE,
        DOWNLOADING,
        INSTALLED,
        FAILED
    }

    /**
     * Written by the load thread and read by callers; volatile makes each new value visible to
     * other threads without locking.
     */
    private volatile State state = State.IDLE;
    private volatile String error = "";
    /**
     * Always replaced as a whole by an unmodifiable list from List.copyOf, so a reader never sees
     * a half-built list.
     */
    private volatile List<ModSuggestion> suggestions = List.of();

    /**
     * Separate from state so that refresh() and a load in flight cannot overlap; load() clears it
     * in its finally block.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final Map<String, Install> installState = new ConcurrentHashMap<>();
    private final Map<String, String> installError = new ConcurrentHashMap<>();
    private final Map<String, class_2960> icons = new ConcurrentHashMap<>();
    /**
     * Holds every project id whose icon fetch has started; ids are never removed, so each project
     * is fetched at most once per instance.
     */
    private final Set<String> iconsRequested = ConcurrentHashMap.newKeySet();

    public State state() {
        return this.state;
    }

    public String error() {
        return this.error;
    }

    public List<ModSuggestion> suggestions() {
        return this.suggestions;
    }

    public Install installState(final ModSuggestion suggestion) {
        // A project with no entry reports NONE.
        return this.installState.getOrDefault(suggestion.projectId(), Install.NONE);
    }

    public String installError(final ModSuggestion suggestion) {
        return this.installError.getOrDefault(suggestion.projectId(), "");
    }

    /** Starts a load unless one is running or has already succeeded. */
    public void ensureLoaded() {
        // IDLE and FAILED both fall through, so a failed load is retried on the next call.
        if (this.state == State.READY || this.state == State.LOADING) {
            return;
        }
        this.refresh();
    }

    /** Re-runs the whole load from the start. */
    public void refresh() {
        // Only one load at a time.
        if (!this.running.compareAndSet(false, true)) {
            return;
        }

        // Set before the thread starts so that ensureLoaded() calls made meanwhile return early.
        this.state = State.LOADING;
        this.error = "";

        // Daemon so the thread cannot keep the JVM alive.
        final Thread thread = new Thread(this::load, "WalksyLib Modrinth");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    private void load() {
        try {
            // suggestions is written before state, so a caller that reads READY from the volatile
            // state also sees the new list.
            this.suggestions = this.resolve();
            this.state = State.READY;
        } catch (final InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
            this.state = State.FAILED;
            this.error = "Interrupted";
        } catch (final Exception e) {
            WalksyLib.getLogger().err("Failed to load Modrinth suggestions: " + e);
            this.state = State.FAILED;
            // A message-less exception reports its simple class name instead, so a bare
            // NullPointerException gives "NullPointerException".
            this.error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        } finally {
            this.running.set(false);
        }
    }

    private List<ModSuggestion> resolve() throws IOException, InterruptedException {
        final List<JsonObject> projects = ModrinthApi.authorProjects();
        // An author with no projects yields an empty list and READY, not FAILED.
        if (projects.isEmpty()) {
            // No authored projects — nothing to suggest.
            return List.of();
        }

        // The library must be among the author's own projects; if it is missing, the whole load
        // fails.
        final String libraryId = this.findLibraryProjectId(projects);
        if (libraryId == null) {
            throw new IOException("Could not find the WalksyLib project on Modrinth");
        }

        final Set<String> installed = this.installedNames();
        final String gameVersion = ModrinthApi.gameVersion();
        final String libraryVersion = this.installedLibraryVersion();

        final List<ModSuggestion> found = new ArrayList<>();

        for (final JsonObject project : projects) {
            // Fallbacks chain: a missing slug becomes the id and a missing title becomes the slug.
            final String id = ModrinthApi.string(project, "id", "");
            final String slug = ModrinthApi.string(project, "slug", id);
            final String title = ModrinthApi.string(project, "title", slug);

            if (id.isEmpty() || id.equals(libraryId)) {
                continue;
            }
            if (!"mod".equals(ModrinthApi.string(project, "project_type", ""))) {
                continue;
            }
            // Both the slug and the title are checked against the normalized ids and names of
            // every loaded mod.
            if (installed.contains(ModrinthApi.normalize(slug)) || installed.contains(ModrinthApi.normalize(title))) {
                continue;
            }

            // One extra request per project that passed the filters above.
            final List<JsonObject> versions = ModrinthApi.projectVersions(id);
            // Only suggest mods that actually require this library.
            if (versions.stream().noneMatch(v -> this.dependsOn(v, libraryId))) {
                continue;
            }

            final String summary = ModrinthApi.string(project, "description", "");
            final String iconUrl = ModrinthApi.stringOrNull(project, "icon_url");
            found.add(this.pick(id, slug, title, summary, iconUrl, versions, libraryId, libraryVersion, gameVersion));
        }

        // Orders suggestions by title with case ignored.
        found.sort((a, b) -> a.title().compareToIgnoreCase(b.title()));
        return List.copyOf(found);
    }

    /**
     * Picks the one install option for a mod: both a Minecraft match and a WalksyLib match, with
     * the reason if either is missing.
     */
    private ModSuggestion pick(
            final String id, final String slug, final String title, final String summary, @Nullable final String iconUrl,
            final List<JsonObject> versions, final String libraryId, final String libraryVersion,
            final String gameVersion
    ) throws IOException, InterruptedException {
        final List<JsonObject> forThisClient = new ArrayList<>();
        for (final JsonObject version : versions) {
            if (ModrinthApi.isForThisClient(version, gameVersion)) {
                forThisClient.add(version);
            }
        }
        if (forThisClient.isEmpty()) {
            return ModSuggestion.notUpdated(id, slug, title, summary, iconUrl,
                    "This mod hasn't been updated for Minecraft " + gameVersion + " yet.");
        }

        // Sorts newest first by comparing date_published as strings; a missing date is the empty
        // string, so those versions go last.
        forThisClient.sort((a, b) -> ModrinthApi.string(b, "date_published", "")
                .compareTo(ModrinthApi.string(a, "date_published", "")));

        // Among those, take the newest whose pin is unset or matches the installed library exactly.
        for (final JsonObject version : forThisClient) {
            final String pinned = this.pinnedLibraryVersion(version, libraryId);
            // An unpinned version is accepted. A pin must equal the installed library version
            // ignoring case, so with no library found (libraryVersion is "") every pinned version
            // is skipped.
            if (pinned != null && !pinned.equalsIgnoreCase(libraryVersion)) {
                continue;
            }

            // Versions lacking a primary file or a file url are passed over in favour of the next
            // older one.
            final JsonObject file = ModrinthApi.primaryFile(version);
            if (file == null) {
                continue;
            }

            final String url = ModrinthApi.stringOrNull(file, "url");
            final String fileName = ModrinthApi.string(file, "filename", slug + ".jar");
            if (url == null) {
                continue;
            }

            return ModSuggestion.available(id, slug, title, summary, iconUrl,
                    ModrinthApi.string(version, "version_number", "?"),
                    fileName, url, ModrinthApi.sha1(file));
        }

        // Reached when every client-matching version was skipped, whether by pin or by missing
        // file data.
        return ModSuggestion.notUpdated(id, slug, title, summary, iconUrl,
                "This mod hasn't been updated for WalksyLib " + libraryVersion + " yet.");
    }

    /**
     * Reads a version's pin on WalksyLib: the exact version it needs, or {@code null} if the
     * dependency has no pin, the pinned version can't be found, or there is no library dependency.
     */
    private @Nullable String pinnedLibraryVersion(final JsonObject version, final String libraryId)
            throws IOException, InterruptedException {
        // Only the first dependency naming the library decides the result; later ones are never
        // read.
        for (final JsonElement element : ModrinthApi.array(version, "dependencies")) {
            if (!element.isJsonObject()) {
                continue;
            }
            final JsonObject dependency = element.getAsJsonObject();
            if (!libraryId.equals(ModrinthApi.stringOrNull(dependency, "project_id"))) {
                continue;
            }
            final String versionId = ModrinthApi.stringOrNull(dependency, "version_id");
            if (versionId == null) {
                return null;
            }
            // Each pinned dependency costs another request to look up the pinned version's number.
            final JsonObject pinned = ModrinthApi.version(versionId);
            // A pinned version that cannot be fetched counts as unpinned; one lacking
            // version_number gives "".
            return pinned == null ? null : ModrinthApi.string(pinned, "version_number", "");
        }
        return null;
    }

    private boolean dependsOn(final JsonObject version, final String projectId) {
        for (final JsonElement element : ModrinthApi.array(version, "dependencies")) {
            // Any dependency entry naming the project counts, whatever its dependency type.
            if (element.isJsonObject() && projectId.equals(ModrinthApi.stringOrNull(element.getAsJsonObject(), "project_id"))) {
                return true;
            }
        }
        return false;
    }

    private @Nullable String findLibraryProjectId(final List<JsonObject> projects) {
        // Both sides are normalized before comparing, so the match follows ModrinthApi.normalize
        // rather than exact spelling.
        final String wanted = ModrinthApi.normalize("walksylib");
        for (final JsonObject project : projects) {
            final String slug = ModrinthApi.normalize(ModrinthApi.string(project, "slug", ""));
            final String title = ModrinthApi.normalize(ModrinthApi.string(project, "title", ""));
            if (wanted.equals(slug) || wanted.equals(title)) {
                // The first matching project wins; its id may still be null if the field is
                // absent.
                return ModrinthApi.string(project, "id", null);
            }
        }
        return null;
    }

    private Set<String> installedNames() {
        final Set<String> names = new HashSet<>();
        for (final ModContainer container : FabricLoader.getInstance().getAllMods()) {
            // Both id and display name go in, which lets resolve() match a project by either slug
            // or title.
            names.add(ModrinthApi.normalize(container.getMetadata().getId()));
            names.add(ModrinthApi.normalize(container.getMetadata().getName()));
        }
        return names;
    }

    private String installedLibraryVersion() {
        // Yields "" when the library is not loaded, which pick() then compares against pins.
        return FabricLoader.getInstance().getModContainer("walksylib")
                .map(c -> c.getMetadata().getVersion().getFriendlyString())
                .orElse("");
    }

    /** Returns the mod's registered icon, or {@code null} while it downloads/isn't available. */
    public @Nullable class_2960 icon(final ModSuggestion suggestion) {
        final class_2960 ready = this.icons.get(suggestion.projectId());
        if (ready != null) {
            return ready;
        }

        final String url = suggestion.iconUrl();
        // The set's add returns false for a project already requested, so only the first caller
        // starts a thread and later calls return null until the icon is registered.
        if (url == null || url.isEmpty() || !this.iconsRequested.add(suggestion.projectId())) {
            return null;
        }

        final Thread thread = new Thread(() -> this.fetchIcon(suggestion, url), "WalksyLib icon " + suggestion.slug());
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        // Callers poll again later; the icon appears once fetchIcon has registered it.
        return null;
    }

    private void fetchIcon(final ModSuggestion suggestion, final String url) {
        @Nullable class_1011 image = null;
        // Candidates are tried in order; a failed download or an undecodable file moves on to the
        // next one.
        for (final String candidate : this.iconCandidates(url)) {
            try {
                image = this.decode(ModrinthApi.bytes(candidate));
            } catch (final Exception ignored) {
                continue;
            }
            if (image != null) {
                break;
            }
        }

        if (image == null) {
            WalksyLib.getLogger().err("No usable icon for " + suggestion.slug() + " (" + url + ")");
            // No icon is stored and the id stays in iconsRequested, so this project is not fetched
            // again.
            return;
        }

        final class_1011 decoded = image;
        // Registration is handed to class_310.method_1551() via execute, so it runs there rather
        // than on this fetch thread.
        class_310.method_1551().execute(() -> {
            try {
                final class_2960 id = class_2960.method_60655("walksylib",
                        "modrinth/" + ModrinthApi.normalize(suggestion.slug()));
                class_310.method_1551().method_1531().method_4616(id, new class_1043(decoded));
                // Stored only after registration succeeds, so icon() never returns an unregistered
                // id.
                this.icons.put(suggestion.projectId(), id);
            } catch (final Exception e) {
                // The image was not handed off on failure, so it is closed here.
                decoded.close();
                WalksyLib.getLogger().err("Failed to register icon for " + suggestion.slug() + ": " + e);
            }
        });
    }

    /**
     * A {@code .webp} thumbnail {@code icon_url} is turned into the likely full-size file names,
     * tried in order, with the thumbnail itself last.
     */
    private List<String> iconCandidates(final String url) {
        // For example ".../icon_96.webp" gives base ".../icon" and then tries ".png", ".jpeg",
        // ".jpg", ".gif" on it before the webp itself. A URL not matching the pattern is the only
        // candidate.
        final Matcher thumbnail = Pattern.compile("^(.*)_[0-9]+\\.webp$").matcher(url);
        if (!thumbnail.matches()) {
            return List.of(url);
        }

        final String base = thumbnail.group(1);
        final List<String> candidates = new ArrayList<>();
        candidates.add(base + ".png");
        candidates.add(base + ".jpeg");
        candidates.add(base + ".jpg");
        candidates.add(base + ".gif");
        // The webp thumbnail decodes as a last resort.
        candidates.add(url);
        return candidates;
    }

    private @Nullable class_1011 decode(final byte[] bytes) {
        // Trust the file's own magic header over the guessed extension.
        if (this.isPng(bytes)) {
            try {
                // PNG data goes straight to class_1011.method_49277; an IOException there falls
                // back to the ImageIO path below.
                return class_1011.method_49277(bytes);
            } catch (final IOException ignored) {
                // Fall through and try ImageIO.
            }
        }

        try {
            // ImageIO.read returns null when no installed reader recognizes the data, which makes
            // this candidate unusable.
            final BufferedImage buffered = ImageIO.read(new ByteArrayInputStream(bytes));
            if (buffered == null) {
                return null;
            }

            final int width = buffered.getWidth();
            final int height = buffered.getHeight();
            // The copy is one call per pixel, so a 64×64 icon takes 4096 calls.
            final class_1011 image = new class_1011(width, height, false);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Copy each pixel as ARGB.
                    image.method_61941(x, y, buffered.getRGB(x, y));
                }
            }
            return image;
        } catch (final IOException | RuntimeException e) {
            return null;
        }
    }

    private boolean isPng(final byte[] bytes) {
        // Requires more than eight bytes and checks only the first four header bytes.
        return bytes.length > 8
                && (bytes[0] & 0xFF) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
    }

    /** Downloads and installs the mod. A no-op unless {@link ModSuggestion#isAvailable()}. */
    public void install(final ModSuggestion suggestion) {
        // A second request while DOWNLOADING is ignored; INSTALLED or FAILED entries may start
        // another download.
        if (!suggestion.isAvailable() || this.installState(suggestion) == Install.DOWNLOADING) {
            return;
        }

        // Marked before the thread starts so a repeated call returns at the guard above.
        this.installState.put(suggestion.projectId(), Install.DOWNLOADING);
        // Clears any message from an earlier failed attempt.
        this.installError.remove(suggestion.projectId());

        final Thread thread = new Thread(() -> {
            try {
                this.download(suggestion);
                this.installState.put(suggestion.projectId(), Install.INSTALLED);
            } catch (final Exception e) {
                WalksyLib.getLogger().err("Failed to install " + suggestion.slug() + ": " + e);
                this.installState.put(suggestion.projectId(), Install.FAILED);
                this.installError.put(suggestion.projectId(),
                        e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
            }
        }, "WalksyLib install " + suggestion.slug());
        thread.setDaemon(true);
        thread.start();
    }

    private void download(final ModSuggestion suggestion) throws Exception {
        final String url = suggestion.downloadUrl();
        if (url == null) {
            throw new IOException("No download for this version");
        }
        // The expected sha1 is passed along with the URL, and the bytes are written only if this
        // call returns without throwing.
        final byte[] bytes = ModrinthDownload.fetchVerified(url, suggestion.sha1());
        // A missing file name falls back to the slug plus ".jar".
        ModrinthDownload.writeToMods(bytes, suggestion.fileName() == null
                ? suggestion.slug() + ".jar" : suggestion.fileName());
    }

    /** Clears everything so the next access re-runs the load. */
    public void reset() {
        // running is untouched, so a load still in flight later overwrites state and suggestions
        // with its own result.
        this.state = State.IDLE;
        this.error = "";
        this.suggestions = List.of();
        this.installState.clear();
        this.installError.clear();
    }
}
