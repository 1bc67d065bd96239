// Stand-in for Modrinth's API v2 (the endpoints WalksyLib calls), served from files a tester writes.
package walksylib.standin.modrinth;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * A small HTTP server on 127.0.0.1 answering, from a data folder:
 * <ul>
 *   <li>{@code GET /v2/user/{name}/projects} — the projects listed in {@code users/{name}.json} (array of ids or slugs)</li>
 *   <li>{@code GET /v2/project/{id|slug}/version} — versions whose {@code project_id} is the project's id, newest first,
 *       filtered like Modrinth by the JSON-array query parameters {@code loaders} and {@code game_versions}</li>
 *   <li>{@code GET /v2/version/{id}} — {@code versions/{id}.json}</li>
 *   <li>{@code GET /files/{path}} — the bytes of {@code files/{path}}</li>
 * </ul>
 * Projects are {@code projects/*.json}. Files are re-read on every request, and {@code {base}} in any JSON
 * is replaced by {@code http://127.0.0.1:<port>}, so file URLs can point back at this server.
 */
public final class StandInModrinth {

    public static final String PORT_PROPERTY = "walksylib.standin.modrinth.port";
    private static final int DEFAULT_PORT = 8765;
    private static final Gson GSON = new Gson();

    private StandInModrinth() {
    }

    /** Usage: {@code StandInModrinth <data dir> [port]}; the port may also come from {@link #PORT_PROPERTY}. */
    public static void main(String[] args) throws IOException {
        Path data = Path.of(args.length > 0 ? args[0] : "modrinth-data");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
        HttpServer server = start(data, port);
        System.out.println("Stand-in Modrinth serving " + data.toAbsolutePath() + " on http://127.0.0.1:"
                + server.getAddress().getPort() + "/v2 (run the game with -Dwalksylib.modrinth.url=http://127.0.0.1:"
                + server.getAddress().getPort() + "/v2)");
    }

    /** Starts serving {@code dataDir} on 127.0.0.1; port 0 picks a free one. Stop it with {@code stop(0)}. */
    public static HttpServer start(Path dataDir, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange, dataDir, "http://127.0.0.1:" + server.getAddress().getPort());
            } catch (RuntimeException e) {
                System.err.println("Stand-in Modrinth: " + exchange.getRequestURI() + ": " + e);
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, Path data, String base) throws IOException {
        String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (path.length >= 2 && path[0].equals("files")) {
            Path file = data.resolve("files").resolve(String.join("/", List.of(path).subList(1, path.length))).normalize();
            if (file.startsWith(data.resolve("files").normalize()) && Files.isRegularFile(file)) {
                send(exchange, 200, "application/java-archive", Files.readAllBytes(file));
                return;
            }
        } else if (path.length == 4 && path[0].equals("v2") && path[1].equals("user") && path[3].equals("projects")) {
            JsonElement ids = read(data.resolve("users").resolve(path[2] + ".json"), base);
            if (ids != null) {
                JsonArray projects = new JsonArray();
                for (JsonElement id : ids.getAsJsonArray()) {
                    JsonObject project = project(data, id.getAsString(), base);
                    if (project != null) projects.add(project);
                }
                json(exchange, projects);
                return;
            }
        } else if (path.length == 4 && path[0].equals("v2") && path[1].equals("project") && path[3].equals("version")) {
            JsonObject project = project(data, path[2], base);
            if (project != null) {
                json(exchange, versions(data, project.get("id").getAsString(), query, base));
                return;
            }
        } else if (path.length == 3 && path[0].equals("v2") && path[1].equals("version")) {
            JsonElement version = read(data.resolve("versions").resolve(path[2] + ".json"), base);
            if (version != null) {
                json(exchange, version);
                return;
            }
        }
        send(exchange, 404, "application/json", "{\"error\":\"not_found\"}".getBytes(StandardCharsets.UTF_8));
    }

    private static JsonArray versions(Path data, String projectId, Map<String, String> query, String base) throws IOException {
        List<String> loaders = filter(query.get("loaders"));
        List<String> gameVersions = filter(query.get("game_versions"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : all(data.resolve("versions"), base)) {
            JsonObject version = element.getAsJsonObject();
            if (projectId.equals(string(version, "project_id"))
                    && matches(version, "loaders", loaders) && matches(version, "game_versions", gameVersions)) {
                found.add(version);
            }
        }
        found.sort((a, b) -> string(b, "date_published").compareTo(string(a, "date_published")));
        JsonArray out = new JsonArray();
        found.forEach(out::add);
        return out;
    }

    // Like Modrinth: a version matches when it has any of the wanted values (no filter matches all).
    private static boolean matches(JsonObject version, String key, List<String> wanted) {
        if (wanted == null) return true;
        JsonElement values = version.get(key);
        if (values == null || !values.isJsonArray()) return false;
        for (JsonElement value : values.getAsJsonArray()) {
            if (wanted.contains(value.getAsString())) return true;
        }
        return false;
    }

    /**
     * A loaders or game_versions value that is not a JSON array of strings throws from here. The
     * handler in start then prints the exception and closes the exchange without writing any
     * response, whereas Modrinth answers such a request with an HTTP error status.
     */
    private static List<String> filter(String json) {
        if (json == null) return null;
        List<String> values = new ArrayList<>();
        for (JsonElement value : JsonParser.parseString(json).getAsJsonArray()) values.add(value.getAsString());
        return values;
    }

    private static JsonObject project(Path data, String idOrSlug, String base) throws IOException {
        for (JsonElement element : all(data.resolve("projects"), base)) {
            JsonObject project = element.getAsJsonObject();
            if (idOrSlug.equals(string(project, "id")) || idOrSlug.equals(string(project, "slug"))) return project;
        }
        return null;
    }

    private static List<JsonElement> all(Path dir, String base) throws IOException {
        List<JsonElement> all = new ArrayList<>();
        if (!Files.isDirectory(dir)) return all;
        try (Stream<Path> files = Files.list(dir)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".json")).sorted().toList()) all.add(read(file, base));
        }
        return all;
    }

    private static JsonElement read(Path file, String base) throws IOException {
        if (!Files.isRegularFile(file)) return null;
        return JsonParser.parseString(Files.readString(file).replace("{base}", base));
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void json(HttpExchange exchange, JsonElement body) throws IOException {
        send(exchange, 200, "application/json", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
