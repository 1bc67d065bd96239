/*
 * Builds a text font in one of two ways. It can rasterise single-channel signed distance fields
 * from TrueType or OpenType bytes with stb_truetype and shelf-pack them into a 2048x2048 texture,
 * or it can read multi-channel SDF metrics from JSON and pair them with an atlas texture that
 * already exists. Each draw call picks a route: the pixel font in Minecraft UI style, then an
 * exact-size or oversampled bitmap atlas for TTF fonts up to 160 device pixels, and otherwise the
 * SDF atlas. Quads go to BitmapTextRenderQueue or MsdfRenderQueue. The width and height methods
 * make their choices in the same order. The tuning setters rewrite the shared three-vec4 parameter
 * uniform buffer as soon as they are called.
 */
package main.walksy.lib.core.render.font.msdf;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import main.walksy.lib.core.gui.style.Theme;
import main.walksy.lib.core.gui.style.UiStyle;
import main.walksy.lib.core.render.ContentStretch;
import main.walksy.lib.core.render.DevicePixels;
import main.walksy.lib.core.render.OverlayBounds;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.element.WLRect;
import main.walksy.lib.core.render.gpu.Std140Size;
import main.walksy.lib.core.render.gpu.Std140Writer;
import main.walksy.lib.core.render.gpu.WLMapping;
import main.walksy.lib.core.render.gpu.WLUniformBuffer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1044;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3300;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;
import org.lwjgl.BufferUtils;
import org.lwjgl.stb.STBTTFontinfo;
import org.lwjgl.stb.STBTruetype;

/**
 * Signed distance field font with a pixel-font fallback for the Minecraft UI style.
 *
 * <p>Provides text rendering, width measurement, line wrapping and truncation. Fonts are
 * built from either:</p>
 *
 * <ul>
 *   <li>typographic font bytes via {@link Builder#ttf(class_2960)} or
 *       {@link Builder#font(class_2960)}</li>
 *   <li>MSDF metadata + texture via {@link Builder#data(class_2960)} and
 *       {@link Builder#atlas(class_2960)}</li>
 * </ul>
 *
 * <p>Minecraft-style text and small TTF-built text bypass the SDF path and
 * use {@link BitmapFontAtlas}.</p>
 */
@Environment(EnvType.CLIENT)
public final class MsdfFont {

    /** std140 uniform block size. */
    static final int UBO_SIZE;

    public static final String ASCII_PRINTABLE;

    static {
        // The block holds three vec4 values, and uploadParams must write them in this same order
        // and count.
        Std140Size c = new Std140Size();
        c.putVec4();
        c.putVec4();
        c.putVec4();
        UBO_SIZE = c.get();
        StringBuilder sb = new StringBuilder(96);
        // Covers the codes 32 through 126, which is 95 characters from space to tilde; this is the
        // default builder charset.
        for (int i = 32; i < 127; i++) sb.append((char) i);
        ASCII_PRINTABLE = sb.toString();
    }


    /**
     * truncate measures this suffix at the draw size to work out how much of the text still fits.
     */
    private static final String ELLIPSIS = "...";

    /** Pixel height the TTF glyphs are rasterised at for the SDF atlas; metrics
     *  are normalised by this value. */
    private static final int GLYPH_SIZE = 128;

    /** stbtt_GetCodepointSDF padding. */
    private static final int PADDING = 12;

    /** Extra empty pixels around each glyph slot in the atlas. */
    private static final int ATLAS_GUTTER = 2;

    /** SDF value that marks the glyph edge ( 128 as unsigned byte ). */
    private static final byte ON_EDGE = (byte) 0x80;

    /** pixel_dist_scale passed to stbtt_GetCodepointSDF. */
    private static final float PIXEL_DIST = 10.625f;

    /** SDF range fed to the shader for TTF-built fonts. */
    private static final float DISTANCE_RANGE = 24f;

    /**
     * Largest on-screen text height (device pixels) served by the on-demand
     * bitmap atlases. Past this text falls back to the SDF atlas. Atlases are
     * keyed by exact device pixels, so their memory is bounded by how many
     * distinct sizes are used.
     */
    private static final int BITMAP_MAX_DEVICE_PX = 160;

    /** Dense-atlas oversample factor while a {@link ContentStretch} is active. */
    private static final int STRETCH_OVERSAMPLE = 3;

    /** Dense-atlas oversample factor when the pose is noticeably scaled. */
    private static final int MOTION_OVERSAMPLE = 2;

    // ==================== Fields ====================

