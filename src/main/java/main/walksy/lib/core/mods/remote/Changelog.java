/*
 * Fetches every version of the walksylib Modrinth project on a daemon thread, builds a Release
 * from each, sorts them newest first and publishes the result through volatile fields that
 * state(), error() and releases() read. ensureLoaded starts a load only from IDLE or FAILED, and
 * refresh lets just one loader thread run at a time through the running flag. load clears that
 * flag on every outcome, so a failed load can be retried.
 */
package main.walksy.lib.core.mods.remote;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import main.walksy.lib.core.WalksyLib;

/**
 * Loads WalksyLib's own releases from Modrinth for the Changelog page, newest first.
 */
public final class Changelog {
    /** State of the load. */
    public enum State {
        IDLE,
        LOADING,
        LOADED,
        FAILED
    }

    /** One published version. */
    public record Release(String versionNumber, String type, String changelog, List<String> gameVersions,
                          String datePublished, String id) {
    }

    private static final String PROJECT = "walksylib";
    private static final String PAGE = "https://modrinth.com/mod/" + PROJECT;

    private volatile State state = State.IDLE;
    private volatile String error = "";
    private volatile List<Release> releases = List.of();

    /**
     * This flag, not state, decides whether a thread starts, because compareAndSet lets exactly
     * one of two racing callers through.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    public State state() {
        return this.state;
    }

    public String error() {
        return this.error;
    }

    public List<Release> releases() {
        return this.releases;
    }

    /** Starts a load unless one is running or has already succeeded. */
    public void ensureLoaded() {
        // IDLE and FAILED fall through, so a call after a failure retries the load.
        if (this.state == State.LOADED || this.state == State.LOADING) {
            return;
        }
        this.refresh();
    }

    /** Loads the releases again. */
    public void refresh() {
        // Only one load at a time.
        if (!this.running.compareAndSet(false, true)) {
            return;
        }

        // LOADING is set before the thread starts, so a reader sees it at once.
        this.state = State.LOADING;
        this.error = "";

        Thread thread = new Thread(this::load, "WalksyLib changelog");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    private void load() {
        try {
            List<Release> loaded = new ArrayList<>();
            for (JsonObject version : ModrinthApi.projectVersions(PROJECT)) {
                List<String> gameVersions = new ArrayList<>();
                for (JsonElement gameVersion : ModrinthApi.array(version, "game_versions")) {
                    gameVersions.add(gameVersion.getAsString());
                }
                loaded.add(new Release(ModrinthApi.string(version, "version_number", "?"),
                        ModrinthApi.string(version, "version_type", "release"),
                        ModrinthApi.string(version, "changelog", ""),
                        List.copyOf(gameVersions),
                        ModrinthApi.string(version, "date_published", ""),
                        ModrinthApi.string(version, "id", "")));
            }
            // Date strings are compared as text, b against a, for newest first; a missing date
            // becomes "" and sorts last.
            loaded.sort((a, b) -> b.datePublished().compareTo(a.datePublished()));
            // The list is published before LOADED, so a reader that sees LOADED also sees the new
            // list.
            this.releases = List.copyOf(loaded);
            this.state = State.LOADED;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            this.error = "Interrupted";
            this.state = State.FAILED;
        } catch (Exception e) {
            WalksyLib.getLogger().err("Failed to load the changelog: " + e);
            // A null message falls back to the exception's class name, so error() is never null.
            this.error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            this.state = State.FAILED;
        } finally {
            this.running.set(false);
        }
    }

    public String changelogUrl() {
        return PAGE + "/changelog";
    }

    public String versionUrl(Release release) {
        return PAGE + "/version/" + release.id();
    }
}
