/*
 * Drives the WalksyLib panel, the HUD editor and key capture through GLFW input calls on a client
 * window, then checks the test mod's fields, the saved JSON and widget state. One client is made
 * ready once for the whole class. Each test opens a screen, feeds mouse and key events to the
 * client's handlers, and runs frames so queued tasks and animations settle before it asserts.
 * Widgets are found among the panel's children, and private fields are read by reflection where
 * there is no accessor. After each test, method_1507 gets null and every TestMod option is reset,
 * so no test sees another's changes.
 */
package main.walksy.lib.core.gui;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import javax.imageio.ImageIO;

import main.walksy.lib.StandInClient;
import main.walksy.lib.api.config.Config;
import main.walksy.lib.api.config.option.Option;
import main.walksy.lib.api.config.value.WLKeyMapping;
import main.walksy.lib.api.render.CachedTextures;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.gui.liquid.LiquidRect;
import main.walksy.lib.core.gui.modal.PopoverHost;
import main.walksy.lib.core.gui.widget.ModWidget;
import main.walksy.lib.core.gui.widget.ResetButton;
import main.walksy.lib.core.gui.widget.ScrollPanel;
import main.walksy.lib.core.gui.widget.SearchBar;
import main.walksy.lib.core.gui.widget.options.EmptyStateWidget;
import main.walksy.lib.core.gui.widget.options.OptionRowWidget;
import main.walksy.lib.core.gui.widget.options.control.ColorPickerBody;
import main.walksy.lib.core.gui.widget.options.control.ToggleControl;
import main.walksy.lib.core.gui.widget.options.types.BooleanOptionWidget;
import main.walksy.lib.core.gui.widget.options.types.ColorOptionWidget;
import main.walksy.lib.core.gui.widget.options.types.KeybindOptionWidget;
import main.walksy.lib.core.gui.widget.options.types.StringListOptionWidget;
import main.walksy.lib.core.gui.widget.options.types.TextureOptionWidget;
import main.walksy.lib.core.hud.HudEditScreen;
import main.walksy.lib.core.hud.HudSpace;
import main.walksy.lib.core.mods.Mod;
import main.walksy.lib.core.mods.TestMod;
import main.walksy.lib.core.render.WLRenderSystem;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_339;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Needs a display: run under xvfb-run. The panel's widget jobs, driven with the stand-in game's input words. */
class PanelJobsTest {
    /**
     * Shared by every test and set once in openWindow.
     */
    private static class_310 client;
    /**
     * Window handle passed to each input call below.
     */
    private static long window;

    @BeforeAll
    static void openWindow() throws Exception {
        client = StandInClient.ready();
        window = client.method_22683().method_4490();
    }

    @AfterEach
    void closeAndPutTheTestModBack() {
        client.method_1507(null);
        TestMod.CONFIG.options().forEach(Option::reset);
    }

    // ----- the stand-in game's input words: the calls its click/drag/key/type/drop make -----

    private static void moveTo(double x, double y) {
        // Callers pass scaled GUI coordinates, and the handler receives them multiplied by the
        // value the code calls scale, so widget positions can be used directly; at scale 2, a
        // point at 100 is sent as 200.
        double scale = client.method_22683().method_4495();
        client.field_1729.method_1600(window, x * scale, y * scale);
    }

    /**
     * Press and release of button 0 at one point, then 0.4 s of frames so the click's effects
     * finish before the test looks.
     */
    private static void click(double x, double y) throws InterruptedException {
        moveTo(x, y);
        client.field_1729.method_1601(window, 0, GLFW.GLFW_PRESS, 0);
        client.field_1729.method_1601(window, 0, GLFW.GLFW_RELEASE, 0);
        frames(0.4);
    }

    private static void click(class_339 widget) throws InterruptedException { // its middle
        click(widget.method_46426() + widget.method_25368() / 2.0, widget.method_46427() + widget.method_25364() / 2.0);
    }

