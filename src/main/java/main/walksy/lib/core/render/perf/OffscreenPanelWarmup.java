/*
 * Draws the panel warmup into the main render target once, then puts back the frame saved
 * beforehand. It returns early unless texture copying is supported and PanelWarmup reports it
 * pending. The time the whole pass takes is passed to deferDelay, where takeDeferredDelay can
 * later collect it.
 */
package main.walksy.lib.core.render.perf;

import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.render.GuiContext;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.gpu.WLGpu;
import main.walksy.lib.core.render.gpu.WLTexture;

import net.minecraft.class_310;
import net.minecraft.class_332;

public final class OffscreenPanelWarmup {

    private static final String SNAPSHOT_LABEL = "walksylib warmup snapshot";

    private OffscreenPanelWarmup() {
    }

    public static void runIfPending() {
        // Restoring the frame depends on copying to and from a texture, so without that support
        // the warmup is skipped rather than drawn where it would be seen.
        if (!WLRenderSystem.supportsTextureCopy()) return;
        if (!WalksyLib.getInstance().getPanelWarmup().pending()) return;

        long start = System.nanoTime();
        class_310 client = class_310.method_1551();

        WLTexture snapshot = WLRenderSystem.colorTexture(
                SNAPSHOT_LABEL,
                WLRenderSystem.targetWidth(),
                WLRenderSystem.targetHeight());

        // Save the current frame so the warmup draw can be undone afterwards
        WLRenderSystem.copyMainTo(snapshot);

        try {
            // The main depth buffer is cleared before drawing, and the colour-only snapshot does
            // not bring it back.
            WLGpu.clearMainDepth();

            class_332 extractor = new class_332(
                    client,
                    client.method_22940().method_23000());

            GuiContext.beginFrame(extractor);
            try {
                WalksyLib.getInstance().getPanelWarmup().onLoadingFinished(
                        GuiContext.graphics(extractor));
            } finally {
                // endFrame is in a finally so the GuiContext frame is always closed, even when the
                // warmup throws.
                GuiContext.endFrame();
            }
            extractor.method_51452();

            GuiContext.resolveAll();
            WLRenderSystem.flushText();
            WLRenderSystem.renderGlassTop();
        } finally {
            // This runs even if drawing failed, so the saved frame is always restored and the
            // snapshot texture released.
            WLGpu.copyToMain(snapshot);
            snapshot.close();
        }

        // The timing covers the snapshot, the draw and the restore; dividing nanoseconds by a
        // million truncates, so 2,500,000 ns counts as 2 ms.
        WalksyLib.getInstance().getPanelWarmup().deferDelay((System.nanoTime() - start) / 1_000_000L);
    }
}
