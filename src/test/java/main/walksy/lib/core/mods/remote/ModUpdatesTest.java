/*
 * Tests update checks and installs against the data served by StandInModrinthData. The check picks
 * the newest version for this game version, not the newest overall. An install writes the new jar
 * into the temp mods folder and renames the old one, and a later sweep deletes it. A wrong SHA-1
 * fails without touching the mods folder and can be retried. A library with no jar in the mods
 * folder is blocked. Checks and installs run in the background, so each step waits with await.
 */
package main.walksy.lib.core.mods.remote;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModUpdatesTest extends StandInModrinthData {

    /**
     * Runs a full check with a no-op callback and waits until the library's entry reports it is
     * outdated; a check that never finds a newer version times out after about ten seconds.
     */
    private ModUpdate checkedLibrary(ModUpdates updates) throws InterruptedException {
        ModUpdate library = updates.library();
        updates.checkAll(update -> {
        });
        await(library::isOutdated, "the update check");
        return library;
    }

    @Test
    void anOutdatedModIsFoundForThisGameVersion() throws InterruptedException {
        ModUpdate library = checkedLibrary(new ModUpdates());
        // 100.0.0 is newer but only for 1.8.9.
        assertEquals("99.0.0", library.latestVersion());
        // The served changelog begins with the heading Fixes, and that text is what the check must
        // report.
        assertEquals("Fixes", library.changelog());
    }

    @Test
    void anInstallIsWrittenToTheModsFolderAndTheOldJarSweptAtTheNextStart() throws Exception {
        // A 1.0.0 jar in the temp mods folder places the installed library inside that folder,
        // which is what keeps blockedReason null here, unlike in
        // aModOutsideTheModsFolderCannotBeInstalled.
        Path old = mods.resolve("walksylib-1.0.0.jar");
        Files.write(old, jar("walksylib", "1.0.0"));
        ModUpdates updates = new ModUpdates();
        ModUpdate library = checkedLibrary(updates);
        assertNull(library.blockedReason());

        library.installLatest();
        await(() -> library.installState() != ModUpdate.Install.DOWNLOADING, "the install");
        // The third argument puts the install error into the failure message.
        assertEquals(ModUpdate.Install.DONE, library.installState(), library.installError());
        assertArrayEquals(LIBRARY_JAR, Files.readAllBytes(mods.resolve("walksylib-99.0.0.jar")));
        assertFalse(Files.exists(old), "the loader must not see two copies");
        // The old jar is renamed with a .superseded suffix instead of being deleted straight away.
        Path superseded = mods.resolve("walksylib-1.0.0.jar.superseded");
        assertTrue(Files.exists(superseded));

        // Stands for the next start: the sweep runs in the background for the tracked ids, removes
        // the superseded file and keeps the new jar.
        SupersededJars.sweepAsync(updates.trackedIds());
        await(() -> !Files.exists(superseded), "the sweep");
        assertTrue(Files.exists(mods.resolve("walksylib-99.0.0.jar")));
    }

    @Test
    void aDownloadWithTheWrongSha1FailsAndCanBeTriedAgain() throws Exception {
        // Overwrites the served jar with a single zero byte, so its SHA-1 no longer matches the
        // hash written into the version JSON.
        Path served = data.resolve("files/walksylib-99.0.0.jar");
        Files.write(served, new byte[1]);
        Path old = mods.resolve("walksylib-1.0.0.jar");
        Files.write(old, jar("walksylib", "1.0.0"));
        ModUpdate library = checkedLibrary(new ModUpdates());

        library.installLatest();
        await(() -> library.installState() != ModUpdate.Install.DOWNLOADING, "the install");
        assertEquals(ModUpdate.Install.FAILED, library.installState());
        assertTrue(library.installError().contains("SHA-1"), library.installError());
        // After the failure neither the new jar exists nor has the old jar been renamed.
        assertFalse(Files.exists(mods.resolve("walksylib-99.0.0.jar")));
        assertTrue(Files.exists(old));

        // The banner's "Try Again", once the right file is served.
        Files.write(served, LIBRARY_JAR);
        // installLatest may be called again after FAILED; the version data, and so the expected
        // hash, are unchanged, and only the served bytes now match.
        library.installLatest();
        await(() -> library.installState() != ModUpdate.Install.DOWNLOADING, "the second install");
        assertEquals(ModUpdate.Install.DONE, library.installState(), library.installError());
    }

    @Test
    void aModOutsideTheModsFolderCannotBeInstalled() throws InterruptedException {
        // No jar is written to the mods folder in this test, so the check must return a blocking
        // reason.
        ModUpdate library = checkedLibrary(new ModUpdates());
        assertTrue(library.blockedReason() != null);
        // A blocked install does not start, so the state is still NONE with no wait needed.
        library.installLatest();
        assertEquals(ModUpdate.Install.NONE, library.installState());
    }

    @Test
    void anUnknownProjectIsA404AndADownServerAnError() {
        // The served data has no project file for ghost, so the request gets a 404, and the
        // exception message must carry that status.
        IOException missing = assertThrows(IOException.class, () -> ModrinthApi.projectVersions("ghost"));
        assertTrue(missing.getMessage().contains("404"), missing.getMessage());

        // With the server stopped the connection itself fails, which must also surface as an
        // IOException.
        server.stop(0);
        assertThrows(IOException.class, ModrinthApi::authorProjects);
    }
}