    private static void drag(double x0, double y0, double x1, double y1) throws InterruptedException {
        moveTo(x0, y0);
        client.field_1729.method_1601(window, 0, GLFW.GLFW_PRESS, 0);
        // Eight equal steps, each followed by a method_1523 call, so the widget sees a run of
        // moves while the button is held rather than one jump; going from x 0 to 80, the pointer
        // visits 10, 20, and so on up to 80.
        for (int step = 1; step <= 8; step++) {
            moveTo(x0 + (x1 - x0) * step / 8, y0 + (y1 - y0) * step / 8);
            client.method_1523(true);
        }
        client.field_1729.method_1601(window, 0, GLFW.GLFW_RELEASE, 0);
        frames(0.4);
    }

    /**
     * Press, then release, with the key's own scancode from GLFW, then 0.2 s of frames.
     */
    private static void key(int key, int modifiers) throws InterruptedException {
        client.field_1774.method_1466(window, key, GLFW.glfwGetKeyScancode(key), GLFW.GLFW_PRESS, modifiers);
        client.field_1774.method_1466(window, key, GLFW.glfwGetKeyScancode(key), GLFW.GLFW_RELEASE, modifiers);
        frames(0.2);
    }

    private static void type(String text) throws InterruptedException {
        // Each code point goes to method_1457 separately, so a character outside the basic plane
        // arrives as one unit.
        text.codePoints().forEach(codePoint -> client.field_1774.method_1457(window, codePoint, 0));
        frames(0.2);
    }

    // Frames (running the queued tasks, as the game loop does) until the animations have run for the given time,
    // each frame counting its wall time up to a tenth of a second, WLRenderSystem's cap.
    private static void frames(double seconds) throws InterruptedException {
        long last = System.nanoTime();
        double animated = 0;
        // The do loop runs at least one frame even when seconds is 0 or less.
        do {
            client.method_5383();
            client.method_1523(true);
            Thread.sleep(10);
            long now = System.nanoTime();
            // A 250 ms stall adds only 0.1 here, so frames(0.4) always runs at least four frames.
            animated += Math.min((now - last) / 1e9, 0.1);
            last = now;
        } while (animated < seconds);
    }

    // ----- finding the widgets -----

    private static WalksyLibPanelScreen open(WalksyLibPanelScreen panel) throws InterruptedException {
        client.method_1507(panel);
        // 1.2 s of frames before returning, so layout and animations have run before a test reads
        // any position.
        frames(1.2);
        return panel;
    }

    private static WalksyLibPanelScreen openOnTestMod() throws InterruptedException {
        // Opens on the page preselected by the string wltestmod, where the tests then look for
        // TestMod rows.
        return open(new WalksyLibPanelScreen(null, "WalksyLib").preselect("wltestmod"));
    }

    private static <T> T first(WalksyLibPanelScreen panel, Class<T> type) {
        // Throws if no child of that type exists, so the test fails at the lookup.
        return panel.method_25396().stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
    }

    // The screen's two scroll panels: the sidebar, then the detail pane right of it.
    private static ScrollPanel scroll(WalksyLibPanelScreen panel, boolean pane) {
        // Sorted by left edge, so index 0 is the leftmost panel and the last index the rightmost.
        List<ScrollPanel> scrolls = panel.method_25396().stream().filter(ScrollPanel.class::isInstance)
                .map(ScrollPanel.class::cast).sorted((a, b) -> a.method_46426() - b.method_46426()).toList();
        return scrolls.get(pane ? scrolls.size() - 1 : 0);
    }

    @SuppressWarnings("unchecked")
    private static <W extends OptionRowWidget<?>> W row(WalksyLibPanelScreen panel, String name) {
        // Matches rows by the name of the option held in OptionRowWidget's private option field.
        // The cast to W is unchecked, so asking for the wrong widget type only fails where the
        // caller uses the result.
        return (W) scroll(panel, true).children().stream().filter(child -> child instanceof OptionRowWidget<?>
                && ((Option<?>) get(child, OptionRowWidget.class, "option")).getName().equals(name))
                .findFirst().orElseThrow(() -> new AssertionError("no row " + name));
    }

