/*
 * Builds glyph quads and text widths from one bitmap atlas. pixel() maps glyphs onto an existing
 * grid texture. create() rasterizes each charset character with STB, picks the smallest fitting
 * power-of-two square via fits(), packs glyphs with the same shelf algorithm, collects kerning
 * pairs and registers a dynamic texture. buildVerticesRaw and widthPx walk text identically:
 * unknown characters are skipped, kerning is keyed by the previous drawn character, and the pen
 * advances by each glyph's advance.
 */
package main.walksy.lib.core.render.font.msdf;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import main.walksy.lib.core.render.ContentStretch;
import main.walksy.lib.core.render.DevicePixels;
import main.walksy.lib.core.render.OverlayBounds;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1044;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;
import org.lwjgl.BufferUtils;
import org.lwjgl.stb.STBTTFontinfo;
import org.lwjgl.stb.STBTruetype;

/**
 * A bitmap glyph atlas, either baked from a TrueType face with STB or laid over a
 * pre-packed pixel-art texture.
 */
final class BitmapFontAtlas {
	/**
	 * Each packed glyph gets this many pixels of copied edge pixels on every side, plus a
	 * one-pixel gap after each glyph and each row.
	 */
	private static final int GLYPH_GUTTER = 2;
	private static final int MIN_ATLAS_SIZE = 256;
	/**
	 * The side doubles from the minimum up to this cap; at the cap, glyphs that still do not fit
	 * are dropped by create.
	 */
	private static final int MAX_ATLAS_SIZE = 4096;

	private final class_1044 texture;
	private final Map<Integer, Glyph> glyphs;
	private final Map<Integer, Map<Integer, Float>> kernings;
	private final float baselinePx;
	private final int physicalSize;
	/**
	 * Only pixel() sets this to true.
	 */
	private boolean pixelArt;

	private BitmapFontAtlas(class_1044 texture, Map<Integer, Glyph> glyphs, Map<Integer, Map<Integer, Float>> kernings, float baselinePx, int physicalSize) {
		this.texture = texture;
		this.glyphs = glyphs;
		this.kernings = kernings;
		this.baselinePx = baselinePx;
		this.physicalSize = physicalSize;
	}

	/**
	 * A pixel-art atlas over a pre-packed texture: glyph N sits at column {@code N % 16}
	 * and row {@code N / 16} of a {@code stride}-px grid, with a one-pixel border around
	 * each {@code cell}px cell. {@code cellWidths[code]} is the glyph's ink width
	 * (negative = absent, zero = whitespace); the advance is one pixel more.
	 */
	static BitmapFontAtlas pixel(class_1044 texture, int textureWidth, int textureHeight, int[] cellWidths, int cell, int stride, int ascent) {
		Map<Integer, Glyph> glyphs = new HashMap<>();
		for (int code = 0; code < cellWidths.length; code++) {
			int width = cellWidths[code];
			if (width < 0) continue;
			// Advance is ink width plus one pixel of spacing; a zero-width cell becomes an
			// advance-only glyph that emits no quad.
			float advance = width + 1;
			if (width == 0) {
				glyphs.put(code, new Glyph(advance, 0, 0, 0, 0, 0f, 0f, 0f, 0f));
				continue;
			}
			// Example: with stride 10, code 65 sits at column 1, row 4, so its frame starts at
			// (10, 40).
			int frameX = (code % 16) * stride;
			int frameY = (code / 16) * stride;
			// The quad spans the ink plus its one-pixel border, shifted left by 1 and up by ascent
			// + 1, so the ink starts at the pen and the cell top sits ascent pixels above the
			// baseline.
			glyphs.put(code, new Glyph(advance, -1, -ascent - 1, width + 2, cell + 2,
				(float) frameX / textureWidth, (float) frameY / textureHeight,
				(float) (frameX + width + 2) / textureWidth, (float) (frameY + cell + 2) / textureHeight));
		}
		BitmapFontAtlas atlas = new BitmapFontAtlas(texture, glyphs, Map.of(), ascent, cell + 1);
		atlas.pixelArt = true;
		return atlas;
	}

