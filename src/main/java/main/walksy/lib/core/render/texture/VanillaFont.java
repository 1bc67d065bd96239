/*
 * Draws text through the font by handing method_27521 a Capture in place of a real buffer source,
 * so every glyph vertex the font writes lands in plain Java lists instead of a GPU buffer. extract
 * converts the graphics pose to a 4x4 matrix and runs the font draw. Capture then turns each group
 * of four recorded vertices into a Glyph element and submits it to the same WLGraphics2D with the
 * current scissor. Each Capture lives for a single extract call and holds no shared state.
 */
package main.walksy.lib.core.render.texture;

import java.util.ArrayList;
import java.util.List;

import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.element.WLElement;
import main.walksy.lib.core.render.element.WLElementKind;
import main.walksy.lib.core.render.element.WLRect;
import main.walksy.lib.core.render.element.WLVertexSink;
import main.walksy.lib.core.render.gpu.WLTexture;

import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;
import org.joml.Matrix4f;

/**
 * Draws text with Minecraft's font inside the framework GUI pipeline by capturing the glyph
 * quads it emits into a buffer source and submitting them as WLElements carrying the font texture.
 */
public final class VanillaFont {

    private VanillaFont() {
    }

    public static int width(String text) {
        class_327 font = font();
        return font == null || text == null ? 0 : font.method_1727(text);
    }

    @Nullable
    private static class_327 font() {
        class_310 client = class_310.method_1551();
        return client == null ? null : client.field_1772;
    }

    public static void extract(WLGraphics2D graphics, String text, float x, float y, int color, boolean shadow) {
        class_327 font = font();
        // The alpha byte is the top eight bits, so 0x00FFFFFF returns here with nothing drawn,
        // while 0x80FFFFFF goes on.
        if (font == null || text == null || text.isEmpty() || (color >>> 24) == 0) {
            return;
        }

        Matrix3x2f matrix2D = graphics.pose();
        // JOML's constructor takes column-major order, so the 2D translation (m20, m21) fills the
        // x and y of the fourth column and acts as a translation, while z passes through
        // unchanged.
        Matrix4f matrix = new Matrix4f(
                matrix2D.m00(), matrix2D.m01(), 0f, 0f,
                matrix2D.m10(), matrix2D.m11(), 0f, 0f,
                0f, 0f, 1f, 0f,
                matrix2D.m20(), matrix2D.m21(), 0f, 1f);
        Capture capture = new Capture();
        // 15728880: full-bright packed light
        font.method_27521(text, x, y, color, shadow, matrix, capture,
                class_327.class_6415.field_33993, 0, 15728880);
        // Submission happens only after the draw call returns, once every vertex has been
        // collected.
        capture.submit(graphics, graphics.scissor());
    }

    @Nullable
    private static class_2960 location(class_1921 type) {
        // Yields a texture id only for composite render types whose texture state holds one; any
        // other type gives null.
        return (Object) type instanceof class_1921.class_4687 composite
                ? (class_2960) composite.field_21403.field_21406.method_23564().orElse(null)
                : null;
    }

    private static final class Capture implements class_4597 {
        private final List<Collector> collectors = new ArrayList<>();

        @Override
        public class_4588 getBuffer(class_1921 type) {
            class_2960 location = location(type);
            // GRAYSCALE is chosen only when the type is the same instance that method_36434
            // returns for this location; a null location or any other type gives TEXTURED.
            WLElementKind kind = location != null && type == class_1921.method_36434(location)
                    ? WLElementKind.GRAYSCALE
                    : WLElementKind.TEXTURED;
            // A new collector is made on every call, even for a type seen before, so glyphs are
            // submitted in the order their buffers were requested.
            Collector collector = new Collector(
                    kind, location == null ? null : WLRenderSystem.texture(location));
            collectors.add(collector);
            return collector;
        }