    // Private state read where the widget has no accessor: laid-out rects and owned controls.
    @SuppressWarnings("unchecked")
    private static <T> T get(Object owner, Class<?> declaring, String name) {
        try {
            // getDeclaredField looks only at the class it is given, not at its superclasses, which
            // is why callers name the declaring class, such as OptionRowWidget for option.
            Field field = declaring.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            // Any lookup or access failure becomes an AssertionError, so the test fails there
            // without callers handling checked exceptions.
            throw new AssertionError(e);
        }
    }

    // Clicks the middle of the rect a widget laid out in its last frame, named by its fields.
    private static void clickRect(Object owner, String xField, String yField, String widthField, String heightField) throws InterruptedException {
        Class<?> type = owner.getClass();
        // All four fields are read as float, so each must hold one. The point clicked is x plus
        // half the width and y plus half the height; for example, x 10 with width 20 gives 20.
        click((float) get(owner, type, xField) + (float) get(owner, type, widthField) / 2f, (float) get(owner, type, yField) + (float) get(owner, type, heightField) / 2f);
    }

    // ----- the jobs -----

    @Test
    void toggleClickedOnTheModsPageIsSavedOnClose() throws Exception {
        // Opens on the all-mods page, finds the Mod whose config is TestMod.CONFIG, and clicks its
        // entry in the sidebar to show its options.
        WalksyLibPanelScreen panel = open(new WalksyLibPanelScreen(null, "WalksyLib").openOnAllMods());
        Mod testMod = WalksyLib.getInstance().getModEntryPointList().getMods().stream()
                .filter(mod -> mod.getConfig() == TestMod.CONFIG).findFirst().orElseThrow();
        click(scroll(panel, false).children().stream()
                .filter(w -> w instanceof ModWidget && get(w, ModWidget.class, "mod") == testMod).findFirst().orElseThrow());
        frames(0.5);
        // BooleanOptionWidget keeps its control in a private field named toggle, and its
        // anchorRect gives the track to click.
        LiquidRect track = ((ToggleControl) get(row(panel, "Enabled"), BooleanOptionWidget.class, "toggle")).anchorRect();
        click(track.centerX(), track.centerY());
        assertTrue(TestMod.enabled);
        // Escape closes the panel, and the file at the config's private path is then read to check
        // that Enabled under General was written.
        key(GLFW.GLFW_KEY_ESCAPE, 0);
        JsonObject saved = JsonParser.parseString(Files.readString(get(TestMod.CONFIG, Config.class, "path"))).getAsJsonObject();
        assertTrue(saved.getAsJsonObject("categories").getAsJsonObject("General").getAsJsonObject("options").get("Enabled").getAsBoolean());
        // Calls method_1574 and runs frames up to 40 times while field_1755 is not null; the bound
        // keeps a screen that never closes from hanging the test.
        for (int i = 0; i < 40 && client.field_1755 != null; i++, frames(0.1)) client.method_1574();
        assertNull(client.field_1755);
    }

    @Test
    void textFieldTypedInto() throws Exception {
        WalksyLibPanelScreen panel = openOnTestMod();
        class_339 row = row(panel, "Nickname");
        // The field spans the row's right part, centred on its label line.
        click(row.method_46426() + row.method_25368() * 0.8, row.method_46427() + 11f * WLScreen.uiScaleFactor());
        type("Steve");
        assertEquals("Steve", TestMod.nickname);
        // Backspace removes the last character, and the change reaches TestMod.nickname straight
        // away.
        key(GLFW.GLFW_KEY_BACKSPACE, 0);
        assertEquals("Stev", TestMod.nickname);
    }

