/*
 * Tests Changelog against the data served by StandInModrinthData. A successful load lists releases
 * newest first and feeds the changelog config page. A load that fails while the server is down
 * ends FAILED and succeeds on refresh once the server is back.
 */
package main.walksy.lib.core.mods.remote;

import java.util.List;

import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.config.internal.ChangelogConfig;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class ChangelogTest extends StandInModrinthData {

    @Test
    void theChangelogIsLoadedNewestFirstAndListedOnItsPage() throws InterruptedException {
        Changelog changelog = WalksyLib.getInstance().getChangelog();
        // The load runs in the background, so the state is polled with await before any release is
        // read.
        changelog.refresh();
        await(() -> changelog.state() == Changelog.State.LOADED, "the changelog");

        List<Changelog.Release> releases = changelog.releases();
        // 100.0.0 is dated a year after 99.0.0 and comes first even though it targets only 1.8.9.
        assertEquals(List.of("100.0.0", "99.0.0"), releases.stream().map(Changelog.Release::versionNumber).toList());
        assertEquals(List.of("1.8.9"), releases.get(0).gameVersions());
        // The served 99.0.0 changelog, a Fixes heading and one bullet, is expected to become two
        // notes with opposite flags.
        assertEquals(List.of(new ChangelogConfig.Note("Fixes", true, false), new ChangelogConfig.Note("Faster panel in 99.0.0", false, true)),
                new ChangelogConfig().notes(releases.get(1).changelog()));
        assertEquals("https://modrinth.com/mod/walksylib/version/WLIB-99", changelog.versionUrl(releases.get(1)));
        assertEquals(List.of("100.0.0 (Release)", "99.0.0 (Release)"),
                new ChangelogConfig().config().options().map(Option::getName).toList());
    }

    @Test
    void aChangelogThatCannotReachModrinthFailsAndTriesAgain() throws Exception {
        // Stopping the shared server first means a new Changelog cannot connect, so ensureLoaded
        // must end FAILED with a non-empty error.
        server.stop(0);
        Changelog changelog = new Changelog();
        changelog.ensureLoaded();
        await(() -> changelog.state() == Changelog.State.FAILED, "the failure");
        assertFalse(changelog.error().isEmpty());

        // startModrinth rewrites the data and starts a new server on a fresh port and updates the
        // URL property, so the retry reaches it.
        startModrinth();
        changelog.refresh();
        await(() -> changelog.state() == Changelog.State.LOADED, "the retry");
        assertEquals(2, changelog.releases().size());
    }
}
