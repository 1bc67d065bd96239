package main.walksy.lib.core.mods.remote;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import main.walksy.lib.core.WalksyLib;

import org.jetbrains.annotations.Nullable;

/**
 * The update state of one mod on Modrinth: the newest version for this game version and loader,
 * and the install of it into the mods folder.
 */
public final class ModUpdate {
    /** Install state; DONE means the new jar loads at the next start. */
    public enum Install {
        NONE,
        DOWNLOADING,
        DONE,
        FAILED
    }

    private final String modId;
    private final String displayName;
    private final String currentVersion;
    private final String project;
    private final Consumer<ModUpdate> onFinished;

    /**
     * Assigned last in check(), so once it is non-null the other fields are already filled.
     */
    private volatile @Nullable JsonObject latest;
    private volatile String latestVersion = "";
    private volatile String changelog = "";
    private volatile @Nullable String blockedReason;
    private volatile Install installState = Install.NONE;
    private volatile String installError = "";
    private volatile String installNote = "";

    ModUpdate(String modId, String displayName, String currentVersion, String project, Consumer<ModUpdate> onFinished) {
        this.modId = modId;
        this.displayName = displayName;
        this.currentVersion = currentVersion;
        this.project = project;
        this.onFinished = onFinished;
    }

    public String modId() {
        return modId;
    }

    public String displayName() {
        return displayName;
    }

    public String currentVersion() {
        return currentVersion;
    }

    public String latestVersion() {
        return latestVersion;
    }

    public boolean isOutdated() {
        // Outdated only after a check found a version whose number differs from the installed one.
        return latest != null && !latestVersion.equals(currentVersion);
    }

    /** The first line of the new version's notes; empty when it has none. */
    public String changelog() {
        return changelog;
    }

    /** Why the update cannot be installed from here, or null. */
    public @Nullable String blockedReason() {
        return blockedReason;
    }

    /** Whether {@link #installLatest()} would start: found, not blocked, and nothing installing or done yet. */
    public boolean canInstall() {
        // FAILED allows a retry; DOWNLOADING and DONE do not.
        return latest != null && blockedReason == null && (installState == Install.NONE || installState == Install.FAILED);
    }

    public Install installState() {
        return installState;
    }

    public String installError() {
        return installError;
    }

    public String installNote() {
        return installNote;
    }

    /** Looks up the newest version of the project for this game version on Modrinth. */
    void check() throws IOException, InterruptedException {
        // Modrinth filters these by the fabric loader and the running game version.
        List<JsonObject> versions = ModrinthApi.projectVersions(project, ModrinthApi.gameVersion());
        JsonObject newest = null;
        for (JsonObject version : versions) {
            // Picks the latest date_published by string comparison; on a tie the earlier entry in
            // the list is kept.
            if (newest == null || ModrinthApi.string(version, "date_published", "")
                    .compareTo(ModrinthApi.string(newest, "date_published", "")) > 0) {
                newest = version;
            }
        }
        // With no matching version, the fields keep the values from any earlier check.
        if (newest == null) {
            return;
        }
        this.latestVersion = ModrinthApi.string(newest, "version_number", "");
        this.changelog = firstLine(ModrinthApi.string(newest, "changelog", ""));
        // Recomputed on every check, so moving the jar into the mods folder clears the block.
        this.blockedReason = SupersededJars.isInModsFolder(modId)
                ? null : displayName + " is not a jar in the mods folder, so it has to be updated by hand.";
        this.latest = newest;
    }

    private static String firstLine(String markdown) {
        for (String line : markdown.split("\\R")) {
            // Strips leading markdown markers: "### - Fixed crash" becomes "Fixed crash". Blank
            // lines are skipped.
            String text = line.replaceFirst("^[#>*+\\-\\s]+", "").trim();
            if (!text.isEmpty()) {
                return text;
            }
        }
        return "";
    }

    /** Downloads the newest version in the background. A no-op unless nothing is installing yet or the last try failed. */
    public void installLatest() {
        // Read before the guard, so the download uses this version even if a check replaces latest
        // meanwhile.
        JsonObject version = this.latest;
        if (!canInstall()) {
            return;
        }
        this.installState = Install.DOWNLOADING;
        this.installError = "";
        Thread thread = new Thread(() -> {
            try {
                install(version);
                // The note is set before DONE, so a reader seeing DONE also sees it.
                this.installNote = "Restart Minecraft to load " + displayName + " " + latestVersion + ".";
                this.installState = Install.DONE;
            } catch (Exception e) {
                WalksyLib.getLogger().err("Failed to update " + modId + ": " + e);
                this.installError = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                this.installState = Install.FAILED;
            }
            // Runs on the download thread after either outcome; ModUpdates passes it to the client
            // thread.
            onFinished.accept(this);
        }, "WalksyLib update " + modId);
        thread.setDaemon(true);
        thread.start();
    }

    private void install(JsonObject version) throws Exception {
        JsonObject file = ModrinthApi.primaryFile(version);
        String url = file == null ? null : ModrinthApi.stringOrNull(file, "url");
        if (url == null) {
            throw new IOException("This version has no file to download");
        }
        byte[] bytes = ModrinthDownload.fetchVerified(url, ModrinthApi.sha1(file));
        // Without a filename from Modrinth, the jar is named after the mod id, e.g. "example.jar".
        Path written = ModrinthDownload.writeToMods(bytes, ModrinthApi.string(file, "filename", modId + ".jar"));
        try {
            SupersededJars.supersede(modId, written);
        } catch (IOException e) {
            // Two copies of the mod would keep the game from starting.
            Files.deleteIfExists(written);
            throw new IOException("Could not set the old jar aside: " + e.getMessage(), e);
        }
    }
}
