package main.walksy.lib.core.render.gpu;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class Std140WriterTest {

    private static ByteBuffer buffer() {
        // Native order, because GL reads uniform buffers in host byte order.
        return ByteBuffer.allocate(256).order(ByteOrder.nativeOrder());
    }

    @Test
    void alignsEachTypeAsStd140() {
        ByteBuffer buf = buffer();
        Std140Writer writer = Std140Writer.into(buf);
        writer.putFloat(1f);            // 0
        writer.putVec2(2f, 3f);         // 8 (vec2 aligns to 8)
        writer.putVec3(4f, 5f, 6f);     // 16 (vec3 aligns to 16, takes 12)
        writer.putFloat(7f);            // 28 (a float fills the vec3's tail)
        writer.putVec4(8f, 9f, 10f, 11f); // 32
        // The vec4 at 32 ends at 48.
        assertEquals(48, buf.position());
        assertEquals(1f, buf.getFloat(0));
        assertEquals(2f, buf.getFloat(8));
        assertEquals(3f, buf.getFloat(12));
        assertEquals(4f, buf.getFloat(16));
        // The vec3 takes 16 to 28. Its z is at 24.
        assertEquals(6f, buf.getFloat(24));
        assertEquals(7f, buf.getFloat(28));
        assertEquals(8f, buf.getFloat(32));
        assertEquals(11f, buf.getFloat(44));
    }

    @Test
    void writesMatricesColumnMajor() {
        ByteBuffer buf = buffer();
        Std140Writer.into(buf).putFloat(1f).putMat4f(new Matrix4f().translation(5f, 6f, 7f));
        // A float at 0, the mat4 aligned to 16, then 64 bytes: 80.
        assertEquals(80, buf.position());
        // mat4 aligns to 16; the translation is the fourth column.
        assertEquals(1f, buf.getFloat(16));
        // The fourth column starts 48 bytes into the matrix.
        assertEquals(5f, buf.getFloat(16 + 48));
        assertEquals(6f, buf.getFloat(16 + 52));
        assertEquals(7f, buf.getFloat(16 + 56));
    }

    @Test
    void continuesFromPositionMovedByTheCaller() {
        ByteBuffer buf = buffer();
        buf.position(32);
        // The writer starts from the buffer's current position, 32, not from 0.
        Std140Writer writer = Std140Writer.into(buf);
        writer.putFloat(1f);
        writer.align(16);
        // The float takes 32 to 36, and aligning to 16 moves on to 48.
        assertEquals(48, buf.position());
        // A caller skipping array entries moves the position itself; the next write lands there.
        buf.position(buf.position() + 2 * 16);
        writer.putVec4(1f, 2f, 3f, 4f);
        // 48 + 2 * 16 = 80. The vec4 takes 80 to 96.
        assertEquals(96, buf.position());
        assertEquals(1f, buf.getFloat(80));
    }

    @Test
    void sizeMirrorsTheWriter() {
        // Std140Size gets the same calls without a buffer and must land on the same offsets.
        Std140Size size = new Std140Size();
        ByteBuffer buf = buffer();
        Std140Writer writer = Std140Writer.into(buf);
        size.putFloat();
        writer.putFloat(0f);
        size.align(16);
        writer.align(16);
        size.putVec4();
        writer.putVec4(0f, 0f, 0f, 0f);
        size.putFloat();
        writer.putFloat(0f);
        size.align(16);
        writer.align(16);
        size.putVec3();
        writer.putVec3(0f, 0f, 0f);
        size.putVec2();
        writer.putVec2(0f, 0f);
        // Written bytes, rounded up to a whole vec4 as a uniform block is sized.
        assertEquals((buf.position() + 15) / 16 * 16, size.get());
        // float, vec4 at 16, float at 32, vec3 at 48, vec2 at 64 (not in the vec3's tail): 72 -> 80.
        assertEquals(80, size.get());
    }
}