    private final class_1044 texture;
    /**
     * Measured in em units and multiplied by the draw size, so a value of 1.2 at size 10 gives a
     * 12-unit line.
     */
    private final float metricsLineHeight;
    /**
     * Per-em descender, negative below the baseline; added to the line height, it places the
     * baseline below the top y.
     */
    private final float metricsDescender;
    /**
     * Keyed by UTF-16 char value, so a surrogate pair is looked up as two separate keys. Blank
     * glyphs such as space are still stored for their advance.
     */
    private final Map<Integer, MsdfGlyph> glyphs;
    /**
     * The outer key is the left char and the inner key is the right char, with per-em values.
     * Lookups start with prev set to -1, so the first character of a string picks up no kerning.
     */
    private final Map<Integer, Map<Integer, Float>> kernings;
    /**
     * Normalised edge threshold written to the shader: 128/255 for fonts built from TTF data and
     * 0.5 for JSON fonts.
     */
    private final float onEdge;

    private final float distanceRange;

    /** True when loaded from MSDF JSON data ( multi-channel ); false when
     *  built from a font file ( stbtt_GetCodepointSDF, single-channel ). */
    private final boolean isMsdf;

    /** Font buffer & info, kept alive so bitmap atlases can be rasterised on
     *  demand. Only non-null for TTF-built fonts ( the JSON path doesn't carry
     *  font data ). */
    private final ByteBuffer ttfBuffer;
    private final STBTTFontinfo ttfInfo;
    /**
     * The set of characters rasterised into every bitmap atlas created on demand.
     */
    private final String ttfCharset;
    /**
     * JSON fonts get an immutable empty map. They never write to it, because getBitmapAtlas
     * returns null before any insert and denseFor only runs with a non-null normal atlas.
     */
    private final Map<BitmapAtlasKey, BitmapFontAtlas> bitmapAtlases;

    /**
     * These defaults reach the GPU through the uploadParams call at the end of the constructor.
     */
    private float thickness = 0.0f;
    private float smoothness = 0.5f;
    private boolean outline = false;
    private int outlineColor = 0xFF000000;
    private float outlineThickness = 0.0f;

    /**
     * Package-private, and its size is UBO_SIZE.
     */
    final WLUniformBuffer paramsUbo;

    /**
     * Equality depends only on the pixel size, so a dense atlas at 72px and a normal atlas at 72px
     * share a single map entry.
     */
    private record BitmapAtlasKey(
            int physicalSize
    ) {
    }

    // ==================== Construction ====================

    private MsdfFont(
            class_1044 texture,
            float lineHeight,
            float descender,
            Map<Integer, MsdfGlyph> glyphs,
            Map<Integer, Map<Integer, Float>> kernings,
            float onEdge,
            float distanceRange,
            boolean isMsdf,
            ByteBuffer ttfBuffer,
            STBTTFontinfo ttfInfo,
            String ttfCharset
    ) {
        this.texture = texture;
        this.metricsLineHeight = lineHeight;
        this.metricsDescender = descender;
        this.glyphs = glyphs;
        this.kernings = kernings;
        this.onEdge = onEdge;
        this.distanceRange = distanceRange;
        this.isMsdf = isMsdf;
        this.ttfBuffer = ttfBuffer;
        this.ttfInfo = ttfInfo;
        this.ttfCharset = ttfCharset;
        // TTF fonts get on-demand bitmap atlases keyed by physical pixel size;
        // seeded by warm() and filled lazily for other sizes.
        this.bitmapAtlases = ttfInfo != null ? new ConcurrentHashMap<>() : Map.of();

        // The buffer must exist before uploadParams runs below; uploadParams returns early while
        // it is null.
        this.paramsUbo = WLRenderSystem.uniformBuffer("walksylib msdf params", UBO_SIZE);

        uploadParams();
    }

    // ==================== Runtime tuning ====================

    public MsdfFont thickness(float v) {
        // Every setter remaps and rewrites the whole uniform block right away instead of batching
        // changes.
        this.thickness = v;
        uploadParams();
        return this;
    }

    public MsdfFont smoothness(float v) {
        this.smoothness = v;
        uploadParams();
        return this;
    }

    public MsdfFont outline(int color, float thick) {
        // A thickness of zero or less turns outline rendering off, but the color is still stored
        // and uploaded.
        this.outline = thick > 0.0f;
        this.outlineColor = color;
        this.outlineThickness = thick;
        uploadParams();
        return this;
    }

    public MsdfFont noOutline() {
        // Zero thickness sets the outline flag to false in the uploaded block.
        return outline(0, 0);
    }

    // ==================== Drawing ====================

