/*
 * Boots the whole game with the example mod in a temporary game folder and drives it through
 * scripted console input read from stdin. Before starting, it writes a config file that sets only
 * Label. Afterwards it checks three things: WalksyLib registered the example's Config instance,
 * the file's value was loaded, and the key press and that value were written back when the game
 * stopped.
 */
package example.walksylib;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.mods.remote.ModrinthApi;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import walksylib.standin.modrinth.StandInModrinth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

class ExampleModTest {

    @TempDir
    Path game;

    @Test
    void theGameStartsWithTheExampleLoadsItsConfigAndSavesItOnStop() throws Exception {
        // Set before anything touches FabricLoader, which reads the game folder from it.
        System.setProperty("walksylib.gameDir", game.toString());
        Path file = game.resolve("config").resolve("walksylib_example.json");
        Files.createDirectories(file.getParent());
        // Only Label is set, so every other option keeps its default; Label shows that load ran.
        Files.writeString(file, "{\"format\": 2, \"categories\": {\"General\": {\"options\": {\"Label\": \"From the file\"}}}}");
        // The update checks ask a stand-in Modrinth that knows no projects.
        HttpServer modrinth = StandInModrinth.start(Files.createDirectories(game.resolve("modrinth")), 0);
        // Port 0 lets the system pick a free port, which is read back here so the update checks
        // reach the local server.
        System.setProperty(ModrinthApi.URL_PROPERTY, "http://127.0.0.1:" + modrinth.getAddress().getPort() + "/v2");
        // Stdin is swapped for the script and restored in finally, so later code reads the real
        // stream again.
        InputStream stdin = System.in;
        try {
            // Open the panel, close it (Esc; it goes on the next tick), then press the example's key (B): it hides the box.
            System.setIn(new ByteArrayInputStream("/walksylib\ntick\nkey 256\ntick\nkey 66\ntick\nquit\n".getBytes(StandardCharsets.UTF_8)));
            Main.main(new String[0]);
        } finally {
            System.setIn(stdin);
            modrinth.stop(0);
        }

        // assertSame checks that WalksyLib holds the very Config that the Settings entrypoint
        // returns, found by the mod's Fabric id.
        assertSame(ExampleMod.CONFIG, WalksyLib.getInstance().getModEntryPointList().getMods().stream()
                .filter(mod -> mod.getContainer() != null && mod.getContainer().getMetadata().getId().equals("walksylib_example"))
                .findFirst().orElseThrow().getConfig());
        assertEquals("From the file", ExampleMod.label);
        JsonObject saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject()
                .getAsJsonObject("categories").getAsJsonObject("General").getAsJsonObject("options");
        // Show Box defaults to true, so false here means the B press toggled it and stopping the
        // game saved the file.
        assertFalse(saved.get("Show Box").getAsBoolean());
        assertEquals("From the file", saved.get("Label").getAsString());
    }
}
