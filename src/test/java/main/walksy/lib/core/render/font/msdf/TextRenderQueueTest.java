/*
 * Tests text queues against the main render target. Distance-field text queued in MsdfRenderQueue
 * must draw on flush, and a font must measure its spaces. Bitmap text marked as content must stay
 * out of the top flush until flushContent draws it. Each drawing test clears the main target first
 * and counts bright pixels in a GUI box through inked(). The font is built once after the window
 * opens, and fontInfo() loads the same file raw for the bitmap atlas.
 */
package main.walksy.lib.core.render.font.msdf;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import main.walksy.lib.StandInClient;
import main.walksy.lib.core.render.DevicePixels;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.gpu.WLTexture;

import net.minecraft.class_2960;

import org.joml.Matrix3x2f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.stb.STBTTFontinfo;
import org.lwjgl.stb.STBTruetype;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Needs a display: run under xvfb-run. Queued text reaches the main target when the frame's text flushes. */
class TextRenderQueueTest {
    /**
     * Shared by the MsdfFont identifier and the raw load under assets/walksylib/, so both read the
     * same font.
     */
    private static final String FONT = "fonts/sfpro_display.otf";
    private static MsdfFont font;
    /**
     * Kept in a static field so the direct buffer stays reachable, since stb_truetype reads font
     * data in place rather than copying it.
     */
    private static ByteBuffer fontBytes;

    @BeforeAll
    static void openWindow() throws Exception {
        StandInClient.get();
        font = MsdfFont.builder().otf(class_2960.method_60655("walksylib", FONT)).build();
    }

    private static STBTTFontinfo fontInfo() throws IOException {
        try (InputStream stream = TextRenderQueueTest.class.getClassLoader().getResourceAsStream("assets/walksylib/" + FONT)) {
            byte[] raw = stream.readAllBytes();
            // flip sets the position back to 0 and the limit to the length, so STB sees the whole
            // file.
            fontBytes = BufferUtils.createByteBuffer(raw.length).put(raw).flip();
        }
        STBTTFontinfo info = STBTTFontinfo.create();
        assertTrue(STBTruetype.stbtt_InitFont(info, fontBytes));
        return info;
    }

    /** White pixels (red above 128) of the main target inside the GUI box, counted. */
    private static int inked(float x0, float y0, float x1, float y1) {
        WLTexture main = WLRenderSystem.mainTarget();
        int w = main.width();
        int h = main.height();
        ByteBuffer pixels = BufferUtils.createByteBuffer(w * h * 4);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, main.glId());
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        float s = DevicePixels.perLogicalX();
        int count = 0;
        // Only the red byte is tested; rows are flipped because the texture reads back bottom row
        // first.
        for (int y = (int) (y0 * s); y < (int) (y1 * s); y++) {
            for (int x = (int) (x0 * s); x < (int) (x1 * s); x++) {
                if ((pixels.get(((h - 1 - y) * w + x) * 4) & 0xFF) > 128) count++;
            }
        }
        return count;
    }

    @Test
    void distanceFieldTextDrawsAtFrameEnd() {
        WLRenderSystem.clear(WLRenderSystem.mainTarget());
        // The check is relative to the count before, so entries already in the queue don't break
        // it.
        int before = MsdfRenderQueue.queuedCount();
        MsdfRenderQueue.enqueue(font, "HI", new Matrix3x2f(), 10f, 10f, 40f, 0xFFFFFFFF, null);
        assertEquals(before + 1, MsdfRenderQueue.queuedCount());
        MsdfRenderQueue.flush();
        assertEquals(0, MsdfRenderQueue.queuedCount());
        assertTrue(inked(10f, 10f, 60f, 60f) > 50);
        // A box well to the right of the two letters stays empty, so the ink above comes from this
        // text alone.
        assertEquals(0, inked(120f, 10f, 170f, 60f));
    }

    @Test
    void distanceFieldTextKeepsTheWidthOfItsSpaces() {
        // 200 is past the bitmap atlases, so the width comes from the distance-field glyphs.
        assertTrue(font.width("H I", 200f) > font.width("HI", 200f) + 20f);
    }

    @Test
    void markedTextWaitsForItsStratum() throws IOException {
        WLRenderSystem.clear(WLRenderSystem.mainTarget());
        BitmapFontAtlas atlas = BitmapFontAtlas.create(fontInfo(), MsdfFont.ASCII_PRINTABLE, 32);
        // Marks where this test's entries begin, so that markContentSince tags only them as
        // content.
        int from = BitmapTextRenderQueue.queuedCount();
        BitmapTextRenderQueue.enqueue(atlas, 1f, "HI", new Matrix3x2f(), 10f, 10f, 0xFFFFFFFF, null);
        BitmapTextRenderQueue.markContentSince(from);
        assertTrue(BitmapTextRenderQueue.hasContent());

        BitmapTextRenderQueue.flushTop();
        // Nothing is drawn in the box by flushTop, which shows the marked entry was held back.
        assertEquals(0, inked(10f, 10f, 60f, 40f));

        BitmapTextRenderQueue.flushContent(WLRenderSystem.mainTarget());
        assertFalse(BitmapTextRenderQueue.hasContent());
        assertTrue(inked(10f, 10f, 60f, 40f) > 20);
        // A final full flush empties whatever is left, so the queue count drops to zero.
        BitmapTextRenderQueue.flush();
        assertEquals(0, BitmapTextRenderQueue.queuedCount());
    }
}
