/*
 * Renders icons as textures baked at the exact device-pixel size they will cover, so they need not
 * be scaled by the pose at draw time. The first request for an icon id reads and caches its source
 * image. Each distinct (source, pixel width, pixel height, quarter turns) then gets a variant
 * image: it is resampled to the target size, rotated if needed, registered under a derived id,
 * cached and blitted at a snapped position. The extract methods return false when they cannot take
 * this path, so callers can fall back to drawing through the pose.
 */
package main.walksy.lib.core.render.texture;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.render.DevicePixels;
import main.walksy.lib.core.render.WLGraphics2D;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.joml.Matrix3x2f;

final class IconRaster {

    /**
     * Record equality over all four components makes each size and rotation of one source its own
     * cache entry.
     */
    private record Key(class_2960 source, int widthPx, int heightPx, int quarterTurns) {}

    /**
     * Decoded source images, loaded once per id on first use and kept for later variants; nothing
     * in this class closes them.
     */
    private static final Map<class_2960, class_1011> SOURCES = new HashMap<>();
    /**
     * Ids whose read threw; checking this first means a broken icon is read and logged once, and
     * later calls return null straight away.
     */
    private static final Set<class_2960> FAILED = new HashSet<>();
    /**
     * Variant texture ids per key; computeIfAbsent stores nothing when build yields null, so such
     * a key would be built again next time.
     */
    private static final Map<Key, class_2960> VARIANTS = new HashMap<>();

    private IconRaster() {
    }

    /**
     * Anchors the baked variant at its top-left corner (x, y).
     */
    static boolean extract(Icons.Icon icon, WLGraphics2D graphics, float x, float y, float size, int color,
                           int quarterTurns) {
        return extract(icon, graphics, x, y, size, color, quarterTurns, false);
    }

    /**
     * Centres the baked variant on (centerX, centerY), using the variant's own drawn size rather
     * than the requested size.
     */
    static boolean extractCentered(Icons.Icon icon, WLGraphics2D graphics, float centerX, float centerY, float size,
                                   int color, int quarterTurns) {
        return extract(icon, graphics, centerX, centerY, size, color, quarterTurns, true);
    }

    private static boolean extract(Icons.Icon icon, WLGraphics2D graphics, float x, float y, float size, int color,
                                   int quarterTurns, boolean centred) {
        // Only rasterize for axis-aligned poses that are not scaled down too far.
        if (!DevicePixels.isAxisAligned(graphics.pose()) || Math.abs(graphics.pose().m00()) < 0.5f
                || Math.abs(graphics.pose().m11()) < 0.5f) {
            // Returning false hands the draw back to the caller's pose-based path, such as for
            // rotated or strongly shrunk poses.
            return false;
        }
        class_1011 source = source(icon.id());
        if (source == null) {
            return false;
        }

        Matrix3x2f pose = graphics.pose();
        // Absolute values let a mirrored pose still give a positive pixel size.
        float poseScaleX = DevicePixels.isAxisAligned(pose) && pose.m00() != 0.0f ? Math.abs(pose.m00()) : 1.0f;
        float poseScaleY = DevicePixels.isAxisAligned(pose) && pose.m11() != 0.0f ? Math.abs(pose.m11()) : 1.0f;
        float scaleX = DevicePixels.perLogicalX() * poseScaleX;
        float scaleY = DevicePixels.perLogicalY() * poseScaleY;
        // Worked case: size 10.3, perLogicalX 2, pose scale 1 gives round(20.6) = 21 pixels;
        // Math.max keeps even tiny icons at 1 pixel.
        int widthPx = Math.max(1, Math.round(size * scaleX));
        int heightPx = Math.max(1, Math.round(size * scaleY));
        class_2960 variant = VARIANTS.computeIfAbsent(new Key(icon.id(), widthPx, heightPx, quarterTurns),
                key -> build(source, key));
        if (variant == null) {
            return false;
        }
        // Converting the whole-pixel size back to logical units makes the blit cover exactly
        // widthPx device pixels, so texels map 1:1; 21 / 2 = 10.5 in the case above.
        float drawW = widthPx / scaleX;
        float drawH = heightPx / scaleY;
        // The centring offset uses drawW, not size, so the rounding from size to pixels stays
        // centred; snapping aligns the corner to the device grid.
        float x0 = DevicePixels.snapX(centred ? x - drawW / 2.0F : x, pose);
        float y0 = DevicePixels.snapY(centred ? y - drawH / 2.0F : y, pose);
        // UVs 0 to 1 take the whole variant texture, which already holds the rotation.
        graphics.blitUv(variant, x0, y0, drawW, drawH, 0.0f, 0.0f, 1.0f, 1.0f, color);
        return true;
    }

