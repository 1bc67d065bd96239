/*
 * Checks FavoriteColors persistence under a temp game folder set through walksylib.gameDir: a
 * second instance must read what the first one stored, and an unparsable favorite_colors file must
 * give an empty list.
 */
package main.walksy.lib.core.config.serialization;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import main.walksy.lib.api.config.PathUtils;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class FavoriteColorsTest {

    @TempDir
    Path game;

    @BeforeEach
    void useTempGameDir() {
        System.setProperty("walksylib.gameDir", game.toString());
    }

    @AfterEach
    void clearTheGameDir() {
        System.clearProperty("walksylib.gameDir");
    }

    @Test
    void favouritesSurviveARestartUpToWhatThePickerShows() {
        FavoriteColors favorites = new FavoriteColors();
        for (int i = 0; i <= 12; i++) favorites.add(0xFF000000 | i);
        favorites.remove(0xFF00000C);
        favorites.add(0xFF000005);
        // Trace: adding 0 to 12 puts the newest first, removing 12 leaves 11 down to 0, and
        // re-adding 5 moves it to the front; the list is expected to hold ten, so 1 and 0 fall
        // off.
        List<Integer> expected = List.of(5, 11, 10, 9, 8, 7, 6, 4, 3, 2).stream().map(i -> 0xFF000000 | i).toList();
        assertEquals(expected, favorites.get());
        assertEquals(expected, new FavoriteColors().get());
    }

    @Test
    void aBrokenFileStartsEmpty() throws Exception {
        Files.writeString(PathUtils.ofLibraryDir("favorite_colors"), "{not a list");
        assertEquals(List.of(), new FavoriteColors().get());
    }
}