    public void extract(WLGraphics2D graphics, String text, float x, float y, float size, int color) {
        // Text with no glyph that has ink, such as only spaces or only unknown chars, queues
        // nothing at all.
        if (countRenderable(text) == 0) return;
        // extractPixel returns false when no pixel atlas is loaded, so the call falls through to
        // the bitmap or SDF route.
        if (UiStyle.minecraft() && extractPixel(graphics, text, x, y, size, color)) return;

        // One copy of the pose is shared by every enqueue made in this call.
        var pose = new Matrix3x2f(graphics.pose());
        var scissor = graphics.scissor();
        // The atlas is chosen once per call and reused for every defocus tap and for the shadow.
        var bitmap = bitmapFor(size, pose);
        if (WLRenderSystem.contentDefocus().isActive()) {
            // In defocus mode each tap draws the text at its own offset and color, and neither the
            // plain draw nor the theme shadow happens.
            for (int i = 0; i < WLRenderSystem.contentDefocus().tapCount(); i++) {
                int tap = WLRenderSystem.contentDefocus().tapColor(color, i);
                // A tap whose alpha byte is zero would be invisible, so it is skipped.
                if ((tap >>> 24) == 0) continue;
                float tapX = x + WLRenderSystem.contentDefocus().tapDx(i);
                float tapY = y + WLRenderSystem.contentDefocus().tapDy(i);
                if (bitmap != null) {
                    BitmapTextRenderQueue.enqueue(bitmap.atlas(), bitmap.layoutScale(), text, pose, tapX, tapY, tap, scissor);
                } else {
                    MsdfRenderQueue.enqueue(this, text, pose, tapX, tapY, size, tap, scissor);
                }
            }
            return;
        }

        // Dark themes draw a drop shadow under the text.
        if (Theme.get().isDark()) {
            // The shadow is enqueued before the main text. Its offset and color come from
            // PixelFont helpers even on the bitmap and SDF routes.
            float offset = PixelFont.shadowOffset(size);
            int shadow = PixelFont.shadowColor(color);
            if (bitmap != null) {
                BitmapTextRenderQueue.enqueue(bitmap.atlas(), bitmap.layoutScale(), text, pose, x + offset, y + offset, shadow, scissor);
            } else {
                MsdfRenderQueue.enqueue(this, text, pose, x + offset, y + offset, size, shadow, scissor);
            }
        }
        // The bitmap route returns here so the same text is not queued a second time on the SDF
        // route.
        if (bitmap != null) {
            BitmapTextRenderQueue.enqueue(bitmap.atlas(), bitmap.layoutScale(), text, pose, x, y, color, scissor);
            return;
        }
        MsdfRenderQueue.enqueue(this, text, pose, x, y, size, color, scissor);
    }

    public void extractWithShadow(WLGraphics2D graphics, String text, float x, float y, float size, int color) {
        // Uses a fixed 1-unit offset down and to the right and a quarter-intensity shadow color.
        extractWithShadow(graphics, text, x, y, size, color, 1f, 1f, shadowColor(color));
    }

    public void extractWithShadow(WLGraphics2D graphics, String text, float x, float y, float size, int color, float shadowOffsetX, float shadowOffsetY, int shadowColor) {
        if (countRenderable(text) == 0) return;
        // Both cases hand off to extract, which ignores the given offsets and shadow color and
        // applies its own tap or theme rules.
        if (WLRenderSystem.contentDefocus().isActive() || UiStyle.minecraft()) {
            extract(graphics, text, x, y, size, color);
            return;
        }

        var pose = new Matrix3x2f(graphics.pose());
        var scissor = graphics.scissor();
        var bitmap = bitmapFor(size, pose);
        if (bitmap != null) {
            BitmapTextRenderQueue.enqueue(bitmap.atlas(), bitmap.layoutScale(), text, pose, x + shadowOffsetX, y + shadowOffsetY, shadowColor, scissor);
            BitmapTextRenderQueue.enqueue(bitmap.atlas(), bitmap.layoutScale(), text, pose, x, y, color, scissor);
            return;
        }

        MsdfRenderQueue.enqueue(this, text, pose, x + shadowOffsetX, y + shadowOffsetY, size, shadowColor, scissor);
        MsdfRenderQueue.enqueue(this, text, pose, x, y, size, color, scissor);
    }

    /** Quarter-intensity shadow for an arbitrary color, keeping its alpha. */
    private static int shadowColor(int color) {
        // The mask clears the low two bits of each channel so the shift cannot carry into the next
        // channel. For example, 0xFF8040C0 becomes 0xFF201030.
        return (color & 0xFF000000) | ((color & 0x00FCFCFC) >> 2);
    }

    void buildVerticesRaw(ByteBuffer buf, Matrix3x2f pose, String text,
                          float size, float x, float y, int color,
                          @Nullable OverlayBounds bounds, @Nullable ContentStretch stretch) {
        // The baseline sits (lineHeight + descender) * size below the top. With 1.2 and -0.25 at
        // size 10, that is 9.5 below y.
        float baselineY = y + (metricsLineHeight + metricsDescender) * size;
        int prev = -1;
        for (int i = 0; i < text.length(); i++) {
            int ch = text.charAt(i);
            MsdfGlyph g = glyphs.get(ch);
            // A missing or non-renderable glyph adds nothing to x and does not become the kerning
            // predecessor.
            if (g == null || !g.isRenderable()) continue;
            Map<Integer, Float> kern = kernings.get(prev);
            // The kerning for the previous and current pair is in em units, so it is scaled by
            // size before moving the pen.
            if (kern != null) x += kern.getOrDefault(ch, 0f) * size;
            // The value emitRaw returns is added to the pen x, which moves the next glyph along.
            x += g.emitRaw(buf, pose, size, x, baselineY, color, bounds, stretch);
            prev = ch;
        }
    }