    private static class_1011 source(class_2960 id) {
        if (FAILED.contains(id)) {
            return null;
        }
        class_1011 cached = SOURCES.get(id);
        if (cached != null) {
            return cached;
        }
        // Any IOException or RuntimeException from opening or decoding lands in the catch, so a
        // missing or corrupt file marks the id failed instead of propagating.
        try (InputStream stream = class_310.method_1551().method_1478().open(id)) {
            class_1011 image = class_1011.method_4309(stream);
            SOURCES.put(id, image);
            return image;
        } catch (IOException | RuntimeException e) {
            FAILED.add(id);
            WalksyLib.getLogger().err("Could not read icon " + id + ": " + e.getMessage());
            return null;
        }
    }

    private static class_2960 build(class_1011 source, Key key) {
        // For a quarter or three-quarter turn, the image is resampled to the transposed size so
        // the rotated result is widthPx by heightPx; key 20x10 r1 resamples to 10x20, then rotates
        // to 20x10.
        boolean swapped = key.quarterTurns() == 1 || key.quarterTurns() == 3;
        int scaledW = swapped ? key.heightPx() : key.widthPx();
        int scaledH = swapped ? key.widthPx() : key.heightPx();
        class_1011 scaled = resample(source, scaledW, scaledH);
        class_1011 finalImage = rotate(scaled, key.quarterTurns());
        // rotate returns the same object for zero turns, so the intermediate is closed only when a
        // separate rotated copy was made.
        if (finalImage != scaled) {
            scaled.close();
        }
        // Example: source path gui/icon/search.png at 24x24 with one turn gives
        // walksylib:icon_raster/gui_icon_search_24x24_r1.
        class_2960 id = class_2960.method_60655("walksylib", "icon_raster/" + key.source().method_12832()
                .replace('/', '_').replace(".png", "") + "_" + key.widthPx() + "x" + key.heightPx()
                + "_r" + key.quarterTurns());
        class_310.method_1551().method_1531().method_4616(id, new class_1043(finalImage));
        return id;
    }

    private static class_1011 resample(class_1011 source, int targetW, int targetH) {
        int srcW = source.method_4307();
        int srcH = source.method_4323();
        class_1011 out = new class_1011(class_1011.class_1012.field_4997, targetW, targetH, true);

        // Downscaling on both axes: area-weighted box filter; otherwise bilinear.
        if (targetW < srcW && targetH < srcH) {
            float scaleX = (float) srcW / targetW;
            float scaleY = (float) srcH / targetH;
            for (int dy = 0; dy < targetH; dy++) {
                float y0 = dy * scaleY;
                float y1 = y0 + scaleY;
                int sy0 = (int) Math.floor(y0);
                // Capping at the source size keeps float rounding on the last row or column from
                // indexing past the image.
                int sy1 = Math.min(srcH, (int) Math.ceil(y1));
                for (int dx = 0; dx < targetW; dx++) {
                    float x0 = dx * scaleX;
                    float x1 = x0 + scaleX;
                    int sx0 = (int) Math.floor(x0);
                    int sx1 = Math.min(srcW, (int) Math.ceil(x1));
                    double weightSum = 0.0;
                    double alphaSum = 0.0;
                    double rSum = 0.0;
                    double gSum = 0.0;
                    double bSum = 0.0;
                    for (int sy = sy0; sy < sy1; sy++) {
                        double wy = Math.min(y1, sy + 1) - Math.max(y0, sy);
                        // Edge pixels that the footprint only touches get zero or negative overlap
                        // and are skipped.
                        if (wy <= 0) {
                            continue;
                        }
                        for (int sx = sx0; sx < sx1; sx++) {
                            double wx = Math.min(x1, sx + 1) - Math.max(x0, sx);
                            if (wx <= 0) {
                                continue;
                            }
                            double w = wx * wy;
                            int argb = source.method_61940(sx, sy);
                            int a = (argb >>> 24) & 0xFF;
                            weightSum += w;
                            // Colour sums are weighted by alpha as well, so transparent pixels'
                            // hidden colour does not bleed into visible edges.
                            alphaSum += w * a;
                            rSum += w * a * ((argb >> 16) & 0xFF);
                            gSum += w * a * ((argb >> 8) & 0xFF);
                            bSum += w * a * (argb & 0xFF);
                        }
                    }
                    out.method_61941(dx, dy, pack(weightSum, alphaSum, rSum, gSum, bSum));
                }
            }
            return out;
        }

        // Bilinear covers every other case: upscaling, equal size, or shrinking on just one axis,
        // such as 48x48 to 60x30.
        bilinear(source, out);
        return out;
    }

