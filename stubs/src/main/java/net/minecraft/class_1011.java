// Stand-in for Minecraft's class_1011 (NativeImage): an RGBA pixel buffer in native memory, PNGs read with stb.
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;

import org.lwjgl.stb.STBImage;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

public final class class_1011 implements AutoCloseable {
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

    private final class_1012 format;
    private final int width;
    private final int height;
    private final boolean fromStb;
    long pointer;

    public class_1011(int width, int height, boolean useStb) {
        this(class_1012.field_4997, width, height, useStb);
    }

    public class_1011(class_1012 format, int width, int height, boolean useStb) {
        // useStb is ignored and the pixels always start zeroed, where NativeImage zeroes them only
        // when useStb is true.
        this(format, width, height, false, allocate(format, width, height));
    }

    private class_1011(class_1012 format, int width, int height, boolean fromStb, long pointer) {
        this.format = format;
        this.width = width;
        this.height = height;
        this.fromStb = fromStb;
        this.pointer = pointer;
    }

    public static class_1011 method_4309(InputStream stream) throws IOException {
        return method_49277(stream.readAllBytes());
    }

    public static class_1011 method_49277(byte[] bytes) throws IOException {
        if (bytes.length < 8 || !Arrays.equals(bytes, 0, 8, PNG_SIGNATURE, 0, 8)) throw new IOException("Bad PNG Signature");
        ByteBuffer buffer = MemoryUtil.memAlloc(bytes.length).put(bytes).flip();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer width = stack.mallocInt(1);
            IntBuffer height = stack.mallocInt(1);
            ByteBuffer pixels = STBImage.stbi_load_from_memory(buffer, width, height, stack.mallocInt(1), 4);
            if (pixels == null) throw new IOException("Could not load image: " + STBImage.stbi_failure_reason());
            return new class_1011(class_1012.field_4997, width.get(0), height.get(0), true, MemoryUtil.memAddress(pixels));
        } finally {
            MemoryUtil.memFree(buffer);
        }
    }

    public int method_4307() {
        return this.width;
    }

    public int method_4323() {
        return this.height;
    }

    public int method_61940(int x, int y) {
        return swapRedBlue(MemoryUtil.memGetInt(address(x, y)));
    }

    public void method_61941(int x, int y, int argb) {
        MemoryUtil.memPutInt(address(x, y), swapRedBlue(argb));
    }

    public void method_4326(int x, int y, int width, int height, int argb) {
        for (int row = y; row < y + height; row++) {
            for (int col = x; col < x + width; col++) method_61941(col, row, argb);
        }
    }

    // The pixels as stored: RGBA bytes, read as little-endian ABGR ints.
    public int[] method_48463() {
        int[] pixels = new int[this.width * this.height];
        MemoryUtil.memIntBuffer(this.pointer, pixels.length).get(pixels);
        return pixels;
    }

    public void method_4317(class_1011 image) {
        if (image.format != this.format) throw new UnsupportedOperationException("Image formats don't match.");
        MemoryUtil.memCopy(image.pointer, this.pointer, Math.min(size(), image.size()));
    }

    @Override
    public void close() {
        if (this.pointer == 0L) return;
        if (this.fromStb) STBImage.nstbi_image_free(this.pointer);
        else MemoryUtil.nmemFree(this.pointer);
        this.pointer = 0L;
    }

    private static long allocate(class_1012 format, int width, int height) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        return MemoryUtil.nmemCalloc(1, (long) width * height * format.channels);
    }

    private long size() {
        return (long) this.width * this.height * this.format.channels;
    }

    private long address(int x, int y) {
        if (x < 0 || x >= this.width || y < 0 || y >= this.height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + this.width + ", " + this.height + ")");
        }
        if (this.pointer == 0L) throw new IllegalStateException("Image is not allocated.");
        return this.pointer + ((long) x + (long) y * this.width) * 4L;
    }

    // ARGB <-> ABGR.
    private static int swapRedBlue(int color) {
        return color & 0xFF00FF00 | (color >> 16 & 0xFF) | (color & 0xFF) << 16;
    }

    /**
     * Only the four-channel RGBA format exists here; NativeImage's Format also has RGB and
     * luminance formats.
     */
    public enum class_1012 {
        field_4997(4);

        private final int channels;

        class_1012(int channels) {
            this.channels = channels;
        }
    }
}