    // ==================== Accessors ====================

    class_1044 getTexture() {
        return texture;
    }

    WLUniformBuffer getParamsUbo() {
        return paramsUbo;
    }

    // ==================== On-demand glyphs ====================

    private record BitmapChoice(
            BitmapFontAtlas atlas,
            float layoutScale
    ) {
    }

    /**
     * Route one draw call: the normal exact-size atlas for unscaled draws, a dense
     * oversampled atlas for stretched or scaled draws, and null ( SDF path ) when
     * no bitmap atlas serves the size.
     */
    @Nullable
    private BitmapChoice bitmapFor(float size, Matrix3x2f pose) {
        // A null here means no bitmap atlas serves this size, so the caller takes the SDF route.
        BitmapFontAtlas normal = getBitmapAtlas(size);
        if (normal == null) return null;
        // An active stretch takes priority over pose scaling and asks for the larger 3x
        // oversample.
        if (ContentStretch.current() != null) return denseFor(normal, STRETCH_OVERSAMPLE);
        // Only a pose that is noticeably scaled uses the 2x dense atlas; an unscaled pose keeps
        // the exact-size atlas at a layout scale of 1.
        if (!DevicePixels.isNearlyUnscaled(pose)) return denseFor(normal, MOTION_OVERSAMPLE);
        return new BitmapChoice(normal, 1f);
    }

    /** Rasterise the normal bitmap atlas for a draw size ahead of first use. */
    public void warm(float size) {
        // Creates and caches the atlas now; for JSON fonts or sizes over the cap it does nothing.
        getBitmapAtlas(size);
    }

    /** Warm the normal atlas plus the dense one stretched draws resolve to. */
    public void warmStretched(float size) {
        BitmapFontAtlas normal = getBitmapAtlas(size);
        // The dense atlas is only warmed when a normal atlas exists for the size.
        if (normal != null) denseFor(normal, STRETCH_OVERSAMPLE);
    }

    /** The dense atlas for an oversample factor, scaled back to the normal em; the normal
     *  atlas itself when the size cap leaves no room to oversample. */
    private BitmapChoice denseFor(BitmapFontAtlas normal, int oversample) {
        int normalPx = normal.physicalSize();
        // The dense size is clamped between the normal size and the 160px cap. For example, 24px
        // at 3x gives 72, 60px at 3x caps at 160, and 160px stays at 160.
        int densePx = Math.max(normalPx, Math.min(normalPx * oversample, BITMAP_MAX_DEVICE_PX));
        // When the cap leaves no headroom, the normal atlas is used at a layout scale of 1.
        if (densePx == normalPx) return new BitmapChoice(normal, 1f);
        BitmapFontAtlas dense = bitmapAtlases.computeIfAbsent(
                new BitmapAtlasKey(densePx),
                key -> BitmapFontAtlas.create(ttfInfo, ttfCharset, key.physicalSize()));
        // The layout scale maps dense-atlas metrics back to normal size; 24px to 72px gives a
        // scale of 1/3.
        return new BitmapChoice(dense, normalPx / (float) densePx);
    }

    /** Null for MSDF JSON fonts ( no font data to rasterise ), beyond
     *  {@link #BITMAP_MAX_DEVICE_PX}, and for non-positive sizes. */
    private BitmapFontAtlas getBitmapAtlas(float size) {
        if (ttfInfo == null || size <= 0f) return null;
        // The size in device pixels is rounded and held at 1 or more. Size 9 at 2.0 device pixels
        // per unit gives 18, and size 0.1 at 1.0 gives 1 instead of 0.
        int physicalSize = Math.max(1, Math.round(size * DevicePixels.perLogicalY()));
        if (physicalSize > BITMAP_MAX_DEVICE_PX) return null;
        BitmapAtlasKey atlasKey = new BitmapAtlasKey(physicalSize);
        // computeIfAbsent on the concurrent map builds each atlas at most once for each pixel
        // size.
        return bitmapAtlases.computeIfAbsent(
                atlasKey,
                key -> BitmapFontAtlas.create(ttfInfo, ttfCharset, key.physicalSize())
        );
    }