        private void submit(WLGraphics2D graphics, @Nullable WLRect scissor) {
            for (Collector collector : collectors) {
                // A collector without a texture is skipped, and its captured vertices are dropped.
                if (collector.texture == null) {
                    continue;
                }
                List<Vertex> vertices = collector.vertices;
                // Vertices are read in fours as quads; a leftover tail is ignored, so 10 vertices
                // give quads 0–3 and 4–7, and 8–9 are dropped.
                for (int i = 0; i + 3 < vertices.size(); i += 4) {
                    Vertex[] quad = {
                            vertices.get(i),
                            vertices.get(i + 1),
                            vertices.get(i + 2),
                            vertices.get(i + 3)
                    };
                    graphics.submit(new Glyph(
                            collector.kind, collector.texture, quad, scissor, bounds(quad)));
                }
            }
        }

        private static WLRect bounds(Vertex[] quad) {
            float minX = Float.POSITIVE_INFINITY;
            float minY = Float.POSITIVE_INFINITY;
            float maxX = Float.NEGATIVE_INFINITY;
            float maxY = Float.NEGATIVE_INFINITY;
            for (Vertex vertex : quad) {
                minX = Math.min(minX, vertex.x);
                minY = Math.min(minY, vertex.y);
                maxX = Math.max(maxX, vertex.x);
                maxY = Math.max(maxY, vertex.y);
            }
            // Flooring the minimum and ceiling the maximum makes the integer rect cover the whole
            // fractional quad: x from 2.5 to 9.25 gives left 2 and width 10 − 2 = 8.
            int left = (int) Math.floor(minX);
            int top = (int) Math.floor(minY);
            return new WLRect(left, top,
                    (int) Math.ceil(maxX) - left, (int) Math.ceil(maxY) - top);
        }
    }

    private static final class Collector implements class_4588 {
        private final WLElementKind kind;
        @Nullable private final WLTexture texture;
        private final List<Vertex> vertices = new ArrayList<>();
        /**
         * Until the first method_22912 call, this placeholder is not in the list, so color or uv
         * set before it is lost.
         */
        private Vertex current = new Vertex();

        private Collector(WLElementKind kind, @Nullable WLTexture texture) {
            this.kind = kind;
            this.texture = texture;
        }

        @Override
        public class_4588 method_22912(float x, float y, float z) {
            // Each position call starts a new vertex, and the color and uv calls that follow fill
            // in that vertex.
            current = new Vertex();
            current.x = x;
            current.y = y;
            vertices.add(current);
            return this;
        }

        @Override
        public class_4588 method_1336(int red, int green, int blue, int alpha) {
            // Packs ARGB; each channel is expected in 0..255 so the shifted fields don't overlap.
            current.color = alpha << 24 | red << 16 | green << 8 | blue;
            return this;
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            current.u = u;
            current.v = v;
            return this;
        }

        /**
         * These attributes, and the z value above, play no part in the emitted element, so they
         * are accepted and discarded.
         */
        @Override
        public class_4588 method_60796(int u, int v) {
            return this;
        }

        @Override
        public class_4588 method_22921(int u, int v) {
            return this;
        }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            return this;
        }
    }

    private static final class Vertex {
        private float x;
        private float y;
        private float u;
        private float v;
        /**
         * A vertex that never gets a color call emits as opaque white.
         */
        private int color = 0xFFFFFFFF;
    }

    private record Glyph(WLElementKind kind, WLTexture texture, Vertex[] vertices,
                         @Nullable WLRect scissorArea, WLRect bounds) implements WLElement {
        @Override
        public void emit(WLVertexSink sink) {
            // Vertices go out in capture order, four per glyph.
            for (Vertex vertex : vertices) {
                sink.vertex(vertex.x, vertex.y).uv(vertex.u, vertex.v).color(vertex.color);
            }
        }

        @Override
        @Nullable
        public WLRect scissorArea() {
            return scissorArea;
        }
    }
}
