package main.walksy.lib.core.render.font.msdf;

import java.io.InputStream;

import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.gui.style.Type;
import main.walksy.lib.core.render.DevicePixels;
import main.walksy.lib.core.render.font.Fonts;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.jetbrains.annotations.Nullable;

/**
 * Minecraft's default {@code ascii.png} bitmap font, re-packed into a pixel-art atlas
 * with a one-pixel border around each cell. Text draws at whole device pixels per font
 * pixel so glyph edges stay on the pixel grid.
 */
final class PixelFont {
	private static final class_2960 SOURCE = class_2960.method_60656("textures/font/ascii.png");
	private static final class_2960 ATLAS = class_2960.method_60655("walksylib", "pixel_font/ascii");

	private static final int GRID = 16;
	// Cell size the layout metrics below are expressed in.
	private static final int BASE_CELL = 8;
	private static final int ASCENT = 7;
	private static final int LINE = 9;
	private static final int FIRST = 32;
	private static final int LAST = 126;
	// Outside the ASCII range the atlas covers, so it is drawn as three periods.
	private static final int ELLIPSIS = '\u2026';
	private static final int SPACE_WIDTH = 3;
	private static final float BODY_SIZE = Type.CAPTION1.size();
	private static final float HEADING_SIZE = Type.HEADLINE.size();

	private static BitmapFontAtlas atlas;
	private static class_1043 texture;
	private static int textureWidth;
	private static int textureHeight;
	private static int[] widths;
	private static int cell = BASE_CELL;
	private static boolean failed;

	private PixelFont() {
	}

	/**
	 * Whole device pixels per font pixel for {@code size}; at and above the heading size
	 * the scale stays at least one step above the body size's scale.
	 */
	private static float pixelScale(float size) {
		float perPixel = DevicePixels.perLogicalY() / Fonts.PIXEL_SIZE_PER_PIXEL;
		int scale = Math.max(1, Math.round(size * perPixel));

		if (size < HEADING_SIZE) {
			return scale;
		}

		int bodyScale = Math.max(1, Math.round(BODY_SIZE * perPixel));
		return Math.max(scale, bodyScale + 1);
	}

	@Nullable
	static BitmapFontAtlas atlas() {
		if (!load()) {
			return null;
		}
		if (atlas == null) {
			// A stride of cell + 2 gives every cell a one-pixel blank border.
			atlas = BitmapFontAtlas.pixel(texture, textureWidth, textureHeight, widths, cell, cell + 2, ASCENT * cell / BASE_CELL);
		}
		return atlas;
	}

	static float layoutScale(float size) {
		return pixelScale(size) * BASE_CELL / cell;
	}

	static float width(BitmapFontAtlas atlas, String text, float size) {
		return atlas.width(normalize(text)) * layoutScale(size);
	}

	/** The logical size of one font pixel at {@code size}. */
	static float unit(float size) {
		return pixelScale(size) / DevicePixels.perLogicalY();
	}

	static float height(float size) {
		return LINE * unit(size);
	}

	static float ascent(float size) {
		return ASCENT * unit(size);
	}

	/** The drop-shadow offset: whole device pixels scaled with {@code size}. */
	static float shadowOffset(float size) {
		return Math.max(1, Math.round(size * DevicePixels.perLogicalY() / Fonts.PIXEL_SIZE_PER_PIXEL)) / DevicePixels.perLogicalY();
	}

	/** The shadow color: the ink at a quarter brightness, alpha kept. */
	static int shadowColor(int color) {
		return (color & 0xFF000000) | ((color >> 2) & 0x3F3F3F);
	}

	static String normalize(String text) {
		return text.indexOf(ELLIPSIS) < 0 ? text : text.replace("\u2026", "...");
	}

	private static boolean load() {
		if (texture != null) return true;
		if (failed) return false;

		try (InputStream stream = class_310.method_1551().method_1478().open(SOURCE)) {
			class_1011 source = class_1011.method_4309(stream);
			int w = source.method_4307();
			int h = source.method_4323();
			cell = Math.max(1, w / GRID);
			int stride = cell + 2;
			int rows = h / cell;

			class_1011 out = new class_1011(class_1011.class_1012.field_4997, GRID * stride, rows * stride, true);

			for (int y = 0; y < rows * cell; y++) {
				for (int x = 0; x < GRID * cell; x++) {
					int alpha = (source.method_61940(x, y) >>> 24) & 0xFF;
					out.method_61941(
						x / cell * stride + 1 + x % cell,
						y / cell * stride + 1 + y % cell,
						0xFF000000 | (alpha << 16) | (alpha << 8) | alpha
					);
				}
			}

			int[] measured = new int[LAST + 1];
			for (int code = 0; code <= LAST; code++) {
				measured[code] = code < FIRST ? -1 : code == ' ' ? SPACE_WIDTH * cell / BASE_CELL : columnWidth(source, code, w, h);
			}

			source.close();
			textureWidth = out.method_4307();
			textureHeight = out.method_4323();
			widths = measured;
			texture = new class_1043(out);
			class_310.method_1551().method_1531().method_4616(ATLAS, texture);
			return true;
		} catch (Exception e) {
			failed = true;
			WalksyLib.getLogger().err("Could not load the Minecraft font for the Minecraft UI style: " + e.getMessage());
			return false;
		}
	}

	/** Rightmost ink column + 1, 0 for a blank cell, or -1 when the cell lies outside the texture. */
	private static int columnWidth(class_1011 source, int code, int w, int h) {
		int cellX = (code % GRID) * cell;
		int cellY = (code / GRID) * cell;
		if (cellX + cell > w || cellY + cell > h) {
			return -1;
		}

		for (int col = cell - 1; col >= 0; col--) {
			for (int row = 0; row < cell; row++) {
				if (((source.method_61940(cellX + col, cellY + row) >>> 24) & 0xFF) != 0) {
					return col + 1;
				}
			}
		}
		return 0;
	}
}