    @Test
    void listEntryAddedAndReordered() throws Exception {
        WalksyLibPanelScreen panel = openOnTestMod();
        StringListOptionWidget row = row(panel, "Friends");
        // The add button is a private widget of the row; clicking it appends a third entry after
        // the two that are already there.
        click(get(row, StringListOptionWidget.class, "addButton"));
        List<?> entries = get(row, StringListOptionWidget.class, "entries");
        assertEquals(3, entries.size());
        Object added = entries.get(2);
        // Entry height is 22 times 0.72 times the UI scale; at scale 1 that is 15.84, so the
        // clicks below land about 7.9 under an entry's drawn top.
        float entryH = 22f * 0.72f * WLScreen.uiScaleFactor();
        float chipX = get(added, added.getClass(), "chipX");
        float addedY = get(added, added.getClass(), "drawnY");
        // Four units right of chipX puts the click inside the new entry's chip, so the typing that
        // follows edits that entry.
        click(chipX + 4f, addedY + entryH / 2f);
        type("Herobrine");
        assertEquals(List.of("Alex", "Steve", "Herobrine"), TestMod.friends);
        // The grip sits at the row's content left; the third entry is dragged to the top.
        float gripX = row.method_46426() + 12f * WLScreen.uiScaleFactor();
        float firstY = get(entries.get(0), added.getClass(), "drawnY");
        // A vertical drag only, from the third entry's grip to the middle of the first entry,
        // which moves Herobrine to index 0.
        drag(gripX, addedY + entryH / 2f, gripX, firstY + entryH / 2f);
        assertEquals(List.of("Herobrine", "Alex", "Steve"), TestMod.friends);
    }

    @Test
    void keyReboundAndEscapeUnbinds() throws Exception {
        // A local mapping named Test Zoom on Z; unregistering it in finally keeps it out of other
        // tests even when an assertion fails.
        WLKeyMapping zoom = WLKeyMapping.createLocal("Test Zoom", GLFW.GLFW_KEY_Z, "Test Keys");
        try {
            WalksyLibPanelScreen panel = open(new WalksyLibPanelScreen(null, "WalksyLib").preselectLibraryPage("Key Binds"));
            KeybindOptionWidget row = row(panel, "Test Zoom");
            // Clicking the pill puts the row into capture, which KeybindOptionWidget.capturing
            // reports.
            clickRect(row, "pillX0", "pillY0", "pillW", "pillH");
            assertEquals(row, KeybindOptionWidget.capturing());
            key(GLFW.GLFW_KEY_B, 0);
            assertEquals(GLFW.GLFW_KEY_B, zoom.currentKey().method_1444());

            // A second capture, this time answered with Escape.
            clickRect(row, "pillX0", "pillY0", "pillW", "pillH");
            key(GLFW.GLFW_KEY_ESCAPE, 0);
            assertTrue(zoom.isUnbound());
            // The capture took the Esc: the panel stays open.
            assertEquals(panel, client.field_1755);
        } finally {
            zoom.unregister();
        }
    }

    @Test
    void localKeyReleasedWhileAScreenIsOpenIsNoLongerHeld() {
        WLKeyMapping zoom = WLKeyMapping.createLocal("Test Zoom", GLFW.GLFW_KEY_Z, "Test Keys");
        int scancode = GLFW.glfwGetKeyScancode(GLFW.GLFW_KEY_Z);
        try {
            // The press reaches the mapping while no panel is open. The release arrives only after
            // the panel has been set, and the mapping must still count it as released once the
            // panel is gone.
            client.field_1774.method_1466(window, GLFW.GLFW_KEY_Z, scancode, GLFW.GLFW_PRESS, 0);
            assertTrue(zoom.isDown());
            client.method_1507(new WalksyLibPanelScreen(null, "WalksyLib"));
            client.field_1774.method_1466(window, GLFW.GLFW_KEY_Z, scancode, GLFW.GLFW_RELEASE, 0);
            client.method_1507(null);
            assertFalse(zoom.isDown());
        } finally {
            zoom.unregister();
        }
    }

    @Test
    void pageResetAsksFirstThenResetsEveryOption() throws Exception {
        // Values set away from their defaults so the reset can be seen: enabled goes back to false
        // and nickname to empty.
        TestMod.enabled = true;
        TestMod.nickname = "Alex";
        WalksyLibPanelScreen panel = openOnTestMod();
        client.method_1574();
        click(first(panel, ResetButton.class));
        assertTrue(TestMod.enabled, "nothing is reset before the confirm");
        // The panel's private activePopover holds the confirm dialog, and its content's
        // confirmButton is found by reflection on the content's own class.
        PopoverHost popover = get(panel, WalksyLibPanelScreen.class, "activePopover");
        assertTrue(popover.isOpen());
        Object confirm = get(popover, PopoverHost.class, "content");
        click(get(confirm, confirm.getClass(), "confirmButton"));
        assertFalse(TestMod.enabled);
        assertEquals("", TestMod.nickname);
    }

