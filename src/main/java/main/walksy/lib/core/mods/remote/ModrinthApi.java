package main.walksy.lib.core.mods.remote;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;

import org.jetbrains.annotations.Nullable;

/**
 * Modrinth's API v2 over HTTP, and helpers for reading its JSON.
 */
public final class ModrinthApi {
    /** System property that points WalksyLib at another Modrinth API, such as a local stand-in. */
    public static final String URL_PROPERTY = "walksylib.modrinth.url";

    /**
     * Replaced by the URL_PROPERTY value, which is read again on every request.
     */
    private static final String DEFAULT_URL = "https://api.modrinth.com/v2";
    private static final String AUTHOR = "Walksy";
    private static final String LOADER = "fabric";
    // The game version this build is made for, when the loader does not report one.
    private static final String BUILT_FOR = "1.21.3";
    /**
     * Used both for the connect timeout and for each whole request.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(20);
    /**
     * One shared client for all requests. NORMAL follows redirects except from HTTPS to HTTP.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(TIMEOUT)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private ModrinthApi() {
    }

    /** Every project of WalksyLib's author. */
    public static List<JsonObject> authorProjects() throws IOException, InterruptedException {
        // The author name goes into the path without escaping.
        return objects(get("/user/" + AUTHOR + "/projects"));
    }

    /** Every version of a project (id or slug), newest first. */
    public static List<JsonObject> projectVersions(String projectId) throws IOException, InterruptedException {
        // The project id is not encoded, so it must be a slug or id without URL-special
        // characters.
        return objects(get("/project/" + projectId + "/version"));
    }

    /** The project's versions for this loader and game version, filtered by Modrinth. */
    static List<JsonObject> projectVersions(String projectId, String gameVersion) throws IOException, InterruptedException {
        // The JSON array parameters are URL-encoded: ["fabric"] is sent as %5B%22fabric%22%5D.
        return objects(get("/project/" + projectId + "/version?loaders=" + query("[\"" + LOADER + "\"]")
                + "&game_versions=" + query("[\"" + gameVersion + "\"]")));
    }

    /** One version, or null if Modrinth does not know it. */
    public static @Nullable JsonObject version(String versionId) throws IOException, InterruptedException {
        String url = baseUrl() + "/version/" + versionId;
        HttpResponse<byte[]> response = send(url);
        // Only 404 means unknown; any other non-2xx status throws in ok().
        if (response.statusCode() == 404) {
            return null;
        }
        return JsonParser.parseString(new String(ok(response, url), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public static byte[] bytes(String url) throws IOException, InterruptedException {
        return ok(send(url), url);
    }

    /** The Minecraft version running now. */
    public static String gameVersion() {
        // The reported Minecraft version, or BUILT_FOR when no "minecraft" container is found.
        return FabricLoader.getInstance().getModContainer("minecraft")
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse(BUILT_FOR);
    }

    /** Whether a version is built for Fabric and for {@code gameVersion}. */
    public static boolean isForThisClient(JsonObject version, String gameVersion) {
        return contains(array(version, "game_versions"), gameVersion) && contains(array(version, "loaders"), LOADER);
    }

    /** The version's primary file, else its first; null when it has none. */
    public static @Nullable JsonObject primaryFile(JsonObject version) {
        JsonObject first = null;
        for (JsonElement element : array(version, "files")) {
            // Entries that are not objects are skipped, both as candidates and as the fallback
            // first file.
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject file = element.getAsJsonObject();
            if (first == null) {
                first = file;
            }
            if (file.has("primary") && file.get("primary").getAsBoolean()) {
                return file;
            }
        }
        return first;
    }

    public static @Nullable String sha1(JsonObject file) {
        JsonElement hashes = file.get("hashes");
        // Null when hashes is missing, is not an object, or has no sha1.
        return hashes != null && hashes.isJsonObject() ? stringOrNull(hashes.getAsJsonObject(), "sha1") : null;
    }

    /** The array under {@code key}, empty when missing. */
    public static JsonArray array(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // A fresh empty array on each miss, so adding to it never changes the object.
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }

    public static String string(JsonObject object, String key, String fallback) {
        String value = stringOrNull(object, key);
        return value == null ? fallback : value;
    }

    public static @Nullable String stringOrNull(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // Numbers and booleans come back as text. JSON null is not a primitive, so it gives null.
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    /** Lower case with everything but letters and digits removed, for matching names and slugs. */
    public static String normalize(String s) {
        // "Walksy-Lib 2" becomes "walksylib2". Non-ASCII letters are removed as well.
        return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    private static boolean contains(JsonArray array, String wanted) {
        for (JsonElement element : array) {
            if (element.isJsonPrimitive() && wanted.equals(element.getAsString())) {
                return true;
            }
        }
        return false;
    }

    private static JsonElement get(String path) throws IOException, InterruptedException {
        // The body is decoded as UTF-8. Malformed JSON throws Gson's runtime exception, not
        // IOException.
        return JsonParser.parseString(new String(bytes(baseUrl() + path), StandardCharsets.UTF_8));
    }

    private static byte[] ok(HttpResponse<byte[]> response, String url) throws IOException {
        // Any 2xx status is accepted; 3xx only arrives here when a redirect was not followed.
        if (response.statusCode() / 100 != 2) {
            throw new IOException("Modrinth answered " + response.statusCode() + " for " + url);
        }
        return response.body();
    }

    private static HttpResponse<byte[]> send(String url) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(TIMEOUT)
                // Modrinth asks every client to name itself.
                .header("User-Agent", "WalksyLib (Minecraft mod)")
                .GET()
                .build();
        // The whole body is read into memory.
        return CLIENT.send(request, HttpResponse.BodyHandlers.ofByteArray());
    }

    private static List<JsonObject> objects(JsonElement element) {
        List<JsonObject> objects = new ArrayList<>();
        // A response that is not an array gives an empty list rather than an error.
        if (element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) {
                if (item.isJsonObject()) {
                    objects.add(item.getAsJsonObject());
                }
            }
        }
        return objects;
    }

    private static String query(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static String baseUrl() {
        return System.getProperty(URL_PROPERTY, DEFAULT_URL);
    }
}
