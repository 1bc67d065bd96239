package main.walksy.lib.core.render.font.msdf;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import main.walksy.lib.core.render.ContentStretch;
import main.walksy.lib.core.render.OverlayBounds;

import org.joml.Matrix3x2f;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class MsdfGlyphTest {
    private static final int ATLAS = 256;

    private static MsdfGlyph letter() {
        // 0.5 em wide ink from the baseline to 0.7 em up, at atlas pixels (10, 20)-(42, 65).
        return MsdfGlyph.fromRaw('A', 0.6f, 0.05f, 0.7f, 0.55f, 0f, 10f, 20f, 42f, 65f, ATLAS, ATLAS);
    }

    private static MsdfGlyph space() {
        return MsdfGlyph.fromRaw(' ', 0.25f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, ATLAS, ATLAS);
    }

    private static ByteBuffer buffer() {
        // Room for 64 vertices, which is more than any test writes.
        return ByteBuffer.allocate(64 * MsdfGlyph.VERTEX_BYTES).order(ByteOrder.nativeOrder());
    }

    @Test
    void glyphQuadSitsOnTheBaselineAndAdvancesThePen() {
        ByteBuffer buf = buffer();
        float advance = letter().emitRaw(buf, new Matrix3x2f(), 20f, 100f, 50f, 0xFF112233, null, null);
        // Advance 0.6 em times size 20 = 12.
        assertEquals(12f, advance, 1e-5);
        assertEquals(4 * MsdfGlyph.VERTEX_BYTES, buf.position());
        // Top-left corner: x + left * size, baseline - top * size, uv of the atlas top-left.
        assertEquals(101f, buf.getFloat(0), 1e-4);
        assertEquals(36f, buf.getFloat(4), 1e-4);
        // The atlas pixel divided by the atlas size gives uv in 0-1.
        assertEquals(10f / ATLAS, buf.getFloat(12), 1e-6);
        assertEquals(20f / ATLAS, buf.getFloat(16), 1e-6);
        // Colour as R, G, B, A bytes.
        assertEquals(0x11, buf.get(20));
        assertEquals(0x22, buf.get(21));
        assertEquals(0x33, buf.get(22));
        assertEquals((byte) 0xFF, buf.get(23));
        // Bottom-right corner on the baseline.
        int third = 2 * MsdfGlyph.VERTEX_BYTES;
        // The third vertex: 100 + 0.55 * 20 = 111, on the baseline at 50.
        assertEquals(111f, buf.getFloat(third), 1e-4);
        assertEquals(50f, buf.getFloat(third + 4), 1e-4);
    }

    @Test
    void spaceHasNoInkButKeepsItsAdvanceAndVertexCount() {
        MsdfGlyph space = space();
        // "A A": the second letter starts one space further than letter + letter would.
        ByteBuffer buf = buffer();
        float size = 20f;
        float x = 0f;
        for (MsdfGlyph glyph : new MsdfGlyph[]{letter(), space, letter()}) {
            x += glyph.emitRaw(buf, new Matrix3x2f(), size, x, 30f, -1, null, null);
        }
        assertEquals((0.6f + 0.25f + 0.6f) * size, x, 1e-4);
        // Three glyphs of four vertices each. The space writes its four vertices too.
        assertEquals(12 * MsdfGlyph.VERTEX_BYTES, buf.position());
        int thirdGlyph = 8 * MsdfGlyph.VERTEX_BYTES;
        // The third glyph's pen is at (0.6 + 0.25) * 20 = 17, and its left ink adds 0.05 * 20 = 1,
        // giving 18.
        assertEquals((0.6f + 0.25f + 0.05f) * size, buf.getFloat(thirdGlyph), 1e-4);
        // The space's quad is degenerate: all four corners at its pen position.
        int spaceGlyph = 4 * MsdfGlyph.VERTEX_BYTES;
        for (int v = 0; v < 4; v++) {
            // The space's pen sits after the first letter, at 0.6 * 20 = 12.
            assertEquals(0.6f * size, buf.getFloat(spaceGlyph + v * MsdfGlyph.VERTEX_BYTES), 1e-4);
        }
    }

    @Test
    void glyphWithoutInkOrAdvanceIsSkipped() {
        // No advance and no ink leave nothing to draw or to move the pen by.
        assertFalse(MsdfGlyph.fromRaw(0, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, ATLAS, ATLAS).isRenderable());
    }

    @Test
    void vertexGoesThroughPoseThenStretchIntoBounds() {
        ByteBuffer buf = buffer();
        OverlayBounds bounds = new OverlayBounds();
        Matrix3x2f pose = new Matrix3x2f().translate(10f, 5f);
        // Pull 10 to the right on a 20-wide rect from x=0: x stretches by (20 + 10) / 20 from the left edge.
        ContentStretch stretch = ContentStretch.of(new Matrix3x2f(), 0f, 0f, 20f, 20f, 10f, 0f, 1f);
        MsdfGlyph.writeVertex(buf, pose, 2f, 3f, 0f, 0f, -1, bounds, stretch);
        // The pose moves (2, 3) to (12, 8). The stretch scales x by 30 / 20 = 1.5 from x = 0,
        // giving 18, and leaves y at 8.
        assertEquals(18f, buf.getFloat(0), 1e-4);
        assertEquals(8f, buf.getFloat(4), 1e-4);
        // Writing a vertex grows the overlay bounds.
        assertFalse(bounds.isEmpty());
    }
}
