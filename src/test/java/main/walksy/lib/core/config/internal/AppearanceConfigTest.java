/*
 * Checks that AppearanceConfig reads its Appearance page from the library's shared walksylib.json
 * and writes it back without dropping the file's other categories. The walksylib.gameDir property,
 * set before each test and cleared after it, points PathUtils at a JUnit temp folder, so the file
 * sits under that folder's config/WalksyLib. The test writes the file first, then calls config()
 * and save() on a fresh AppearanceConfig, and only then reads the values.
 */
package main.walksy.lib.core.config.internal;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import main.walksy.lib.api.config.PathUtils;
import main.walksy.lib.core.gui.style.UiStyle;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AppearanceConfigTest {

    private static final String GAME_DIR = "walksylib.gameDir";

    @TempDir
    Path game;

    @BeforeEach
    void pointTheLoaderAtATempGame() {
        System.setProperty(GAME_DIR, game.toString());
    }

    @AfterEach
    void restoreTheGameDir() {
        System.clearProperty(GAME_DIR);
    }

    @Test
    void theAppearancePageLoadsFromAndSavesToTheLibrarysSharedFile() throws IOException {
        Path file = PathUtils.ofLibraryDir("walksylib");
        assertEquals(game.resolve("config/WalksyLib/walksylib.json"), file);
        Files.writeString(file, """
                {"format": 2, "categories": {
                  "Key Binds": {"groups": {}},
                  "Appearance": {"groups": {
                    "Layout": {"options": {"Style": "MINECRAFT", "UI Scale": 1.25, "Sidebar Categories": true}},
                    "Glass": {"options": {"Blur": 50}}}}}}""");

        AppearanceConfig appearance = new AppearanceConfig();
        appearance.config();
        appearance.save();

        // Without an open panel the style applies at once.
        assertEquals(UiStyle.MINECRAFT, appearance.targetStyle());
        assertEquals(1.25f, appearance.uiScale());
        assertTrue(appearance.sidebarCategories());
        assertEquals(24, appearance.blurRadius(48, 0));
        JsonObject categories = JsonParser.parseString(Files.readString(file)).getAsJsonObject().getAsJsonObject("categories");
        // AppearanceConfig reads nothing from Key Binds here, yet that category must still be in
        // the saved file, so save keeps the other pages of the shared file.
        assertTrue(categories.has("Key Binds") && categories.has("Appearance"));
    }
}
