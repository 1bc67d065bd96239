/*
 * Tests saving and loading a Config through a JSON file in a temporary folder. Settings holds one
 * field per stored option kind and builds a config whose getters and setters read and write those
 * fields. A save from one Settings and a load into a fresh one can then be checked by comparing
 * plain fields. The cases cover a full round trip, two configs sharing one file, missing or
 * cut-off files, single bad values, and a value stored under another category and group.
 */
package main.walksy.lib.api.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import main.walksy.lib.api.config.option.Category;
import main.walksy.lib.api.config.option.OptionGroup;
import main.walksy.lib.api.config.option.Options;
import main.walksy.lib.api.config.value.WLColor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConfigTest {

    /**
     * Two constants for the enum option; the odd-value test writes a name that is neither.
     */
    enum Mode { FAST, SLOW }

    /**
     * JUnit injects a new temporary directory here, and removes it after the test, so every file
     * the tests write lives only inside it.
     */
    @TempDir
    Path dir;

    // A mod's settings, held in fields as a mod holds them.
    private static final class Settings {
        /**
         * Each starting value equals the default passed to its option below, so a load that keeps
         * defaults leaves the field as it was, and tests can assert count is still 3.
         */
        boolean flag;
        int count = 3;
        float speed = 0.5f;
        String name = "Steve";
        Mode mode = Mode.FAST;
        List<String> words = List.of("a");
        WLColor tint = new WLColor(1, 2, 3);

        Config config(Path file, String category, boolean shared) {
            // Every option sits in one group named "General". The button stores no value, so the
            // round trip compares only the seven valued fields.
            OptionGroup group = OptionGroup.builder("General")
                    .option(Options.ofBoolean("Flag", () -> flag, false, v -> flag = v).build())
                    .option(Options.ofNumber("Count", () -> count, 3, v -> count = v).build())
                    .option(Options.ofNumber("Speed", () -> speed, 0.5f, v -> speed = v).build())
                    .option(Options.ofString("Name", () -> name, "Steve", v -> name = v).build())
                    .option(Options.ofEnum("Mode", () -> mode, Mode.FAST, v -> mode = v, Mode.class).build())
                    .option(Options.ofStringList("Words", () -> words, List.of("a"), v -> words = v).build())
                    .option(Options.ofColor("Tint", () -> tint, new WLColor(1, 2, 3), v -> tint = v).build())
                    .option(Options.ofButton("Go", () -> {}).build())
                    .build();
            Config.Builder builder = Config.builder().path(file).category(Category.builder(category).group(group).build());
            // sharedFile is applied only when asked, so one helper builds both the single-file and
            // the shared-file configs.
            return (shared ? builder.sharedFile() : builder).build();
        }
    }

    @Test
    void savedValuesOfEveryStoredKindLoadBackEqual() {
        Path file = dir.resolve("mod.json");
        Settings saved = new Settings();
        // Every saved value differs from its default, so a match after loading can only come from
        // the file.
        saved.flag = true;
        saved.count = 7;
        saved.speed = 0.75f;
        saved.name = "Alex";
        saved.mode = Mode.SLOW;
        saved.words = List.of("x", "y");
        // The four-argument colour also sets alpha, so alpha has to survive the file as well; the
        // comparison relies on WLColor equality.
        saved.tint = new WLColor(9, 8, 7, 6);
        saved.config(file, "Main", false).save();

        Settings loaded = new Settings();
        // A fresh Settings starts at the defaults, so only load can move its fields.
        loaded.config(file, "Main", false).load();
        assertEquals(List.of(true, 7, 0.75f, "Alex", Mode.SLOW, List.of("x", "y"), new WLColor(9, 8, 7, 6)),
                List.of(loaded.flag, loaded.count, loaded.speed, loaded.name, loaded.mode, loaded.words, loaded.tint));
    }

    @Test
    void configsSharingAFileKeepEachOthersCategories() {
        Path file = dir.resolve("shared.json");
        Settings first = new Settings();
        first.count = 8;
        first.config(file, "First", true).save();
        Settings second = new Settings();
        second.count = 9;
        // The second save writes the same file under another category; the first category must
        // still be there afterwards.
        second.config(file, "Second", true).save();

        Settings loadedFirst = new Settings();
        loadedFirst.config(file, "First", true).load();
        Settings loadedSecond = new Settings();
        loadedSecond.config(file, "Second", true).load();
        assertEquals(8, loadedFirst.count);
        assertEquals(9, loadedSecond.count);
    }

    @Test
    void aBrokenOrMissingFileKeepsTheDefaults() throws IOException {
        Settings missing = new Settings();
        // No file exists at this path, so load has nothing to read.
        missing.config(dir.resolve("none.json"), "Main", false).load();
        Path file = dir.resolve("broken.json");
        // The JSON stops after "categories":, so it cannot be parsed.
        Files.writeString(file, "{ \"format\": 2, \"categories\": ");
        Settings broken = new Settings();
        broken.config(file, "Main", false).load();
        assertEquals(3, missing.count);
        assertEquals(3, broken.count);
    }

    @Test
    void anUnknownEnumNameOrAWrongTypeKeepsOnlyThatDefault() throws IOException {
        Path file = dir.resolve("odd.json");
        // Mode is not a constant of Mode, and Count is a string where a number is expected, while
        // Flag is valid. Flag becoming true shows the rest of the file still loads.
        Files.writeString(file, """
                {"format": 2, "categories": {"Main": {"groups": {"General": {"options":
                    {"Mode": "TURBO", "Count": "many", "Flag": true}}}}}}""");
        Settings settings = new Settings();
        settings.config(file, "Main", false).load();
        assertEquals(Mode.FAST, settings.mode);
        assertEquals(3, settings.count);
        assertTrue(settings.flag);
    }

    @Test
    void aValueSavedUnderAnotherGroupIsStillFound() throws IOException {
        Path file = dir.resolve("moved.json");
        // Count is stored under category "Old" and group "Misc", while the config only has Main
        // and General; the load still finds 6.
        Files.writeString(file, """
                {"format": 2, "categories": {"Old": {"groups": {"Misc": {"options": {"Count": 6}}}}}}""");
        Settings settings = new Settings();
        settings.config(file, "Main", false).load();
        assertEquals(6, settings.count);
    }
}
