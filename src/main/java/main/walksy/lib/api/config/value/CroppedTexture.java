package main.walksy.lib.api.config.value;

import net.minecraft.class_2960;
import net.minecraft.class_3532;

import org.jetbrains.annotations.Nullable;

/// A texture plus a crop window onto it, as normalised UV coordinates.
///
///  - @param texture the picture, or null for [#NONE]
///  - @param u0      left edge of the window, 0‑1.
///  - @param v0      top edge, 0‑1.
///  - @param u1      right edge, 0‑1.
///  - @param v1      bottom edge, 0‑1.
public record CroppedTexture(@Nullable class_2960 texture, float u0, float v0, float u1, float v1) {

    /// Nothing chosen yet.
    public static final CroppedTexture NONE = new CroppedTexture(null, 0f, 0f, 1f, 1f);

    /// The smallest span a crop window may have.
    private static final float MIN_SPAN = 0.001f;

    public CroppedTexture {
        u0 = class_3532.method_15363(u0, 0f, 0.999f);
        v0 = class_3532.method_15363(v0, 0f, 0.999f);
        u1 = class_3532.method_15363(u1, u0 + MIN_SPAN, 1f);
        v1 = class_3532.method_15363(v1, v0 + MIN_SPAN, 1f);
    }

    /// The whole of `texture`, uncropped.
    public static CroppedTexture of(@Nullable class_2960 texture) {
        return new CroppedTexture(texture, 0f, 0f, 1f, 1f);
    }

    /// The largest window with `aspect` (width / height) that fits inside the
    /// `imageWidth`×`imageHeight` image, centred on its middle.
    public static CroppedTexture centered(@Nullable class_2960 texture, int imageWidth, int imageHeight, float aspect) {
        if (aspect <= 0f || imageWidth <= 0 || imageHeight <= 0) return of(texture);
        float imageAspect = (float) imageWidth / imageHeight;
        if (imageAspect > aspect) {
            float span = aspect / imageAspect;
            return new CroppedTexture(texture, (1f - span) / 2f, 0f, (1f + span) / 2f, 1f);
        }
        float span = imageAspect / aspect;
        return new CroppedTexture(texture, 0f, (1f - span) / 2f, 1f, (1f + span) / 2f);
    }

    public boolean isEmpty() {
        return texture == null;
    }

    /// This texture under a different crop.
    public CroppedTexture withCrop(float u0, float v0, float u1, float v1) {
        return new CroppedTexture(texture, u0, v0, u1, v1);
    }
}
