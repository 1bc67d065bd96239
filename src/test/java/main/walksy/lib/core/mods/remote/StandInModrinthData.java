/*
 * Base class for the Modrinth tests. Before each test it points the game directory at a JUnit temp
 * folder, writes project, version and jar files into another temp folder, and starts
 * StandInModrinth over that folder on a free port. Subclasses share the data, mods and server
 * fields, and may stop the server or call startModrinth again to bring it back. After each test
 * the server is stopped and the game directory property is cleared. The static helpers jar, sha1
 * and await build fake mod jars, compute their hashes and poll background work.
 */
package main.walksy.lib.core.mods.remote;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import walksylib.standin.modrinth.StandInModrinth;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Runs the stand-in Modrinth on 127.0.0.1 for a test, serving WalksyLib ("WLIB": 99.0.0 for this game
 * version, 100.0.0 for 1.8.9 only) and Cool Mod ("COOL": 2.0.0, needs WalksyLib), both by the author,
 * and points {@link ModrinthApi} at it, and the loader at an empty game folder.
 */
abstract class StandInModrinthData {

    /**
     * Read once when the class loads, so every version written for this game version carries the
     * same string that ModrinthApi reports.
     */
    static final String GAME_VERSION = ModrinthApi.gameVersion();
    /**
     * Built once and shared; the install tests compare the downloaded bytes against these arrays.
     */
    static final byte[] LIBRARY_JAR = jar("walksylib", "99.0.0");
    static final byte[] COOL_JAR = jar("coolmod", "2.0.0");

    /**
     * A fresh folder per test that holds the served data; tests overwrite files here to change
     * what is served.
     */
    @TempDir
    Path data;
    @TempDir
    Path game;
    /**
     * Set by pointTheLoaderAtATempGame to the mods folder inside game.
     */
    Path mods;
    HttpServer server;

    @BeforeEach
    void pointTheLoaderAtATempGame() throws IOException {
        // Set before anything can look up the mods folder during this test.
        System.setProperty("walksylib.gameDir", game.toString());
        mods = Files.createDirectories(game.resolve("mods"));
        startModrinth();
    }

    @AfterEach
    void stopModrinth() {
        // A delay of 0 closes the server without waiting for open exchanges.
        server.stop(0);
        // Only the game directory is cleared; the URL property stays set and the next
        // startModrinth overwrites it.
        System.clearProperty("walksylib.gameDir");
    }