    @Test
    void searchFindsAnOptionOfAnotherMod() throws Exception {
        // The panel opens on the library's Appearance page, so finding Nickname shows that the
        // search reaches the test mod's options.
        WalksyLibPanelScreen panel = open(new WalksyLibPanelScreen(null, "WalksyLib").preselectLibraryPage("Appearance"));
        click(first(panel, SearchBar.class));
        type("nickname");
        Option<?> found = get(row(panel, "Nickname"), OptionRowWidget.class, "option");
        // Compares identity, not name, so a same-named option from somewhere else would not pass.
        assertTrue(TestMod.CONFIG.options().anyMatch(option -> option == found));
    }

    @Test
    void searchMatchingNothingShowsTheEmptyStateAndClearingItBringsThePageBack() throws Exception {
        WalksyLibPanelScreen panel = openOnTestMod();
        click(first(panel, SearchBar.class));
        type("qqzzxx");
        // With no match, the pane holds exactly one child: the empty-state widget.
        assertEquals(1, scroll(panel, true).children().size());
        assertTrue(scroll(panel, true).children().get(0) instanceof EmptyStateWidget);
        // Ctrl+A, then Backspace, clears the search; row then finds Enabled again or throws.
        key(GLFW.GLFW_KEY_A, GLFW.GLFW_MOD_CONTROL);
        key(GLFW.GLFW_KEY_BACKSPACE, 0);
        row(panel, "Enabled");
    }

    @Test
    void invalidHexLeavesTheColourAndValidHexSetsIt() throws Exception {
        WalksyLibPanelScreen panel = openOnTestMod();
        ColorOptionWidget row = row(panel, "Accent");
        // Clicking the colour backing opens the picker, and 0.8 s of frames lets it lay out before
        // its hex field is clicked.
        clickRect(row, "backingX", "backingY", "backingW", "backingH");
        frames(0.8);
        ColorPickerBody body = get(row, ColorOptionWidget.class, "colorPickerBody");
        click(get(body, ColorPickerBody.class, "hexField"));
        key(GLFW.GLFW_KEY_A, GLFW.GLFW_MOD_CONTROL);
        type("ZZZZZZ");
        // Only the low 24 bits are compared, so alpha does not matter; ZZZZZZ is not hex and
        // leaves the starting colour.
        assertEquals(0xFF0000, TestMod.accent.getRGB() & 0xFFFFFF);
        key(GLFW.GLFW_KEY_A, GLFW.GLFW_MOD_CONTROL);
        type("00FF00");
        assertEquals(0x00FF00, TestMod.accent.getRGB() & 0xFFFFFF);
    }

    @Test
    void paintColorPickerOpenedFromTheAnimationEditorCompositesAboveIt() throws Exception {
        WalksyLibPanelScreen panel = openOnTestMod();
        // Badge's pill opens the animation editor as the active popover, and the editor's trigger
        // swatch then opens a paint colour picker over it.
        clickRect(row(panel, "Badge"), "pillX0", "pillY0", "pillW", "pillH");
        frames(0.8);
        Object editor = get(get(panel, WalksyLibPanelScreen.class, "activePopover"), PopoverHost.class, "content");
        clickRect(editor, "triggerSwatchX0", "triggerSwatchY0", "triggerSwatchSize", "triggerSwatchSize");
        frames(0.8);
        // The picker draws before the editor's body: the frame's content composites above the picker's panel (40).
        assertEquals(40f, WLRenderSystem.contentStratum().popoverContentBoundary());
        key(GLFW.GLFW_KEY_ESCAPE, 0); // the picker closes, the editor's content is back on its own layer
        frames(0.8);
        assertEquals(32f, WLRenderSystem.contentStratum().popoverContentBoundary());
    }