    private boolean extractPixel(WLGraphics2D graphics, String raw, float x, float y, float size, int color) {
        var atlas = PixelFont.atlas();
        // Reports no pixel atlas so extract can fall back to the other routes.
        if (atlas == null) return false;

        // Only the normalised string is drawn, and both the shadow and the main text use it.
        String text = PixelFont.normalize(raw);
        var pose = new Matrix3x2f(graphics.pose());
        var scissor = graphics.scissor();
        float layoutScale = PixelFont.layoutScale(size);
        if (Theme.get().isDark()) {
            // The dark-theme shadow moves by one pixel unit on both axes.
            float shadow = PixelFont.unit(size);
            BitmapTextRenderQueue.enqueue(atlas, layoutScale, text, pose, x + shadow, y + shadow, PixelFont.shadowColor(color), scissor);
        }
        BitmapTextRenderQueue.enqueue(atlas, layoutScale, text, pose, x, y, color, scissor);
        return true;
    }

    // ==================== Metrics ====================

    public float width(String text, float size) {
        if (UiStyle.minecraft()) {
            var pixel = PixelFont.atlas();
            // Uses the same pixel-font route as extract so measured widths match Minecraft-style
            // drawing.
            if (pixel != null) return PixelFont.width(pixel, text, size);
        }

        var bitmapAtlas = getBitmapAtlas(size);
        // Measures with the normal exact-size atlas even when the draw would use a dense one.
        if (bitmapAtlas != null) return bitmapAtlas.width(text);

        float w = 0;
        int prev = -1;
        for (int i = 0; i < text.length(); i++) {
            int ch = text.charAt(i);
            MsdfGlyph g = glyphs.get(ch);
            // Every glyph in the map adds its advance, including ones without ink; an unknown char
            // adds nothing and leaves prev unchanged.
            if (g == null) continue;
            Map<Integer, Float> kern = kernings.get(prev);
            if (kern != null) w += kern.getOrDefault(ch, 0f) * size;
            w += g.getAdvance() * size;
            prev = ch;
        }
        return w;
    }

    public String truncate(String text, float size, float maxWidth) {
        if (text == null) return "";
        // Text that already fits is returned unchanged with no ellipsis added.
        if (width(text, size) <= maxWidth) return text;
        float room = maxWidth - width(ELLIPSIS, size);
        // When the ellipsis alone fills the room, only the ellipsis is returned, whatever its
        // width.
        if (room <= 0) return ELLIPSIS;
        int end = text.length();
        while (end > 0 && width(text.substring(0, end), size) > room) end--;
        // Trailing whitespace is removed so the ellipsis sits right against the last visible char.
        return text.substring(0, end).stripTrailing() + ELLIPSIS;
    }