    /**
     * Writes every data file before the server starts, so the first request sees the full set; a
     * restart rewrites them, which undoes any served file a test replaced, such as the one-byte
     * jar.
     */
    void startModrinth() throws IOException {
        // The author's project list names both slugs, which is where suggestions are drawn from.
        write("users/Walksy.json", "[\"walksylib\", \"coolmod\"]");
        write("projects/walksylib.json", project("WLIB", "walksylib", "WalksyLib"));
        write("projects/coolmod.json", project("COOL", "coolmod", "Cool Mod"));
        // Both WalksyLib versions carry the same jar bytes and hash; only 99.0.0 lists the current
        // game version, while 100.0.0, a year newer, lists only 1.8.9.
        version("WLIB-99", "WLIB", "99.0.0", GAME_VERSION, "2030-01-01T00:00:00Z", "walksylib-99.0.0.jar", LIBRARY_JAR, sha1(LIBRARY_JAR));
        version("WLIB-100", "WLIB", "100.0.0", "1.8.9", "2031-01-01T00:00:00Z", "walksylib-100.0.0.jar", LIBRARY_JAR, sha1(LIBRARY_JAR));
        coolMod(GAME_VERSION);

        // Port 0 lets the system pick a free port, which is read back to build the API URL.
        server = StandInModrinth.start(data, 0);
        System.setProperty(ModrinthApi.URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/v2");
    }

    /** Cool Mod 2.0.0, which needs WalksyLib, for {@code gameVersion}. */
    void coolMod(String gameVersion) throws IOException {
        // version writes COOL-2.json once, and it is written again below with the dependency
        // added, so a later call for 1.8.9 replaces the file written for this game version.
        JsonObject cool = version("COOL-2", "COOL", "2.0.0", gameVersion, "2030-02-01T00:00:00Z", "coolmod-2.0.0.jar", COOL_JAR, sha1(COOL_JAR));
        JsonObject dependency = new JsonObject();
        dependency.addProperty("project_id", "WLIB");
        dependency.addProperty("dependency_type", "required");
        // version set dependencies to an empty array, so getAsJsonArray finds it and the required
        // WLIB entry can be appended.
        cool.getAsJsonArray("dependencies").add(dependency);
        write("versions/COOL-2.json", cool.toString());
    }

    void write(String path, String json) throws IOException {
        // Parent folders such as versions and projects are created as needed.
        Files.createDirectories(data.resolve(path).getParent());
        Files.writeString(data.resolve(path), json);
    }

    /** Writes a version with one primary file served by the stand-in, and returns it. */
    JsonObject version(String id, String project, String number, String gameVersion, String date,
                       String fileName, byte[] bytes, String sha1) throws IOException {
        JsonObject version = new JsonObject();
        version.addProperty("id", id);
        version.addProperty("project_id", project);
        version.addProperty("version_number", number);
        version.addProperty("version_type", "release");
        // Every version gets the same Markdown changelog, a Fixes heading and one bullet naming
        // its own number, for example Faster panel in 99.0.0.
        version.addProperty("changelog", "## Fixes\n- Faster panel in " + number);
        version.addProperty("date_published", date);
        version.add("game_versions", strings(gameVersion));
        version.add("loaders", strings("fabric"));
        version.add("dependencies", new JsonArray());
        JsonObject file = new JsonObject();
        // The URL keeps the literal {base} placeholder instead of a host and port, since the port
        // is only known once the server has started.
        file.addProperty("url", "{base}/files/" + fileName);
        file.addProperty("filename", fileName);
        file.addProperty("primary", true);
        JsonObject hashes = new JsonObject();
        hashes.addProperty("sha1", sha1);
        file.add("hashes", hashes);
        JsonArray files = new JsonArray();
        files.add(file);
        version.add("files", files);
        write("versions/" + id + ".json", version.toString());
        Files.createDirectories(data.resolve("files"));
        // The jar is stored under files with the same name as the URL's last segment, so the two
        // match.
        Files.write(data.resolve("files").resolve(fileName), bytes);
        return version;
    }

    private static String project(String id, String slug, String title) {
        JsonObject project = new JsonObject();
        project.addProperty("id", id);
        project.addProperty("slug", slug);
        project.addProperty("title", title);
        project.addProperty("description", title + " does things");
        project.addProperty("project_type", "mod");
        return project.toString();
    }

    /**
     * Turns the given strings, in order, into a JSON array.
     */
    private static JsonArray strings(String... values) {
        JsonArray array = new JsonArray();
        List.of(values).forEach(array::add);
        return array;
    }

    /** A jar holding only a fabric.mod.json. */
    static byte[] jar(String id, String version) {
        // The zip is built in memory; closing it at the end of the try writes the zip's closing
        // records, which is why toByteArray is only read afterwards.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("fabric.mod.json"));
            zip.write(("{\"schemaVersion\": 1, \"id\": \"" + id + "\", \"version\": \"" + version + "\"}").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException e) {
            // Rethrown unchecked so the method can initialize static fields.
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    static String sha1(byte[] bytes) {
        try {
            // Gives the 20-byte digest as 40 lowercase hex characters, the form stored under
            // hashes.sha1.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits up to ten seconds for a background load or install. */
    static void await(BooleanSupplier done, String what) throws InterruptedException {
        // Up to 200 polls 50 ms apart, about ten seconds in all, returning as soon as the
        // condition holds.
        for (int i = 0; i < 200; i++) {
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        // fail throws, so a timeout ends the test with the name of what was awaited.
        fail("Timed out waiting for " + what);
    }
}
