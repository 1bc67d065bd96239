package main.walksy.lib.core.render.font.msdf;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/** An msdf-atlas-gen JSON layout (plane bounds per em, y up; atlas bounds in pixels from the bottom). */
record FontData(Atlas atlas, Metrics metrics, List<GlyphData> glyphs, @SerializedName("kerning") @Nullable List<KerningData> kernings) {

    record Atlas(@SerializedName("distanceRange") float range, float width, float height) {
    }

    record Metrics(float lineHeight, float descender) {
    }

    record Bounds(float left, float bottom, float right, float top) {
    }

    record GlyphData(int unicode, float advance, @Nullable Bounds planeBounds, @Nullable Bounds atlasBounds) {
    }

    record KerningData(@SerializedName("unicode1") int leftChar, @SerializedName("unicode2") int rightChar, float advance) {
    }
}
