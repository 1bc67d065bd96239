package main.walksy.lib.core.mods.remote;

import org.jetbrains.annotations.Nullable;

/**
 * A Modrinth mod by WalksyLib's author that is not installed: either a version to download, or
 * the reason there is none for this client.
 */
public record ModSuggestion(
        String projectId,
        String slug,
        String title,
        String summary,
        @Nullable String iconUrl,
        @Nullable String versionNumber,
        @Nullable String fileName,
        @Nullable String downloadUrl,
        @Nullable String sha1,
        @Nullable String reason
) {
    /**
     * A null reason marks the suggestion as available; sha1 and the icon may still be null.
     */
    public static ModSuggestion available(String id, String slug, String title, String summary, @Nullable String iconUrl,
                                          String versionNumber, String fileName, String url, @Nullable String sha1) {
        return new ModSuggestion(id, slug, title, summary, iconUrl, versionNumber, fileName, url, sha1, null);
    }

    public static ModSuggestion notUpdated(String id, String slug, String title, String summary, @Nullable String iconUrl,
                                           String reason) {
        // Every download field is null, so isAvailable() is false.
        return new ModSuggestion(id, slug, title, summary, iconUrl, null, null, null, null, reason);
    }

    public boolean isAvailable() {
        // Decided by downloadUrl alone.
        return downloadUrl != null;
    }
}