	/**
	 * Dry run of the packing loop in create. It must advance curX, curY and rowH exactly as that
	 * loop does, or the chosen size will not match the real packing.
	 */
	private static boolean fits(List<int[]> glyphSizes, int atlasSize) {
		int curX = 0, curY = 0, rowH = 0;
		for (int[] size : glyphSizes) {
			if (size[0] <= 0 || size[1] <= 0) continue;
			// Example: a 10x12 glyph occupies 14x16 and moves the next glyph to curX + 15.
			int packedW = size[0] + GLYPH_GUTTER * 2;
			int packedH = size[1] + GLYPH_GUTTER * 2;
			if (curX + packedW > atlasSize) {
				curX = 0;
				curY += rowH + 1;
				rowH = 0;
			}
			if (curY + packedH > atlasSize) {
				return false;
			}
			rowH = Math.max(rowH, packedH);
			curX += packedW + 1;
		}
		return true;
	}

	/** A rasterized glyph before packing; {@code pixels} is null for glyphs without ink. */
	private record GlyphBitmap(int code, ByteBuffer pixels, int w, int h, int xoff, int yoff, float advance) {
	}

	/**
	 * Bakes {@code charset} from a TrueType face at {@code physicalSize} px into the
	 * smallest power-of-two atlas that fits, and registers the texture.
	 */
	static BitmapFontAtlas create(STBTTFontinfo info, String charset, int physicalSize) {
		// Scale that converts font units to pixels so the ascent-to-descent span equals
		// physicalSize.
		float scale = STBTruetype.stbtt_ScaleForPixelHeight(info, physicalSize);

		IntBuffer ascBuf = BufferUtils.createIntBuffer(1);
		IntBuffer dscBuf = BufferUtils.createIntBuffer(1);
		IntBuffer gapBuf = BufferUtils.createIntBuffer(1);
		STBTruetype.stbtt_GetFontVMetrics(info, ascBuf, dscBuf, gapBuf);
		// The baseline is measured from the atlas line top as ascent plus line gap; descent is
		// only needed for the scale.
		float baselinePx = (ascBuf.get(0) + gapBuf.get(0)) * scale;

		IntBuffer wb = BufferUtils.createIntBuffer(1);
		IntBuffer hb = BufferUtils.createIntBuffer(1);
		IntBuffer xb = BufferUtils.createIntBuffer(1);
		IntBuffer yb = BufferUtils.createIntBuffer(1);
		IntBuffer advBuf = BufferUtils.createIntBuffer(1);
		IntBuffer lsbBuf = BufferUtils.createIntBuffer(1);

		Map<Integer, GlyphBitmap> bitmaps = new HashMap<>();
		for (int i = 0; i < charset.length(); i++) {
			int cp = charset.charAt(i);
			STBTruetype.stbtt_GetCodepointHMetrics(info, cp, advBuf, lsbBuf);
			float advance = advBuf.get(0) * scale;
			// xb and yb receive the bitmap's offset from the pen origin; for ink above the
			// baseline, yb is negative.
			ByteBuffer bm = STBTruetype.stbtt_GetCodepointBitmap(info, 0f, scale, cp, wb, hb, xb, yb);
			int w = wb.get(0);
			int h = hb.get(0);

			// Glyphs without ink keep their advance, so spaces still move the pen.
			if (bm != null && w > 0 && h > 0) {
				bitmaps.put(cp, new GlyphBitmap(cp, bm, w, h, xb.get(0), yb.get(0), advance));
			} else {
				bitmaps.put(cp, new GlyphBitmap(cp, null, 0, 0, 0, 0, advance));
			}
		}

		List<int[]> glyphSizes = new ArrayList<>(bitmaps.size());
		for (GlyphBitmap bm : bitmaps.values()) {
			glyphSizes.add(new int[] { bm.w(), bm.h() });
		}
		int atlasSize = MIN_ATLAS_SIZE;
		// The loop can stop at the cap without a fit; the packing loop then skips whatever
		// overflows.
		while (atlasSize < MAX_ATLAS_SIZE && !fits(glyphSizes, atlasSize)) {
			atlasSize *= 2;
		}
		class_1011 img = new class_1011(class_1011.class_1012.field_4997, atlasSize, atlasSize, true);
		// Clear to transparent so unwritten padding/gaps can't read as coverage.
		img.method_4326(0, 0, atlasSize, atlasSize, 0);

		int curX = 0, curY = 0, rowH = 0;
		Map<Integer, Glyph> glyphs = new HashMap<>();
		// Iterates the same unmodified map as the glyphSizes list, so the order matches what
		// fits() checked.
		for (GlyphBitmap bm : bitmaps.values()) {
			if (bm.w() <= 0 || bm.h() <= 0) {
				glyphs.put(bm.code(), new Glyph(bm.advance(), 0, 0, 0, 0, 0f, 0f, 0f, 0f));
				continue;
			}
			int packedW = bm.w() + GLYPH_GUTTER * 2;
			int packedH = bm.h() + GLYPH_GUTTER * 2;
			if (curX + packedW > atlasSize) {
				curX = 0;
				curY += rowH + 1;
				rowH = 0;
			}
			// An overflowing glyph is freed and gets no entry, so text lookups skip it with no
			// advance at all.
			if (curY + packedH > atlasSize) {
				STBTruetype.stbtt_FreeBitmap(bm.pixels());
				continue;
			}
			// The glyph origin lies inside its gutter; the UVs below cover only the ink, never the
			// gutter.
			int glyphX = curX + GLYPH_GUTTER;
			int glyphY = curY + GLYPH_GUTTER;
			AtlasGlyphWriter.writeGrayscaleGlyphWithGutter(img, bm.pixels(), glyphX, glyphY, bm.w(), bm.h(), GLYPH_GUTTER);

			// Example: glyphX 2, width 10, atlas 256 gives u0 ≈ 0.0078 and u1 ≈ 0.0469.
			float u0 = (float) glyphX / atlasSize;
			float v0 = (float) glyphY / atlasSize;
			float u1 = (float) (glyphX + bm.w()) / atlasSize;
			float v1 = (float) (glyphY + bm.h()) / atlasSize;
			glyphs.put(bm.code(), new Glyph(bm.advance(), bm.xoff(), bm.yoff(), bm.w(), bm.h(), u0, v0, u1, v1));
			// The STB bitmap can be freed here because its pixels are already copied into the
			// image.
			STBTruetype.stbtt_FreeBitmap(bm.pixels());

			rowH = Math.max(rowH, packedH);
			curX += packedW + 1;
		}

		Map<Integer, Map<Integer, Float>> kernings = new HashMap<>();
		// Every ordered pair is queried; only nonzero kerns are stored, scaled to pixels and keyed
		// by the first character, then the second.
		for (int ci = 0; ci < charset.length(); ci++) {
			for (int cj = 0; cj < charset.length(); cj++) {
				int a = charset.charAt(ci);
				int b = charset.charAt(cj);
				int kern = STBTruetype.stbtt_GetCodepointKernAdvance(info, a, b);
				if (kern != 0) {
					kernings.computeIfAbsent(a, k -> new HashMap<>()).put(b, kern * scale);
				}
			}
		}

		class_1043 dynTex = new class_1043(img);
		// The id combines the size with the identity of the font info, so different sizes or faces
		// get distinct ids.
		class_2960 texId = class_2960.method_60655("walksylib", "bitmap_font_atlas/" + physicalSize + "x_" + System.identityHashCode(info));
		class_310.method_1551().method_1531().method_4616(texId, dynTex);
		return new BitmapFontAtlas(dynTex, glyphs, kernings, baselinePx, physicalSize);
	}