    public List<String> wrap(String text, float size, float maxWidth) {
        List<String> lines = new ArrayList<>();
        // Null, empty and all-whitespace text give an empty list.
        if (text == null || text.isBlank()) return lines;
        StringBuilder line = new StringBuilder();
        // Splitting on runs of whitespace turns newlines and tabs into single spaces between
        // words.
        for (String word : text.trim().split("\\s+")) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            // A word is only moved to a new line when the current line has something on it. A
            // single word wider than maxWidth therefore stays on its own line without being
            // broken.
            if (width(candidate, size) > maxWidth && !line.isEmpty()) {
                lines.add(line.toString());
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(candidate);
            }
        }
        // Adds the last partly filled line, which the loop never flushes itself.
        if (!line.isEmpty()) lines.add(line.toString());
        return lines;
    }

    public float height(float size) {
        // In pixel style the height comes from PixelFont; otherwise it is the per-em line height
        // times size.
        if (UiStyle.minecraft() && PixelFont.atlas() != null) return PixelFont.height(size);
        return metricsLineHeight * size;
    }

    public boolean pixelated(float size) {
        // True exactly when width and height take the pixel-font route.
        return UiStyle.minecraft() && PixelFont.atlas() != null;
    }

    public float topForPixelCenter(float centerY, float size) {
        // Centers the pixel-font ascent on centerY.
        return centerY - PixelFont.ascent(size) / 2f;
    }

    public float leftForPixelCenter(float centerX, String text, float size) {
        // Centers the text width minus one pixel unit on centerX.
        return centerX - (width(text, size) - PixelFont.unit(size)) / 2f;
    }

    /** Top position that places the text baseline at the requested y. */
    public float topForBaseline(float baselineY, float size) {
        if (UiStyle.minecraft() && PixelFont.atlas() != null) {
            return baselineY - PixelFont.ascent(size);
        }
        // The inverse of the baseline offset used in buildVerticesRaw.
        return baselineY - (metricsLineHeight + metricsDescender) * size;
    }

    // ==================== Internals ====================

    int countRenderable(String text) {
        // Counts the glyphs that would produce quads, using the same test that buildVerticesRaw
        // uses to skip glyphs.
        int n = 0;
        for (int i = 0; i < text.length(); i++) {
            MsdfGlyph g = glyphs.get((int) text.charAt(i));
            if (g != null && g.isRenderable()) n++;
        }
        return n;
    }

    void uploadParams() {
        // Returns early when called before the buffer exists.
        if (paramsUbo == null) return;
        // The outline color is unpacked from ARGB and written as RGBA floats in the range 0 to 1.
        float oA = ((outlineColor >> 24) & 0xFF) / 255f;
        float oR = ((outlineColor >> 16) & 0xFF) / 255f;
        float oG = ((outlineColor >> 8) & 0xFF) / 255f;
        float oB = (outlineColor & 0xFF) / 255f;
        try (WLMapping map = paramsUbo.map()) {
            Std140Writer b = map.writer();
            // Writes edge, distance range, thickness and smoothness, then outline thickness,
            // outline flag and MSDF flag, then the outline color.
            b.putVec4(onEdge, distanceRange, thickness, smoothness);
            b.putVec4(outlineThickness, outline ? 1f : 0f, isMsdf ? 1f : 0f, 0f);
            b.putVec4(oR, oG, oB, oA);
        }
    }

    // ==================== Builder ====================

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private class_2960 fontId;
        private class_2960 dataId;
        private class_2960 atlasId;
        /**
         * Used by the TTF build path to choose which glyphs to rasterise and which pairs to check
         * for kerning.
         */
        private String charset = ASCII_PRINTABLE;

        private Builder() {
        }

        public Builder ttf(class_2960 id) {
            // ttf, otf and font all set the same field, so the last one called wins.
            this.fontId = id;
            return this;
        }

        public Builder otf(class_2960 id) {
            this.fontId = id;
            return this;
        }

        public Builder font(class_2960 id) {
            this.fontId = id;
            return this;
        }

        public Builder data(class_2960 id) {
            this.dataId = id;
            return this;
        }

        public Builder atlas(class_2960 id) {
            this.atlasId = id;
            return this;
        }

        public Builder charset(String cs) {
            this.charset = cs;
            return this;
        }

        public MsdfFont build() {
            // When font data and JSON data are both set, the font file is used.
            if (fontId != null) return buildFromFont();
            if (dataId != null) return buildFromJson();
            throw new IllegalStateException(
                    "MsdfFont.Builder: call ttf()/otf()/font() or data()+atlas()"
            );
        }

        // ── Real TTF ( stbtt_GetCodepointSDF ) ───────────────────────────────────

        private MsdfFont buildFromFont() {
            var mc = class_310.method_1551();
            class_3300 resourceManager = mc.method_1478();
            // Building before resources are available fails at once instead of returning a font
            // with no glyphs.
            if (resourceManager == null) {
                throw new IllegalStateException(
                        "Cannot build MsdfFont before Minecraft resources are initialized: " + fontId
                );
            }

            // Load TTF bytes into a direct buffer ( STB requires direct memory ).
            ByteBuffer ttfBuf;
            try (InputStream stream = resourceManager.open(fontId)) {
                byte[] raw = stream.readAllBytes();
                ttfBuf = org.lwjgl.BufferUtils.createByteBuffer(raw.length);
                // flip sets the limit to the byte count so STB reads the whole file from position
                // 0.
                ttfBuf.put(raw).flip();
            } catch (IOException e) {
                throw new RuntimeException("Cannot open font: " + fontId, e);
            }

            // Init stb_truetype.
            STBTTFontinfo info = STBTTFontinfo.create();
            if (!STBTruetype.stbtt_InitFont(info, ttfBuf))
                throw new RuntimeException("stbtt_InitFont failed (not a valid TTF/OTF?): " + fontId);

            // This scale converts font units into pixels for a 128-pixel glyph height.
            float scale = STBTruetype.stbtt_ScaleForPixelHeight(info, GLYPH_SIZE);

            // Font metrics normalised by the em ( same convention as MSDF JSON metrics ).
            IntBuffer ascBuf = BufferUtils.createIntBuffer(1);
            IntBuffer dscBuf = BufferUtils.createIntBuffer(1);
            IntBuffer gapBuf = BufferUtils.createIntBuffer(1);
            STBTruetype.stbtt_GetFontVMetrics(info, ascBuf, dscBuf, gapBuf);
            // Pixel values divided by 128 give em units. For example, 1000 units at a scale of
            // 0.064 gives 0.5.
            float ascender = ascBuf.get(0) * scale / GLYPH_SIZE;
            float descender = dscBuf.get(0) * scale / GLYPH_SIZE; // negative below baseline
            float lineGap = gapBuf.get(0) * scale / GLYPH_SIZE;
            // The descender is negative, so subtracting it adds its depth to the line height.
            float lineHeight = ascender - descender + lineGap;

            // Rasterise all charset glyphs.
            record GlyphBitmap(int code, ByteBuffer pixels, int w, int h, int xoff, int yoff) {
            }
            List<GlyphBitmap> bitmaps = new ArrayList<>(charset.length());
            IntBuffer wb = BufferUtils.createIntBuffer(1);
            IntBuffer hb = BufferUtils.createIntBuffer(1);
            IntBuffer xb = BufferUtils.createIntBuffer(1);
            IntBuffer yb = BufferUtils.createIntBuffer(1);
            // Codepoints with no SDF bitmap or a zero-sized one still get advance-only glyphs
            // later.
            List<Integer> blanks = new ArrayList<>();

            for (int i = 0; i < charset.length(); i++) {
                int cp = charset.charAt(i);
                // The shared size and offset buffers are overwritten on each call, so their values
                // are copied into the record straight away.
                ByteBuffer bm = STBTruetype.stbtt_GetCodepointSDF(
                        info, scale, cp, PADDING, ON_EDGE, PIXEL_DIST, wb, hb, xb, yb
                );
                if (bm == null || wb.get(0) <= 0 || hb.get(0) <= 0) {
                    blanks.add(cp);
                    continue;
                }
                bitmaps.add(new GlyphBitmap(cp, bm, wb.get(0), hb.get(0), xb.get(0), yb.get(0)));
            }

            // Shelf-pack glyphs into a fixed 2048x2048 atlas ( fill rows left to right ).
            // Each slot carries ATLAS_GUTTER empty pixels on every side, plus 1px between slots.
            int atlasW = 2048;
            int atlasH = 2048;
            int curX = 0;
            int curY = 0;
            int rowH = 0;
            record PackPos(int u0, int v0) {
            }
            Map<Integer, PackPos> packPos = new HashMap<>(bitmaps.size());
            for (GlyphBitmap bm : bitmaps) {
                // A slot is the glyph size plus gutters. A 40x50 glyph takes 44x54, and the next
                // slot starts 45 to the right.
                int packedW = bm.w() + ATLAS_GUTTER * 2;
                int packedH = bm.h() + ATLAS_GUTTER * 2;
                // When a slot would cross the right edge, a new row starts below the tallest slot
                // so far plus a 1px gap.
                if (curX + packedW > atlasW) {
                    curX = 0;
                    curY += rowH + 1;
                    rowH = 0;
                }
                // Stopping here means later glyphs get no pack position; they are left out of both
                // the texture and the glyph map.
                if (curY + packedH > atlasH) break;  // atlas full — stop adding
                // The stored origin is inside the gutter, so the UV rectangle covers only the
                // glyph pixels.
                packPos.put(bm.code(), new PackPos(curX + ATLAS_GUTTER, curY + ATLAS_GUTTER));
                if (packedH > rowH) rowH = packedH;
                curX += packedW + 1;
            }

            // Build an MC NativeImage and blit each glyph bitmap into its packed slot.
            class_1011 img = new class_1011(class_1011.class_1012.field_4997, atlasW, atlasH, true);
            // Clearing to transparent zero keeps the gutters and unused space empty.
            img.method_4326(0, 0, atlasW, atlasH, 0x00000000);
            for (GlyphBitmap bm : bitmaps) {
                PackPos pos = packPos.get(bm.code());
                if (pos != null) { // null when the glyph didn't fit ( atlas full )
                    AtlasGlyphWriter.writeGrayscaleGlyphWithGutter(
                            img, bm.pixels(), pos.u0(), pos.v0(), bm.w(), bm.h(), ATLAS_GUTTER
                    );
                }
                // Every SDF bitmap is freed, packed or not; later loops read only the record's
                // sizes and offsets, never its pixels.
                STBTruetype.stbtt_FreeSDF(bm.pixels());
            }

            // Upload directly to GPU.
            class_1043 dynTex = new class_1043(img);
            // The texture id comes from the font id, with slashes and colons turned into
            // underscores.
            String uid = fontId.method_36181().replace("/", "_").replace(":", "_");
            class_2960 texId = class_2960.method_60655("walksylib", "msdf_atlas/" + uid);
            mc.method_1531().method_4616(texId, dynTex);

            // Build glyph metrics.
            IntBuffer advBuf = BufferUtils.createIntBuffer(1);
            IntBuffer lsbBuf = BufferUtils.createIntBuffer(1);
            Map<Integer, MsdfGlyph> glyphs = new HashMap<>();
            for (GlyphBitmap bm : bitmaps) {
                PackPos pos = packPos.get(bm.code());
                if (pos == null) continue; // packed out of atlas — skip metrics
                STBTruetype.stbtt_GetCodepointHMetrics(info, bm.code(), advBuf, lsbBuf);
                // The advance is converted to em units the same way as the vertical metrics.
                float advance = advBuf.get(0) * scale / GLYPH_SIZE;
                float pLeft = bm.xoff() / (float) GLYPH_SIZE;
                // The y offset is negative above the baseline, so it is negated for the top.
                // Offsets -12 and -80 with size 60x100 give left -0.09375, top 0.625, right 0.375
                // and bottom -0.15625.
                float pTop = -bm.yoff() / (float) GLYPH_SIZE;
                float pRight = pLeft + bm.w() / (float) GLYPH_SIZE;
                float pBottom = pTop - bm.h() / (float) GLYPH_SIZE;
                glyphs.put(
                        bm.code(),
                        MsdfGlyph.fromRaw(
                                bm.code(), advance, pLeft, pTop, pRight, pBottom,
                                (float) pos.u0(), (float) pos.v0(), (float) (pos.u0() + bm.w()), (float) (pos.v0() + bm.h()),
                                atlasW, atlasH
                        )
                );
            }
            // Glyphs without ink ( e.g. space ) still carry an advance.
            for (int cp : blanks) {
                STBTruetype.stbtt_GetCodepointHMetrics(info, cp, advBuf, lsbBuf);
                float advance = advBuf.get(0) * scale / GLYPH_SIZE;
                // Blank glyphs get zero plane and UV boxes and keep only their advance.
                glyphs.put(
                        cp,
                        MsdfGlyph.fromRaw(
                                cp, advance, 0f, 0f, 0f, 0f,
                                0f, 0f, 0f, 0f,
                                atlasW, atlasH
                        )
                );
            }

            // Build kerning map.
            Map<Integer, Map<Integer, Float>> kernings = new HashMap<>();
            // Checks every ordered pair in the charset, which is 9025 calls for the default 95
            // characters, and keeps only nonzero kerning.
            for (int ci = 0; ci < charset.length(); ci++) {
                for (int cj = 0; cj < charset.length(); cj++) {
                    int a = charset.charAt(ci);
                    int b = charset.charAt(cj);
                    int kern = STBTruetype.stbtt_GetCodepointKernAdvance(info, a, b);
                    if (kern == 0) continue;
                    kernings.computeIfAbsent(a, k -> new HashMap<>())
                            .put(b, kern * scale / GLYPH_SIZE); // per-em metrics
                }
            }

            // stbtt stores the SDF as unsigned bytes where 128 marks the edge;
            // normalised to [0, 1] that is 128/255.
            float onEdgeNorm = 128f / 255f;
            return new MsdfFont(
                    dynTex, lineHeight, descender, glyphs, kernings,
                    onEdgeNorm,
                    DISTANCE_RANGE,
                    false,
                    ttfBuf, info, charset
            );
        }

        // ── MSDF JSON + atlas texture ─────────────────────────────────────

        private MsdfFont buildFromJson() {
            // JSON metrics need a separate texture, so data() without atlas() fails before any
            // resource is read.
            if (atlasId == null)
                throw new IllegalStateException("MsdfFont.Builder: atlas() required with data()");

            var mc = class_310.method_1551();
            class_3300 resourceManager = mc.method_1478();
            if (resourceManager == null) {
                throw new IllegalStateException(
                        "Cannot build MsdfFont before Minecraft resources are initialized: " + dataId
                );
            }

            FontData fontData;
            try (InputStream stream = resourceManager.open(dataId);
                 InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                // Gson maps the JSON directly onto the FontData record structure.
                fontData = new Gson().fromJson(reader, FontData.class);
            } catch (IOException e) {
                throw new RuntimeException("Cannot read MSDF font data: " + dataId, e);
            }

            // The texture is looked up by the atlasId given to the builder.
            class_1044 tex = mc.method_1531().method_4619(atlasId);
            float aw = fontData.atlas().width();
            float ah = fontData.atlas().height();

            Map<Integer, MsdfGlyph> glyphs = new HashMap<>();
            for (FontData.GlyphData gd : fontData.glyphs()) {
                // If two entries share a unicode value, the later one replaces the earlier.
                glyphs.put(gd.unicode(), new MsdfGlyph(gd, aw, ah));
            }

            Map<Integer, Map<Integer, Float>> kernings = new HashMap<>();
            // The kerning list is optional. Its advances are stored as given and scaled by size
            // only when text is laid out.
            if (fontData.kernings() != null) {
                for (FontData.KerningData k : fontData.kernings()) {
                    kernings.computeIfAbsent(k.leftChar(), key -> new HashMap<>())
                            .put(k.rightChar(), k.advance());
                }
            }

            float lineHeight = fontData.metrics().lineHeight();
            float descender = fontData.metrics().descender();
            float range = fontData.atlas().range();
            // JSON fonts pass no TTF buffer, info or charset, so getBitmapAtlas returns null for
            // them and they always take the SDF route.
            return new MsdfFont(tex, lineHeight, descender, glyphs, kernings, 0.5f, range, true, null, null, null);
        }
    }

}
