/*
 * Checks that four kinds of element added directly to a ContentStratum end up in an offscreen
 * colour texture when flushed. The test queues a red rectangle, a green rounded rectangle, a blue
 * radial glow and a checker disc. It flushes them into a SIZE-square target, reads the texture
 * back with glGetTexImage, and samples pixels at GUI points. The class setup must run first so
 * that a GL context exists before any texture is made.
 */
package main.walksy.lib.core.render;

import java.nio.ByteBuffer;

import main.walksy.lib.StandInClient;
import main.walksy.lib.core.render.element.CheckerCircleRenderState;
import main.walksy.lib.core.render.element.RadialGlowRenderState;
import main.walksy.lib.core.render.element.RoundedGradientRectangleState;
import main.walksy.lib.core.render.element.WLColoredRectangleRenderState;
import main.walksy.lib.core.render.gpu.WLTexture;

import org.joml.Matrix3x2f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Needs a display: run under xvfb-run. Draws elements into an offscreen target and reads it back. */
class ContentStratumDrawTest {
    /**
     * Edge of the square target in device pixels; the pixel helper assumes the read-back buffer is
     * exactly SIZE by SIZE, four bytes per pixel.
     */
    private static final int SIZE = 64;

    @BeforeAll
    static void openWindow() throws Exception {
        // Called only for its side effect of opening the window and GL context; the returned
        // client is not kept.
        StandInClient.get();
    }

    /** RGBA of the device pixel under the GUI point {@code (guiX, guiY)}, counted from the top left. */
    private static int[] pixel(ByteBuffer pixels, float guiX, float guiY) {
        // Only the X scale is used for both axes, so the helper assumes square device pixels.
        float scale = DevicePixels.perLogicalX();
        int x = (int) (guiX * scale);
        // Texture rows read back bottom first, so the GUI row is flipped: at scale 1, guiY 0 maps
        // to row 63 and guiY 63 to row 0.
        int row = SIZE - 1 - (int) (guiY * scale);
        // Byte offset at four bytes per pixel; for example row 63, x 8 gives (63 * 64 + 8) * 4 =
        // 16160.
        int at = (row * SIZE + x) * 4;
        // Masking with 0xFF turns the signed bytes into channel values from 0 to 255.
        return new int[]{pixels.get(at) & 0xFF, pixels.get(at + 1) & 0xFF, pixels.get(at + 2) & 0xFF, pixels.get(at + 3) & 0xFF};
    }

    @Test
    void directElementsReachTheTarget() {
        WLTexture target = WLRenderSystem.colorTexture("walksylib test target", SIZE, SIZE);
        // Target width in GUI units, so the geometry below follows the device pixel ratio: at
        // scale 2 this is 32, and the red rectangle spans GUI 0 to 8, which is device 0 to 16.
        float gui = SIZE / DevicePixels.perLogicalX();
        ContentStratum stratum = new ContentStratum();
        Matrix3x2f pose = new Matrix3x2f();
        stratum.addDirect(new WLColoredRectangleRenderState(pose, 0f, 0f, gui / 4f, gui / 4f, 0xFFFF0000, 0xFFFF0000, null));
        int green = 0xFF00FF00;
        stratum.addDirect(new RoundedGradientRectangleState(pose, gui / 2f, 0f, gui, gui / 2f, green, green, green, green, gui / 8f, null));
        stratum.addDirect(new RadialGlowRenderState(pose, gui / 4f, gui * 0.75f, gui / 5f, 0xFF0000FF, null));
        stratum.addDirect(new CheckerCircleRenderState(pose, gui * 0.75f, gui * 0.75f, gui / 5f, 1f, false, null));
        assertTrue(stratum.hasDirect());
        // All four elements are drawn only by this flush, so the read-back must come after it.
        stratum.flushDirect(target);

        ByteBuffer pixels = BufferUtils.createByteBuffer(SIZE * SIZE * 4);
        // glGetTexImage reads level 0 of whichever texture is bound, so the bind has to come
        // first.
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, target.glId());
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);

        // The flat fill.
        int[] red = pixel(pixels, gui / 8f, gui / 8f);
        assertEquals(255, red[0]);
        assertEquals(0, red[1]);
        assertEquals(255, red[3]);
        // gui * 0.3 lies past the red square's right edge at gui / 4 and left of the green shape
        // at gui / 2, so zero alpha there also shows the target starts transparent.
        assertEquals(0, pixel(pixels, gui * 0.3f, gui / 8f)[3]);

        // The rounded rectangle: filled in the middle, empty in its very corner.
        assertEquals(255, pixel(pixels, gui * 0.75f, gui / 4f)[1]);
        // A tenth of a GUI unit inside the rounded rectangle's top-left corner is outside its gui
        // / 8 corner radius.
        assertEquals(0, pixel(pixels, gui / 2f + 0.1f, 0.1f)[3]);

        // The glow: strongest in its centre, gone past its radius.
        int[] centre = pixel(pixels, gui / 4f, gui * 0.75f);
        assertTrue(centre[2] > 200 && centre[3] > 200, "glow centre " + centre[2] + "/" + centre[3]);
        // gui * 0.15 from the centre is still inside the gui / 5 radius, so it must be dimmer but
        // not empty; the next check at gui / 4 is past the radius.
        assertTrue(pixel(pixels, gui / 4f + gui * 0.15f, gui * 0.75f)[3] < centre[3]);
        assertEquals(0, pixel(pixels, gui / 4f + gui / 4f, gui * 0.75f)[3]);

        // The checker disc: the top-left and top-right quadrants differ, its bounding corner stays empty.
        int[] topLeft = pixel(pixels, gui * 0.75f - gui / 12f, gui * 0.75f - gui / 12f);
        int[] topRight = pixel(pixels, gui * 0.75f + gui / 12f, gui * 0.75f - gui / 12f);
        assertEquals(255, topLeft[3]);
        assertNotEquals(topLeft[0], topRight[0]);
        // A point 0.2 units inside the disc's bounding-box corner lies outside a circle of radius
        // gui / 5.
        assertEquals(0, pixel(pixels, gui * 0.75f - gui / 5f + 0.2f, gui * 0.75f - gui / 5f + 0.2f)[3]);
        // Releases the target texture made at the start of the test.
        target.close();
    }
}