	class_1044 texture() {
		return texture;
	}

	/** Counts the glyphs of {@code text} that produce a quad. */
	int countRenderable(String text) {
		// The count equals the number of quads buildVerticesRaw emits, each written as four
		// vertices.
		int n = 0;
		for (int i = 0; i < text.length(); i++) {
			Glyph g = glyphs.get((int) text.charAt(i));
			if (g != null && g.renderable()) n++;
		}
		return n;
	}

	boolean pixelArt() {
		return pixelArt;
	}

	int physicalSize() {
		return physicalSize;
	}

	void buildVerticesRaw(ByteBuffer buf, Matrix3x2f pose, String text, float x, float y, int color, @Nullable OverlayBounds bounds, float layoutScale, @Nullable ContentStretch stretch, boolean snap) {
		// Layout runs in device pixels; quad corners convert back to logical units when emitted.
		float sx = DevicePixels.perLogicalX();
		// sx and sy are device pixels per logical unit on each axis.
		float sy = DevicePixels.perLogicalY();
		float penXPx = x * sx;
		// Example: y = 10, sy = 2, baselinePx = 9, layoutScale = 1 gives (20 + 9) / 2 = 14.5
		// logical units; this is snapped if requested and then converted back to device pixels.
		float rawBaseY = (y * sy + baselinePx * layoutScale) / sy;
		float baseYPx = (snap ? DevicePixels.snapY(rawBaseY, pose) : rawBaseY) * sy;
		// -1 has no kerning map, so the first glyph gets no kern.
		int prev = -1;
		for (int i = 0; i < text.length(); i++) {
			int ch = text.charAt(i);
			Glyph g = glyphs.get(ch);
			// Skipped characters leave prev unchanged, so kerning applies across them.
			if (g == null) continue;
			Map<Integer, Float> kern = kernings.get(prev);
			if (kern != null) {
				penXPx += kern.getOrDefault(ch, 0f) * layoutScale;
			}
			if (g.renderable()) {
				// Only the emitted position is snapped; penXPx stays unrounded, so snapping errors
				// do not accumulate along the line.
				float glyphXPx = snap ? DevicePixels.snapX(penXPx / sx, pose) * sx : penXPx;
				g.emitRaw(buf, pose, glyphXPx, baseYPx, sx, sy, color, bounds, layoutScale, stretch);
			}
			penXPx += g.advance * layoutScale;
			prev = ch;
		}
	}