    private static void bilinear(class_1011 source, class_1011 out) {
        int srcW = source.method_4307();
        int srcH = source.method_4323();
        int targetW = out.method_4307();
        int targetH = out.method_4323();
        for (int dy = 0; dy < targetH; dy++) {
            // Maps the target pixel centre into source space. For 48 to 24, dy 0 gives 0.5,
            // blending rows 0 and 1 equally. For 12 to 24, dy 0 gives -0.25, so y0 is -1 with ty
            // 0.75.
            float fy = (dy + 0.5f) * srcH / targetH - 0.5f;
            int y0 = (int) Math.floor(fy);
            float ty = fy - y0;
            for (int dx = 0; dx < targetW; dx++) {
                float fx = (dx + 0.5f) * srcW / targetW - 0.5f;
                int x0 = (int) Math.floor(fx);
                float tx = fx - x0;
                double weightSum = 0.0;
                double alphaSum = 0.0;
                double rSum = 0.0;
                double gSum = 0.0;
                double bSum = 0.0;
                for (int oy = 0; oy <= 1; oy++) {
                    // Clamping repeats the edge row or column, so the -1 row above reads row 0
                    // with weight 0.25.
                    int sy = clamp(y0 + oy, srcH);
                    double wy = oy == 0 ? 1.0f - ty : ty;
                    for (int ox = 0; ox <= 1; ox++) {
                        int sx = clamp(x0 + ox, srcW);
                        double w = wy * (ox == 0 ? 1.0f - tx : tx);
                        // A tap with exactly zero weight, such as when tx is 0, adds nothing and
                        // is skipped.
                        if (w <= 0) {
                            continue;
                        }
                        int argb = source.method_61940(sx, sy);
                        int a = (argb >>> 24) & 0xFF;
                        weightSum += w;
                        alphaSum += w * a;
                        rSum += w * a * ((argb >> 16) & 0xFF);
                        gSum += w * a * ((argb >> 8) & 0xFF);
                        bSum += w * a * (argb & 0xFF);
                    }
                }
                out.method_61941(dx, dy, pack(weightSum, alphaSum, rSum, gSum, bSum));
            }
        }
    }

    // Colour sums are alpha-weighted; fully transparent results become transparent white.
    private static int pack(double weightSum, double alphaSum, double rSum, double gSum, double bSum) {
        if (weightSum <= 0) {
            return 0;
        }
        // Alpha is the plain weighted mean; colour is divided by alphaSum to undo the alpha
        // weighting. Example: equal weights of opaque red and a fully transparent pixel give alpha
        // round(127.5) = 128 and r = 255, a half-faded pure red rather than a darkened one.
        int a = (int) Math.round(alphaSum / weightSum);
        int r;
        int g;
        int b;
        if (alphaSum <= 0) {
            r = g = b = 255;
        } else {
            r = (int) Math.round(rSum / alphaSum);
            g = (int) Math.round(gSum / alphaSum);
            b = (int) Math.round(bSum / alphaSum);
        }
        return (clampByte(a) << 24) | (clampByte(r) << 16) | (clampByte(g) << 8) | clampByte(b);
    }

    private static class_1011 rotate(class_1011 image, int quarterTurns) {
        // Returning the same instance for zero turns is what build relies on when deciding whether
        // to close the scaled image.
        if (quarterTurns == 0) {
            return image;
        }
        int w = image.method_4307();
        int h = image.method_4323();
        boolean swapped = quarterTurns == 1 || quarterTurns == 3;
        class_1011 out = new class_1011(class_1011.class_1012.field_4997, swapped ? h : w, swapped ? w : h, true);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int argb = image.method_61940(x, y);
                switch (quarterTurns) {
                    // In y-down coordinates this is a clockwise quarter turn: in a 3-wide, 2-high
                    // image, the pixel at (0,0) moves to (1,0), the new top-right.
                    case 1 -> out.method_61941(h - 1 - y, x, argb);
                    case 2 -> out.method_61941(w - 1 - x, h - 1 - y, argb);
                    // Three turns, and any other non-zero value, rotate counter-clockwise: (x,y)
                    // moves to (y, w-1-x), so the top-left pixel ends at the bottom-left.
                    default -> out.method_61941(y, w - 1 - x, argb);
                }
            }
        }
        return out;
    }

    /**
     * Clamps an index into 0..size-1 so bilinear taps past an edge read the edge pixel.
     */
    private static int clamp(int v, int size) {
        return Math.max(0, Math.min(size - 1, v));
    }

    private static int clampByte(int v) {
        return Math.max(0, Math.min(255, v));
    }
}
