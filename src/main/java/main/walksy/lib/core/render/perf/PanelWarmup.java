/*
 * Tracks a one-time warmup of the panel screen. request marks it as wanted, pending reports when
 * it may run, and onLoadingFinished runs it by building a throwaway WalksyLibPanelScreen and
 * drawing one frame with it. done is set before drawing, so a warmup that fails is not tried
 * again. deferDelay adds up milliseconds, and takeDeferredDelay returns the total and resets it.
 */
package main.walksy.lib.core.render.perf;

import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.gui.WalksyLibPanelScreen;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.font.Fonts;

import net.minecraft.class_310;

public final class PanelWarmup {

    private static final String TITLE = "Warmup";

    private boolean done;
    private boolean requested;
    private long deferredDelayMs;

    public void request() {
        // Once done is set, further requests change nothing.
        if (!done) requested = true;
    }

    public boolean pending() {
        // ready reads the live client and window state on every call, so pending can change
        // between frames without any request.
        return requested && !done && ready();
    }

    public void deferDelay(long ms) {
        // Delays add up until they are taken; for example, 3 then 5 gives 8.
        deferredDelayMs += ms;
    }

    public long takeDeferredDelay() {
        long delay = deferredDelayMs;
        deferredDelayMs = 0L;
        return delay;
    }

    public long onLoadingFinished(WLGraphics2D graphics) {
        // When graphics is null or the client is not ready, this returns 0 and leaves done false,
        // so a later call can still run the warmup.
        if (done || graphics == null || !ready()) return 0L;
        done = true;
        long startNs = System.nanoTime();
        try {
            warm(graphics);
        } catch (Throwable throwable) {
            WalksyLib.getLogger().err("Panel warmup failed, be prepared for the smoothest opening experience!: " + throwable);
        }
        long elapsedMs = (System.nanoTime() - startNs) / 1_000_000L;
        return elapsedMs;
    }

    // Only warm up outside a world, once fonts are loaded and the window has a size
    private boolean ready() {
        class_310 client = class_310.method_1551();
        return client != null
                && client.field_1687 == null
                && Fonts.SFPRO_DISPLAY != null
                && client.method_22683().method_4486() > 0
                && client.method_22683().method_4502() > 0;
    }

    private void warm(WLGraphics2D graphics) {
        class_310 client = class_310.method_1551();
        int width = client.method_22683().method_4486();
        int height = client.method_22683().method_4502();
        WalksyLibPanelScreen warmupScreen = new WalksyLibPanelScreen(null, TITLE);
        try {
            // The screen gets the current window width and height before warmFrame, and
            // method_25432 runs in the finally block whether or not drawing succeeds.
            warmupScreen.method_25423(class_310.method_1551(), width, height);
            warmupScreen.warmFrame(graphics);
        } finally {
            warmupScreen.method_25432();
        }
    }
}
