// Stand-in for Minecraft's class_425 (SplashOverlay): only the members WalksyLib calls, and the stand-in game's start.
package net.minecraft;

import net.minecraft.client.main.Mixins;

public class class_425 extends class_4071 {
    // Vanilla removes the overlay two seconds after the reload completes (the second one is its fade).
    private static final long FADE_MS = 2000L;

    // reloadCompleteTime: -1 until the resource reload finishes.
    private long field_17771 = -1L;
    // Stand-in only: the reload's end before the warm-up held the fade, and vanilla's callback (onFinishedLoading).
    private long reloadCompleted;
    private final Runnable onFinished;

    public class_425(Runnable onFinished) {
        this.onFinished = onFinished;
    }

    // render, with LoadingOverlayWarmupMixin's HEAD and RETURN: the stand-in has no resources to reload, so the first
    // frame completes the reload.
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        Mixins.loadingOverlayStart(this);
        if (this.field_17771 != -1L && class_156.method_658() - this.field_17771 >= FADE_MS) {
            class_310.method_1551().method_18502(null);
            System.out.println("[game] loading overlay gone, the panel warm-up held its fade " + (this.field_17771 - this.reloadCompleted) + " ms");
        }
        if (this.field_17771 == -1L) {
            this.onFinished.run();
            this.field_17771 = class_156.method_658();
            this.reloadCompleted = this.field_17771;
        }
        Mixins.loadingOverlayEnd(this);
    }
}