    // Opens the Banner row's picker, the drop target, and drops the file there.
    private static void dropOnTheTexturePicker(Path file) throws Exception {
        // Each call opens a fresh panel on the test mod.
        TextureOptionWidget row = row(openOnTestMod(), "Banner");
        clickRect(row, "pillX0", "pillY0", "pillW", "pillH");
        frames(0.8);
        // method_29616 receives the file list as a drop on the window, and 1 s of frames passes
        // before the caller checks the result.
        client.field_1729.method_29616(window, List.of(file), 0);
        frames(1.0);
    }

    @Test
    void droppedImageBecomesTheTexture() throws Exception {
        // A blank 4 by 4 ARGB PNG in a new temp folder; the expected id is built from its file
        // name, flag.png.
        Path image = Files.createTempDirectory("drops").resolve("flag.png");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", image.toFile());
        dropOnTheTexturePicker(image);
        assertEquals("walksylib:dropped/flag.png", TestMod.banner.toString());
    }

    @Test
    void droppedFileThatIsNotAnImageRegistersNoTexture() throws Exception {
        // A .png name with text inside, so only a check of the content can reject it; afterwards
        // the banner must not be a ready texture.
        dropOnTheTexturePicker(Files.writeString(Files.createTempDirectory("drops").resolve("notes.png"), "not an image"));
        assertFalse(CachedTextures.isReady(TestMod.banner));
    }

    private static HudSpace clock() {
        // The HUD space whose element is TestMod.CLOCK; throws if none is registered.
        return WalksyLib.getInstance().getHudSpaces().all().stream()
                .filter(space -> space.element() == TestMod.CLOCK).findFirst().orElseThrow();
    }

    @Test
    void hudElementMovedInTheEditorIsSavedOnClose() throws Exception {
        HudSpace clock = clock();
        try {
            client.method_1507(new HudEditScreen(null));
            frames(1.0);
            float x = clock.screenX();
            float y = clock.screenY();
            // Grabs the element 5 and 3 units in from its corner and moves by 30 and 20, so the
            // element should move by the same amount, within 2 units.
            drag(x + 5f, y + 3f, x + 35f, y + 23f);
            assertEquals(x + 30f, clock.screenX(), 2f);
            assertEquals(y + 20f, clock.screenY(), 2f);
            key(GLFW.GLFW_KEY_ESCAPE, 0);
            // The save must already have happened at this point, because hud.json is read right
            // after.
            assertNull(client.field_1755);
            JsonObject saved = JsonParser.parseString(Files.readString(FabricLoader.getInstance().getConfigDir()
                    .resolve("WalksyLib/hud.json"))).getAsJsonObject().getAsJsonObject("wltestmod:Clock");
            assertEquals(clock.offsetX(), saved.get("offsetX").getAsFloat(), 0.001f);
            assertEquals(clock.offsetY(), saved.get("offsetY").getAsFloat(), 0.001f);
        } finally {
            // Puts back the default placement and writes it, so hud.json does not keep this test's
            // move.
            clock.reset();
            WalksyLib.getInstance().getHudSpaces().save();
        }
    }

    @Test
    void hudElementUntickedInTheEditorCanStillBePlacedOnItsOwn() throws Exception {
        HudSpace clock = clock();
        // The editor's private static HIDDEN_IN_EDITOR set is changed directly; a null owner works
        // because the field is static, and the name is removed again in finally.
        Set<String> hiddenInEditor = get(null, HudEditScreen.class, "HIDDEN_IN_EDITOR");
        hiddenInEditor.add(clock.name());
        try {
            // Opened with the clock passed in, so it can be placed even though it is hidden in the
            // editor.
            client.method_1507(new HudEditScreen(null, clock));
            frames(1.0);
            float x = clock.screenX();
            drag(x + 5f, clock.screenY() + 3f, x + 35f, clock.screenY() + 3f);
            assertEquals(x + 30f, clock.screenX(), 2f);
        } finally {
            hiddenInEditor.remove(clock.name());
            clock.reset();
        }
    }
}
