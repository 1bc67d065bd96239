package main.walksy.lib.core.toast;

import java.util.List;

import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.gui.WLScreen;
import main.walksy.lib.core.render.GuiContext;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;

/**
 * Draws WalksyLib's toasts in the top-right corner, stacked below the vanilla toast slots. Called each frame
 * from the head of vanilla toast rendering.
 */
public final class ToastRenderer {

    // ui px; scaled by the UI scale.
    private static final float MARGIN = 8f;
    private static final float GAP = 6f;
    private static final ToastCorner CORNER = ToastCorner.TOP_RIGHT;

    private ToastRenderer() {
    }

    /** {@code topOffset} is the height the vanilla toasts occupy, in GUI px. */
    public static void render(WLGraphics2D graphics, float topOffset) {
        WLToastManager manager = WalksyLib.getInstance().getToastManager();
        List<ToastCard> cards = manager.cards();
        if (cards.isEmpty()) return;

        float dt = WLRenderSystem.frameDeltaSeconds();
        float s = WLScreen.uiScaleFactor();
        float margin = MARGIN * s;
        float width = graphics.guiWidth();
        float y = topOffset + margin;
        GuiContext.beginFrame(graphics.context().extractor());
        try {
            for (ToastCard card : cards) {
                // Layout is cheap and follows scale, window and content changes.
                card.measure(s, width - 2f * margin);
                card.update(dt, y);
                card.extract(graphics, width, margin, CORNER);
                y += (card.height() + GAP * s) * card.occupancy();
            }
        } finally {
            GuiContext.endFrame();
        }
        manager.sweep();
    }
}
