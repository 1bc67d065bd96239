/*
 * Checks which option changes reach the session change list in WalksyLib's logger, which the Logs
 * page shows. That list is shared by the whole test run, so each test records its size first and
 * reads only the entries added after that point.
 */
package main.walksy.lib.api.config.option;

import java.nio.file.Path;
import java.util.List;

import main.walksy.lib.api.config.Config;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.utils.log.InternalLog;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OptionChangeLoggerTest {

    /**
     * A view of the entries from index before to the end, which are this test's own.
     */
    private static List<InternalLog> changesSince(int before) {
        List<InternalLog> changes = WalksyLib.getLogger().changes();
        return changes.subList(before, changes.size());
    }

    @Test
    void aChangeAndAResetAreListedButLoadingIsNot(@TempDir Path dir) {
        int[] count = {3};
        Option<Integer> option = Options.ofNumber("Count", () -> count[0], 3, v -> count[0] = v).build();
        // Size sits only on page "A" of a page option, so an option inside a page is listed too.
        Option<Integer> paged = Options.ofNumber("Size", () -> count[0], 3, v -> count[0] = v).build();
        Config config = Config.builder().path(dir.resolve("mod.json"))
                .category(Category.builder("Main").group(OptionGroup.builder("General").option(option).option(
                        Options.ofPage("Mode", () -> "A", "A", v -> { }).page("A", List.of(paged)).build()).build()).build())
                .build();
        int before = WalksyLib.getLogger().changes().size();

        // Setting 4 and then 5 gives one entry, "Count: 5", whose detail still reads "was 3": a
        // timestamp, the path Main > General, then the earlier value.
        option.setValue(4);
        option.setValue(5);
        config.save();
        paged.setValue(6);
        option.reset();
        // Loading puts back the saved 5, which count[0] == 5 confirms, and adds no entry.
        config.load();

        List<InternalLog> changes = changesSince(before);
        assertEquals(List.of("Count: 5", "Size: 6", "Count: 3"), changes.stream().map(InternalLog::summary).toList());
        assertTrue(changes.get(0).detail().matches("\\[..:..:..] Main > General \\(was 3\\)"));
        assertFalse(changes.get(0).library());
        assertEquals(5, count[0]);
    }

    @Test
    void onlyRealChangesOfSettingsAreListedAndLibraryPagesAreMarked() {
        // Both options share one boolean, so setting Loose changes what Glow reads.
        boolean[] on = {false};
        Option<Boolean> library = Options.ofBoolean("Glow", () -> on[0], false, v -> on[0] = v).build();
        // The built category is discarded; wrapping Glow in a library category is enough for its
        // entries to be marked library.
        Category.builder("Appearance").library().group(OptionGroup.builder("Look").option(library).build()).build();
        Option<Boolean> loose = Options.ofBoolean("Loose", () -> on[0], false, v -> on[0] = v).build();
        int before = WalksyLib.getLogger().changes().size();

        // Glow is already false, so this is no real change. Loose then flips the shared value to
        // true, but it belongs to no category and is not listed. The second Glow set, true to
        // false, gives the only entry, "was On".
        library.setValue(false);
        loose.setValue(true);
        library.setValue(false);

        List<InternalLog> changes = changesSince(before);
        assertEquals(List.of("Glow: Off"), changes.stream().map(InternalLog::summary).toList());
        assertTrue(changes.get(0).library());
        assertTrue(changes.get(0).detail().contains("was On"));
    }
}
