/*
 * Checks that HudSpaces saves HUD placements to config/WalksyLib/hud.json under a temp game folder
 * and reads them back. Each test registers the test mod's config on a HudSpaces, takes its first
 * space as the clock, changes it, marks the spaces dirty and saves; a reload uses a fresh
 * HudSpaces. The clock's space is reached through the test mod's option, so it carries over
 * between tests, and the after-each step puts its anchor back to 0.5, 0.5 with zero offsets.
 */
package main.walksy.lib.core.hud;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import main.walksy.lib.core.mods.TestMod;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HudSpacesTest {

    private static final String ID = "wltestmod:Clock";

    @TempDir
    Path game;
    private Path file;

    @BeforeEach
    void pointTheLoaderAtATempGame() {
        System.setProperty("walksylib.gameDir", game.toString());
        file = game.resolve("config").resolve("WalksyLib").resolve("hud.json");
    }

    @AfterEach
    void putClockBack() {
        System.clearProperty("walksylib.gameDir");
        TestMod.CONFIG.options().map(option -> option.getHudSpace()).filter(Objects::nonNull).findFirst().orElseThrow()
                .setAnchored(0.5f, 0.5f, 0f, 0f);
    }

    private static HudSpace clock(HudSpaces spaces) {
        spaces.registerFrom("wltestmod", TestMod.CONFIG);
        // Takes index 0, the first space the test mod's config yields.
        return spaces.all().get(0);
    }

    @Test
    void aHudPlacementIsSavedAndLoadedBack() {
        HudSpaces spaces = new HudSpaces();
        HudSpace clock = clock(spaces);
        assertEquals(ID, clock.id());
        clock.setAnchored(1f, 0f, -4f, 6f);
        clock.setScale(1.5f);
        // Each test marks the spaces dirty before it saves.
        spaces.markDirty();
        spaces.save();

        // What the next start sees: the same element, back at its default, placed from the file.
        clock.setAnchored(0.5f, 0.5f, 0f, 0f);
        HudSpace loaded = clock(new HudSpaces());
        assertEquals(1f, loaded.anchorX());
        assertEquals(0f, loaded.anchorY());
        assertEquals(-4f, loaded.offsetX());
        assertEquals(6f, loaded.offsetY());
        assertEquals(1.5f, loaded.scale());
        // Scale goes back to 1 so the shared clock does not carry 1.5 into other tests;
        // putClockBack resets only the anchor and offsets.
        loaded.setScale(1f);
    }

    @Test
    void aLegacyFractionAndAnUnloadedModsPlacementSurviveASave() throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, """
                {"wltestmod:Clock": {"x": 0.25, "y": 0.75}, "gone:Widget": {"anchorX": 0, "anchorY": 1, "offsetX": 3, "offsetY": 0}}""");
        HudSpaces spaces = new HudSpaces();
        HudSpace clock = clock(spaces);
        assertTrue(clock.isLegacy());
        assertEquals(0.25f, clock.legacyX());
        assertEquals(0.75f, clock.legacyY());

        spaces.markDirty();
        spaces.save();
        JsonObject saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        // The legacy fractions are written back as x and y, not converted, and the unknown entry
        // is kept.
        assertEquals(0.25f, saved.getAsJsonObject(ID).get("x").getAsFloat());
        assertEquals(0.75f, saved.getAsJsonObject(ID).get("y").getAsFloat());
        assertEquals(3f, saved.getAsJsonObject("gone:Widget").get("offsetX").getAsFloat());
    }

    @Test
    void aPlacementAtItsDefaultIsNotWritten() throws IOException {
        HudSpaces spaces = new HudSpaces();
        clock(spaces);
        spaces.markDirty();
        spaces.save();
        // After only registering and saving, the clock sits at its default, so the file has no key
        // for it.
        assertFalse(JsonParser.parseString(Files.readString(file)).getAsJsonObject().has(ID));
    }
}