	/**
	 * Unlike buildVerticesRaw, this ignores layoutScale, so callers must scale the result
	 * themselves.
	 */
	float width(String text) {
		return widthPx(text) / DevicePixels.perLogicalX();
	}

	/**
	 * Follows the same walk as buildVerticesRaw, but sums advances and kerns only.
	 */
	private float widthPx(String text) {
		float w = 0f;
		int prev = -1;
		for (int i = 0; i < text.length(); i++) {
			int ch = text.charAt(i);
			Glyph g = glyphs.get(ch);
			if (g == null) continue;
			Map<Integer, Float> kern = kernings.get(prev);
			if (kern != null) {
				w += kern.getOrDefault(ch, 0f);
			}
			w += g.advance;
			prev = ch;
		}
		return w;
	}

	@Override
	public String toString() {
		return "BitmapFontAtlas{" + physicalSize + "px}";
	}

	/**
	 * Offsets and size are in atlas pixels relative to the pen and baseline; u and v are
	 * normalized texture coordinates.
	 */
	private record Glyph(float advance, int xoff, int yoff, int w, int h, float u0, float v0, float u1, float v1) {
		boolean renderable() {
			return w > 0 && h > 0;
		}

		void emitRaw(ByteBuffer buf, Matrix3x2f pose, float xPx, float baselineYPx, float sx, float sy, int color, @Nullable OverlayBounds bounds, float layoutScale, @Nullable ContentStretch stretch) {
			// Offsets are scaled in device pixels and then divided back to logical units, matching
			// the pen's space.
			float px0 = (xPx + xoff * layoutScale) / sx;
			float py0 = (baselineYPx + yoff * layoutScale) / sy;
			float px1 = (xPx + (xoff + w) * layoutScale) / sx;
			float py1 = (baselineYPx + (yoff + h) * layoutScale) / sy;

			// Corners are written in the order top-left, bottom-left, bottom-right, top-right.
			MsdfGlyph.writeVertex(buf, pose, px0, py0, u0, v0, color, bounds, stretch);
			MsdfGlyph.writeVertex(buf, pose, px0, py1, u0, v1, color, bounds, stretch);
			MsdfGlyph.writeVertex(buf, pose, px1, py1, u1, v1, color, bounds, stretch);
			MsdfGlyph.writeVertex(buf, pose, px1, py0, u1, v0, color, bounds, stretch);
		}
	}
}
