package main.walksy.lib.core.gui;

import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.gui.modal.PopoverHost;
import main.walksy.lib.core.gui.screen.ScreenBridge;
import main.walksy.lib.core.platform.WLClient;
import main.walksy.lib.core.render.DevicePixels;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.WLRenderSystem;

import net.minecraft.class_1041;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_437;

import org.joml.Matrix3x2fStack;

public abstract class WLScreen extends ScreenBridge {

    public static final int POINTER_AWAY = -10000;
    protected final class_437 parent;
    private boolean contentTransformActive;
    private boolean warmedWidgets;

    protected WLScreen(class_437 parent, String title) {
        super(class_2561.method_43470(title));
        this.parent = parent;

        WalksyLib.getInstance().getOfflineRegistries().warm();
    }

    @Override
    public void method_25432() {
        WLRenderSystem.cursors().reset();
        super.method_25432();
    }

    @Override
    public void method_25419() {
        if (this.parent != null) {
            WLClient.setScreen(this.parent);
        } else {
            super.method_25419();
        }
    }

    public boolean method_25421() {
        return false;
    }

    @Override
    protected final void renderFrame(WLGraphics2D graphics2D, int mouseX, int mouseY, float delta) {
        float frameTicks = WLRenderSystem.frameDeltaTicks();
        WLRenderSystem.beginScreenFrame();

        WalksyLib.getInstance().getOfflineRegistries().bindIfReady();

        extract(graphics2D, mouseX, mouseY, frameTicks);

        boolean warmingUp = !this.warmedWidgets;
        float opacity = warmingUp ? Math.max(contentOpacity(), WARM_OPACITY) : contentOpacity();
        this.warmedWidgets = true;
        for (class_364 child : this.method_25396()) {
            if (child instanceof class_339 widget) {
                widget.method_25350(opacity);
            }
        }

        // While the pointer is over a popover, the children get a far off-screen pointer so nothing
        // beneath the popover reacts to hover; the overlay still receives the real coordinates.
        boolean overPopover = PopoverHost.anyPanelContains(mouseX, mouseY);
        int rawMouseX = mouseX;
        int rawMouseY = mouseY;
        mouseX = overPopover ? POINTER_AWAY : mouseX;
        mouseY = overPopover ? POINTER_AWAY : mouseY;

        boolean animating = warmingUp || isAnimating();
        if (animating) WLRenderSystem.beginMotion();

        Matrix3x2fStack emitter = graphics2D.pose();
        emitter.pushMatrix();
        applyContentTransform(emitter);
        this.contentTransformActive = true;
        try {
            renderChildren(graphics2D, mouseX, mouseY, frameTicks);
        } finally {
            this.contentTransformActive = false;
        }
        emitter.popMatrix();

        if (animating) WLRenderSystem.endMotion();

        extractOverlay(graphics2D, rawMouseX, rawMouseY, frameTicks);
        WLRenderSystem.endScreenFrame(graphics2D);

        if (warmingUp) {
            // Drop the warm-up frame's accumulated time.
            WLRenderSystem.discardFrameTime();
        }
    }

    /**
     * Renders one frame with the pointer off-screen to pre-warm this screen.
     */
    public final void warmFrame(WLGraphics2D graphics2D) {
        prepareWarmFrame();
        renderFrame(graphics2D, POINTER_AWAY, POINTER_AWAY, 0);
    }

    /** Hook run before the warm frame; default no-op. */
    protected void prepareWarmFrame() {
    }

    public static final float TARGET_GUI_SCALE = 2.0f;
    private static final float REFERENCE_WINDOW_WIDTH = 2560f;
    private static final float REFERENCE_WINDOW_HEIGHT = 1440f;
    private static final float MIN_WINDOW_FIT = 0.25f;
    /** Universal density at the default appearance uiScale of 1.0. */
    private static final float BASE_UI_SCALE = 1.42f;

    /** A tiny opacity applied to widgets during the warm-up frame. */
    private static final float WARM_OPACITY = 0.004f;

    public static float uiScaleFactor() {
        class_310 client = class_310.method_1551();
        class_1041 window = client.method_22683();
        float vanillaFit = TARGET_GUI_SCALE / (float) window.method_4495();
        return vanillaFit * windowFit(window) * sizeMultiplier();
    }

    /**
     * Total appearance scale: the universal {@link #BASE_UI_SCALE} density times the user's
     * {@code uiScale} option.
     */
    public static float sizeMultiplier() {
        return BASE_UI_SCALE * userScale();
    }

    /** The user's raw {@code uiScale} option, falling back to 1.0 if WalksyLib isn't initialized. */
    private static float userScale() {
        WalksyLib instance = WalksyLib.getInstanceOrNull();
        return instance == null ? 1f : instance.getAppearancePage().uiScale();
    }

    private static float windowFit(class_1041 window) {
        float winW = Math.max(1, window.method_4489());
        float winH = Math.max(1, window.method_4506());
        float fit = Math.min(winW / REFERENCE_WINDOW_WIDTH, winH / REFERENCE_WINDOW_HEIGHT);
        return Math.max(MIN_WINDOW_FIT, fit);
    }

    /**
     * One physical pixel expressed in the current logical coordinate space (Y axis).
     */
    public static float hairlinePx() {
        return 1f / DevicePixels.perLogicalY();
    }

    /**
     * Snaps a logical coordinate to whole physical (device) pixels on the Y axis.
     */
    public static float snapPhysical(float logical) {
        return DevicePixels.snapY(logical);
    }

    /**
     * Drawn after the children, outside the content transform.
     */
    protected void extractOverlay(WLGraphics2D graphics2D, int mouseX, int mouseY, float delta) {
    }

    protected void applyContentTransform(Matrix3x2fStack emitter) {
    }

    protected final boolean isContentTransformActive() {
        return this.contentTransformActive;
    }

    /** Alpha applied to every child widget via {@code method_25350}. */
    protected float contentOpacity() {
        return 1f;
    }

    protected boolean isAnimating() {
        return false;
    }

    public abstract void extract(WLGraphics2D graphics2D, int mouseX, int mouseY, float delta);
}
