/*
 * Runs whole frames of the game client and reads its main framebuffer back. The checks cover a
 * panel screen, the performance monitor window, a toast and a HUD element, each expected at a
 * given place. frames() drives the client loop until enough animated time has passed, then copies
 * the framebuffer into a Frame. Frame's green() and count() sample and tally pixels by GUI
 * coordinates. Tests compare a frame with a baseline frame or with fixed values, and three of the
 * four undo what they opened in a finally block so that later tests start from the same state.
 */
package main.walksy.lib.core.render;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.function.BiPredicate;

import main.walksy.lib.StandInClient;
import main.walksy.lib.api.config.Config;
import main.walksy.lib.api.config.option.Category;
import main.walksy.lib.api.config.option.Options;
import main.walksy.lib.api.hud.HudElement;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.gui.WalksyLibPanelScreen;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.hud.HudSpace;
import main.walksy.lib.core.hud.HudSpaces;
import main.walksy.lib.core.render.font.Fonts;
import main.walksy.lib.core.render.perf.PerformanceMonitorWindow;
import main.walksy.lib.core.toast.WLToast;

import net.minecraft.class_276;
import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Needs a display: run under xvfb-run. Whole frames of the stand-in game, read back from its main framebuffer. */
class GameFrameDrawTest {
    /**
     * Set once before any test and shared by all of them.
     */
    private static class_310 client;

    @BeforeAll
    static void openWindow() throws Exception {
        client = StandInClient.ready();
    }

    private record Frame(ByteBuffer pixels, int width) {
        /** The green of the device pixel under the GUI point (x, y): enough to tell ink, glass and black apart. */
        int green(float x, float y) {
            float s = DevicePixels.perLogicalX();
            // The row count comes from the buffer size, capacity / 4 / width, and the row is
            // flipped because GL rows start at the bottom; the final + 1 selects the green byte of
            // RGBA.
            return pixels.get(((pixels.capacity() / 4 / width - 1 - (int) (y * s)) * width + (int) (x * s)) * 4 + 1) & 0xFF;
        }

        /** Device pixels of the GUI box passing {@code test}, which is given their GUI points. */
        int count(float x0, float y0, float x1, float y1, BiPredicate<Float, Float> test) {
            // A step of one device pixel in GUI units makes the tally roughly a count of device
            // pixels: at scale 2 the step is 0.5.
            float step = 1f / DevicePixels.perLogicalX();
            int count = 0;
            for (float y = y0; y < y1; y += step) {
                for (float x = x0; x < x1; x += step) count += test.test(x, y) ? 1 : 0;
            }
            return count;
        }
    }

    // Frames until the mod's animations have run for the given time: each frame counts as its wall time,
    // at most a tenth of a second (WLRenderSystem's cap); at least one. The last frame is read back.
    private static Frame frames(double seconds) throws InterruptedException {
        // Animated time grows by each pass's wall time capped at 0.1 s, so one slow pass cannot
        // count for more than the capped animation step; with do-while, frames(0) still runs
        // exactly one pass.
        long last = System.nanoTime();
        double animated = 0;
        do {
            client.method_1523(true);
            // The sleep makes every pass add some wall time, so the loop ends even when frames are
            // very fast.
            Thread.sleep(10);
            long now = System.nanoTime();
            animated += Math.min((now - last) / 1e9, 0.1);
            last = now;
        } while (animated < seconds);
        class_276 target = client.method_1522();
        ByteBuffer pixels = BufferUtils.createByteBuffer(target.field_1482 * target.field_1481 * 4);
        // Reads come from the framebuffer whose id is held in field_1476, bound for reading only.
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, target.field_1476);
        // Pack alignment 1 keeps rows tightly packed, matching the width * height * 4 buffer and
        // the row arithmetic in green().
        GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
        GL11.glReadPixels(0, 0, target.field_1482, target.field_1481, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        return new Frame(pixels, target.field_1482);
    }

    /**
     * getDeclaredField looks only at the object's own class, not its superclasses, so the field
     * must be declared there.
     */
    private static int intField(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(owner);
    }

