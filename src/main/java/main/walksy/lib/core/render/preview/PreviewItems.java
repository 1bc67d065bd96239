package main.walksy.lib.core.render.preview;

import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.gpu.WLTexture;

import net.minecraft.class_1799;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_6367;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;

/**
 * Renders a {@link class_1799} on overlay screens. The item is drawn into one shared offscreen color target sized to the
 * main framebuffer, then submitted as a {@link PreviewEntityBlit} that samples that target.
 */
public final class PreviewItems {

    /** Native item-render footprint in GUI units; scaled to {@code size} via the pose. */
    private static final float NATIVE_SIZE = 16f;

    @Nullable private static class_6367 target;
    /** The {@link WLRenderSystem#frameId} the offscreen was last cleared on; reset on resize. */
    private static long clearedFrame = -1L;

    /** True while {@link #submit} is filling {@link #target}. */
    private static boolean redirecting;

    private PreviewItems() {}

    /** The offscreen target while {@link #submit} is filling it, otherwise {@code null}. */
    @Nullable
    public static class_276 redirectedTarget() {
        return redirecting ? target : null;
    }

    /** Renders {@code stack} into the offscreen target and submits it as a {@link PreviewEntityBlit}. */
    public static boolean submit(WLGraphics2D graphics, String key, class_1799 stack, float x, float y, float size, float alpha) {
        if (stack.method_7960() || size <= 0f) return false;

        Matrix3x2f m = new Matrix3x2f(graphics.pose());
        float x0 = m.m00() * x + m.m20(), y0 = m.m11() * y + m.m21();
        float x1 = m.m00() * (x + size) + m.m20(), y1 = m.m11() * (y + size) + m.m21();

        // Empty or inverted rect after the transform: nothing to draw.
        if (x1 <= x0 || y1 <= y0) return false;

        class_310 mc = class_310.method_1551();
        class_276 mainTarget = mc.method_1522();
        class_6367 rt = offscreen(mainTarget.field_1482, mainTarget.field_1481);
        class_332 items = graphics.context().extractor();

        items.method_51452(); // isolate the panel's quads from our offscreen fill

        // Clear the shared offscreen only once per frame; later items draw over it alongside earlier ones.
        if (clearedFrame != WLRenderSystem.frameId()) {
            clearedFrame = WLRenderSystem.frameId();
            rt.method_1230();
        }

        // Map the native item footprint onto the transformed rect.
        class_4587 pose = items.method_51448();
        pose.method_22903();
        pose.method_23760().method_23761().identity();
        pose.method_46416(x0, y0, 0);
        pose.method_22905((x1 - x0) / NATIVE_SIZE, (y1 - y0) / NATIVE_SIZE, 1f);

        // Draw the item into rt, then bind the main target again.
        redirecting = true;
        rt.method_1235(false);
        try {
            items.method_51427(stack, 0, 0);
            items.method_51452(); // flush it into rt (same pose)
        } finally {
            redirecting = false;
            mainTarget.method_1235(false);
            pose.method_22909();
        }

        // Convert the GUI-space rect to texture coordinates of rt.
        float s = (float) mc.method_22683().method_4495();
        PreviewEntityBlit blit = new PreviewEntityBlit(
                x0, y0, x1, y1,
                (x0 * s) / rt.field_1482, 1f - (y0 * s) / rt.field_1481,
                (x1 * s) / rt.field_1482, 1f - (y1 * s) / rt.field_1481,
                alpha, graphics.scissor());
        blit.texture(WLTexture.wrap(rt.method_30277()));
        graphics.submit(blit);
        return true;
    }

    private static class_6367 offscreen(int w, int h) {
        if (target == null) {
            target = new class_6367(w, h, true);
            target.method_1236(0f, 0f, 0f, 0f); // transparent clear color
        } else if (target.field_1482 != w || target.field_1481 != h) {
            target.method_1234(w, h);
            clearedFrame = -1L; // force a clear after the resize
        }
        return target;
    }
}
