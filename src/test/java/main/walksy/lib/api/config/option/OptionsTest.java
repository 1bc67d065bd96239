/*
 * Unit tests of options built through Options. They cover hiding by availability, resetting to a
 * copy of the default, a page list keeping each page's options across renames and removals, and a
 * page selector showing the page its getter names.
 */
package main.walksy.lib.api.config.option;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import main.walksy.lib.api.config.value.WLColor;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OptionsTest {

    @Test
    void hiddenOptionsAreNotShownWhileUnavailable() {
        boolean[] on = {false};
        // With HIDE, the option can be hidden. isShown follows the supplier on each call, so
        // flipping on[0] shows it without rebuilding.
        Option<String> option = Options.ofString("Name", () -> "x", "x", v -> {})
                .availability(() -> on[0], "Turn it on", AvailabilityMode.HIDE).build();
        assertTrue(option.canHide());
        assertFalse(option.isShown());
        on[0] = true;
        assertTrue(option.isShown());
    }

    @Test
    void resetSetsAFreshCopyOfTheDefault() {
        WLColor initial = new WLColor(255, 0, 0);
        WLColor[] value = {new WLColor(0, 0, 255)};
        Option<WLColor> tint = Options.ofColor("Tint", () -> value[0], initial, v -> value[0] = v).build();
        // Reset stores an equal but separate WLColor, so later edits to the value cannot change
        // the default; hasChanged is then false.
        tint.reset();
        assertEquals(initial, value[0]);
        assertNotSame(initial, value[0]);
        assertFalse(tint.hasChanged());
    }

    @Test
    void aPageListKeepsEachPageAcrossRenamesAndDropsRemovedOnes() {
        List<String> names = new ArrayList<>(List.of("Red", "Blue"));
        List<String> events = new ArrayList<>();
        // The getter returns the live names list, which the test edits before each renamePage or
        // removePage call. options builds one Glow option per page name.
        Option<List<String>> teams = Options.ofPageList("Teams", () -> names, List.of(), v -> {})
                .options(team -> List.of(Options.ofBoolean(team + " glow", () -> true, true, v -> {}).build()))
                .onRenamed((from, to) -> events.add(from + ">" + to))
                .onRemoved(team -> events.add("-" + team))
                .build();
        // The Red page's option list is captured before the rename, to check it is the same object
        // afterwards.
        Map<String, List<Option<?>>> pages = teams.getPages();
        List<Option<?>> red = pages.get("Red");
        teams.setActivePageId("Red");

        names.set(0, "Green");
        // The page keeps its option list under the new name, and the active page id follows it to
        // Green.
        teams.renamePage("Red", "Green");
        assertSame(red, teams.getPages().get("Green"));
        assertEquals("Green", teams.getActivePageId());
        assertSame(red, teams.getActivePageOptions());

        names.remove("Blue");
        teams.removePage("Blue");
        assertEquals(List.of("Green"), List.copyOf(teams.getPages().keySet()));
        // Each callback fires once, in call order.
        assertEquals(List.of("Red>Green", "-Blue"), events);
        // A page list with no active page set reports a null active page id.
        assertNull(Options.ofPageList("Names", () -> names, List.of(), v -> {}).build().getActivePageId());
    }

    @Test
    void aPageSelectorShowsTheOptionsOfTheSelectedPage() {
        Option<?> fast = Options.ofBoolean("Fast", () -> true, true, v -> {}).build();
        String[] page = {"b"};
        // The getter returns "b" while the default is "a". Pages keep their insertion order a, b,
        // and the active page follows the getter.
        Option<String> selector = Options.ofPage("Mode", () -> page[0], "a", v -> page[0] = v)
                .page("a", List.of()).page("b", List.of(fast)).build();
        assertEquals(List.of("a", "b"), List.copyOf(selector.getPages().keySet()));
        assertEquals(List.of(fast), selector.getActivePageOptions());
    }
}