    @Test
    void panelFrameIsDrawnWithGlassAndItsTitle() throws Exception {
        WalksyLibPanelScreen panel = new WalksyLibPanelScreen(null, "WalksyLib");
        panel.openOnAllMods();
        client.method_1507(panel);
        try {
            Frame frame = frames(1.5);
            // The frame is cleared black: the glass sheet covers it inside the panel, the screen's corner stays black.
            assertEquals(0, frame.green(1f, 1f));
            // Sampled halfway across and 80% down the screen; the value also serves as the glass
            // reference for the title check below.
            int glass = frame.green(client.method_22683().method_4486() / 2f, client.method_22683().method_4502() * 0.8f);
            assertNotEquals(0, glass);

            // The page title, bold at the content's top left, stands out from the glass.
            float x = intField(panel, "contentX");
            float y = intField(panel, "contentY");
            // Title height in GUI units: the TITLE2 size times the UI scale factor.
            float size = Type.TITLE2.size() * WLScreen.uiScaleFactor();
            float width = Fonts.SFPRO_DISPLAY_BOLD.width("All Mods", size);
            // A pixel counts as ink when its green differs from the glass sample by more than 40
            // inside the title's box.
            int ink = frame.count(x, y, x + width, y + size, (px, py) -> Math.abs(frame.green(px, py) - glass) > 40);
            assertTrue(ink > 40, "title pixels: " + ink);
        } finally {
            client.method_1507(null);
        }
    }

    @Test
    void openedPerformanceMonitorIsDrawnAtTheRight() throws Exception {
        float w = client.method_22683().method_4486(), h = client.method_22683().method_4502();
        // Baseline taken before the window opens; frames(0) runs exactly one pass.
        Frame before = frames(0);
        PerformanceMonitorWindow.get().openWindow();
        try {
            Frame after = frames(0);
            // Only the right half of the screen is compared with the baseline.
            int changed = after.count(w / 2f, 0f, w, h, (x, y) -> Math.abs(after.green(x, y) - before.green(x, y)) > 20);
            assertTrue(changed > 20000, "window pixels: " + changed);
        } finally {
            PerformanceMonitorWindow.get().close();
        }
    }

    @Test
    void submittedToastIsDrawnInTheTopRightCorner() throws Exception {
        float right = client.method_22683().method_4486();
        Frame before = frames(0);
        WalksyLib.getInstance().getToastManager().submit(WLToast.of("Toast drawn", "through the mod's renderer").seconds(30f));
        Frame after = frames(1.5);
        // The box spans 10 to 50 units left of the right edge and 8 to 20 units down; after 1.5 s
        // of animation the toast must have changed over 400 pixels there.
        int changed = after.count(right - 50f, 8f, right - 10f, 20f, (x, y) -> Math.abs(after.green(x, y) - before.green(x, y)) > 20);
        assertTrue(changed > 400, "toast pixels: " + changed);
    }

    @Test
    void hudElementIsDrawnAtItsPlacement() throws Exception {
        HudElement box = new HudElement() {
            @Override
            public void render(WLGraphics2D graphics, float x, float y, float scale, boolean editing) {
                // Opaque green on a black frame lets green() read 255 inside the box and 0 just
                // outside it.
                graphics.fill(x, y, x + width(scale), y + height(scale), 0xFF00FF00, null);
            }

            @Override
            public float width(float scale) {
                return 30f * scale;
            }

            @Override
            public float height(float scale) {
                return 12f * scale;
            }
        };
        // The config file sits in a fresh temp directory, so no saved placement from an earlier
        // run is read.
        Config config = Config.builder().path(Files.createTempDirectory("framehud").resolve("framehud.json"))
                .category(Category.builder("HUD").option(Options.ofHudSpace("Box", box).build()).build()).build();
        HudSpaces spaces = WalksyLib.getInstance().getHudSpaces();
        spaces.registerFrom("framehud", config);
        // The space is matched by identity to this exact box; orElseThrow fails the test if
        // registration made none.
        HudSpace space = spaces.all().stream().filter(s -> s.element() == box).findFirst().orElseThrow();
        space.setScreenPosition(20f, 200f);
        // The HUD draws only in a world.
        client.join();
        try {
            Frame frame = frames(0);
            float x = space.screenX();
            float y = space.screenY();
            // At a HUD scale of 1 the box spans x to x + 30 and y to y + 12, so x + 29, y + 11 is
            // still inside while x - 1 and y + 13 are outside.
            assertEquals(255, frame.green(x + 1f, y + 1f));
            assertEquals(255, frame.green(x + 29f, y + 11f));
            assertEquals(0, frame.green(x - 1f, y + 6f));
            assertEquals(0, frame.green(x + 15f, y + 13f));
        } finally {
            // Pairs with join above so that later tests run outside a world.
            client.disconnect();
        }
    }
}
