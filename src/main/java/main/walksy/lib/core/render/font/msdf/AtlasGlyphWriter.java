package main.walksy.lib.core.render.font.msdf;

import java.nio.ByteBuffer;

import net.minecraft.class_1011;
import net.minecraft.class_3532;

/**
 * Atlas upload helpers for {@link BitmapFontAtlas}.
 */
final class AtlasGlyphWriter {
	private AtlasGlyphWriter() {
	}

	/** Writes a single-channel bitmap into every color channel, extending its edge pixels into a gutter of {@code gutter} px. */
	static void writeGrayscaleGlyphWithGutter(class_1011 image, ByteBuffer pixels, int x, int y, int width, int height, int gutter) {
		for (int row = -gutter; row < height + gutter; row++) {
			int srcRow = class_3532.method_15340(row, 0, height - 1);
			for (int col = -gutter; col < width + gutter; col++) {
				int srcCol = class_3532.method_15340(col, 0, width - 1);
				int value = pixels.get(srcRow * width + srcCol) & 0xFF;
				image.method_61941(x + col, y + row, grayscaleRgba(value));
			}
		}
	}

	private static int grayscaleRgba(int value) {
		return 0xFF000000 | (value << 16) | (value << 8) | value;
	}
}
