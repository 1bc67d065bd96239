package main.walksy.lib.api.config.option;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import main.walksy.lib.api.config.Config;
import main.walksy.lib.api.config.value.CroppedTexture;
import main.walksy.lib.api.config.value.ItemInventory;
import main.walksy.lib.api.config.value.ModLinks;
import main.walksy.lib.api.config.value.PixelGridAnimation;
import main.walksy.lib.api.config.value.Preview;
import main.walksy.lib.api.config.value.WLColor;
import main.walksy.lib.api.config.value.WLKeyMapping;
import main.walksy.lib.api.hud.HudElement;
import main.walksy.lib.core.render.WLGraphics2D;

import net.minecraft.class_2960;
import net.minecraft.class_3675;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OptionsTest {

    enum Mode { FAST, SLOW }

    private static final HudElement ELEMENT = new HudElement() {
        @Override public void render(WLGraphics2D graphics, float x, float y, float scale, boolean editing) {}
        @Override public float width(float scale) { return 10; }
        @Override public float height(float scale) { return 10; }
    };

    @Test
    void aConfigBuiltFromEveryFactoryGivesEachRowItsTypeValueAndSettings() {
        Warning warning = new Warning("Sure?", "It is loud", null, null);
        Option<Boolean> flag = Options.ofBoolean("Flag", () -> true, false, v -> {})
                .warning(warning).description(OptionDescription.ofText(() -> "A flag")).build();
        Option<Integer> count = Options.ofNumber("Count", () -> 3, 5, v -> {}).range(1, 9).build();
        Option<String> name = Options.ofString("Name", () -> "x", "x", v -> {})
                .availability(() -> false, "Needs Flag", AvailabilityMode.GRAY_OUT).build();
        class_2960 id = class_2960.method_60655("walksylib", "icon");
        List<Option<?>> rest = List.of(
                Options.ofStringList("Words", List::of, List.of(), v -> {}).build(),
                Options.ofSelectionList("Picks", List::of, List.of(), v -> {}, () -> List.of("a")).build(),
                Options.ofColor("Tint", () -> new WLColor(1, 2, 3), new WLColor(1, 2, 3), v -> {}).build(),
                Options.ofEnum("Mode", () -> Mode.FAST, Mode.FAST, v -> {}, Mode.class).build(),
                Options.ofButton("Go", () -> {}).build(),
                Options.ofHudSpace("Hud", ELEMENT).build(),
                Options.ofTexture("Texture", () -> id, id, v -> {}).build(),
                Options.ofCroppedTexture("Crop", () -> CroppedTexture.NONE, CroppedTexture.NONE, v -> {}).build(),
                Options.ofInventory("Kit", ItemInventory::new, new ItemInventory(), v -> {}).build(),
                Options.ofPixelGridAnimation("Pixels", PixelGridAnimation::new, new PixelGridAnimation(), v -> {}).build(),
                Options.ofPage("Page", () -> "a", "a", v -> {}).build(),
                Options.ofPageList("Pages", List::of, List.of(), v -> {}).build(),
                Options.ofPreview("Preview", canvas -> {}).build(),
                Options.ofModLinks("Links").build(),
                Options.ofKeybind("Key", WLKeyMapping.detached(class_3675.field_16237)).build());
        OptionGroup.Builder group = OptionGroup.builder("All").option(flag).option(count).option(name);
        rest.forEach(group::option);
        Config config = Config.builder().category(Category.builder("Main").group(group.build()).build()).build();

        List<Class<?>> types = config.options().<Class<?>>map(Option::getType).toList();
        assertEquals(List.of(Boolean.class, Integer.class, String.class, List.class, List.class, WLColor.class,
                Mode.class, Runnable.class, Runnable.class, class_2960.class, CroppedTexture.class, ItemInventory.class,
                PixelGridAnimation.class, String.class, List.class, Preview.class, ModLinks.class, WLKeyMapping.class), types);
        assertSame(warning, flag.getWarning());
        assertEquals("A flag", flag.getDescription().getText().get());
        assertTrue(flag.hasChanged());
        assertEquals(9, count.getMax());
        assertTrue(count.hasChanged());
        assertFalse(name.isAvailable());
        assertTrue(name.isShown());
        assertEquals("Needs Flag", name.getAvailabilityHelper());
        assertSame(ELEMENT, rest.get(5).getHudElement());
        assertTrue(rest.get(10).isPageSelector() && rest.get(11).isPageList());
        assertFalse(rest.get(4).canReset());
    }

    @Test
    void hiddenOptionsAreNotShownWhileUnavailable() {
        boolean[] on = {false};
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
        tint.reset();
        assertEquals(initial, value[0]);
        assertNotSame(initial, value[0]);
        assertFalse(tint.hasChanged());
    }

    @Test
    void aPageListKeepsEachPageAcrossRenamesAndDropsRemovedOnes() {
        List<String> names = new ArrayList<>(List.of("Red", "Blue"));
        List<String> events = new ArrayList<>();
        Option<List<String>> teams = Options.ofPageList("Teams", () -> names, List.of(), v -> {})
                .options(team -> List.of(Options.ofBoolean(team + " glow", () -> true, true, v -> {}).build()))
                .onRenamed((from, to) -> events.add(from + ">" + to))
                .onRemoved(team -> events.add("-" + team))
                .build();
        Map<String, List<Option<?>>> pages = teams.getPages();
        List<Option<?>> red = pages.get("Red");
        teams.setActivePageId("Red");

        names.set(0, "Green");
        teams.renamePage("Red", "Green");
        assertSame(red, teams.getPages().get("Green"));
        assertEquals("Green", teams.getActivePageId());
        assertSame(red, teams.getActivePageOptions());

        names.remove("Blue");
        teams.removePage("Blue");
        assertEquals(List.of("Green"), List.copyOf(teams.getPages().keySet()));
        assertEquals(List.of("Red>Green", "-Blue"), events);
        assertNull(Options.ofPageList("Names", () -> names, List.of(), v -> {}).build().getActivePageId());
    }

    @Test
    void aPageSelectorShowsTheOptionsOfTheSelectedPage() {
        Option<?> fast = Options.ofBoolean("Fast", () -> true, true, v -> {}).build();
        String[] page = {"b"};
        Option<String> selector = Options.ofPage("Mode", () -> page[0], "a", v -> page[0] = v)
                .page("a", List.of()).page("b", List.of(fast)).build();
        assertEquals(List.of("a", "b"), List.copyOf(selector.getPages().keySet()));
        assertEquals(List.of(fast), selector.getActivePageOptions());
    }
}
