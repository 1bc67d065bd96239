package main.walksy.lib.core.gui.screen;

import main.walksy.lib.core.platform.WLInput;
import main.walksy.lib.core.platform.input.CharacterEvent;
import main.walksy.lib.core.platform.input.KeyEvent;
import main.walksy.lib.core.platform.input.MouseButtonEvent;
import main.walksy.lib.core.render.GuiContext;
import main.walksy.lib.core.render.WLGraphics2D;
import main.walksy.lib.core.render.perf.PerformanceMonitorWindow;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4068;
import net.minecraft.class_437;

/**
 * The screen-side twin of {@link main.walksy.lib.core.gui.widget.WLWidget}: takes Minecraft's render, resize
 * and input calls and hands them on as a {@link WLGraphics2D} frame and WL input events.
 */
public abstract class ScreenBridge extends class_437 {

    // Vanilla's in-game background gradient (renderTransparentBackground).
    private static final int TRANSPARENT_TOP = 0xC0101010;
    private static final int TRANSPARENT_BOTTOM = 0xD0101010;
    // Stands in for the menu background texture: a dark wash.
    private static final int MENU_BACKGROUND = 0x80101010;

    protected ScreenBridge(class_2561 title) {
        super(title);
    }

    /** Vanilla-facing bridge: one resolve frame holding the background and {@link #renderFrame}. */
    @Override
    public final void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        GuiContext.beginFrame(context);
        try {
            WLGraphics2D graphics = GuiContext.graphics(context);
            extractBackground(graphics, delta);
            renderFrame(graphics, mouseX, mouseY, delta);
        } finally {
            GuiContext.endFrame();
        }
    }

    /** Vanilla's background order: the panorama outside a world, the blur, then the menu background. */
    private void extractBackground(WLGraphics2D graphics, float delta) {
        if (this.field_22787 == null || this.field_22787.field_1687 == null) {
            graphics.context().vanilla(context -> method_57728(context, delta));
        }
        extractBlurredBackground(graphics);
        extractMenuBackground(graphics, 0, 0, this.field_22789, this.field_22790);
    }

    protected abstract void renderFrame(WLGraphics2D graphics, int mouseX, int mouseY, float delta);

    /** Draws the screen's child widgets, as vanilla's render loop does. */
    protected void renderChildren(WLGraphics2D graphics, int mouseX, int mouseY, float delta) {
        for (class_364 child : method_25396()) {
            if (child instanceof class_4068 renderable) {
                graphics.context().renderable(renderable, mouseX, mouseY, delta);
            }
        }
    }

    /** The background blur; the glass screen blur hooks vanilla's. */
    protected void extractBlurredBackground(WLGraphics2D graphics) {
        method_57734();
    }

    /** The in-game dim gradient. */
    protected void extractTransparentBackground(WLGraphics2D graphics) {
        graphics.fill(0, 0, this.field_22789, this.field_22790, TRANSPARENT_TOP, TRANSPARENT_BOTTOM);
    }

    protected void extractMenuBackground(WLGraphics2D graphics, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + height, MENU_BACKGROUND, null);
    }

    @Override
    public final void method_25410(class_310 client, int width, int height) {
        resize(width, height);
    }

    /** Re-lays the screen out at the new size. */
    public void resize(int width, int height) {
        super.method_25410(this.field_22787, width, height);
    }

    // ----- event-first input seam, as in WLWidget -----

    // The Performance Monitor floats above the screen: a press over it, and its drag, are its own.
    @Override
    public final boolean method_25402(double mouseX, double mouseY, int button) {
        if (PerformanceMonitorWindow.get().mouseClicked(mouseX, mouseY)) return true;
        return mouseClicked(WLInput.mouse(mouseX, mouseY, button), WLInput.doubleClick());
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return super.method_25402(event.x(), event.y(), event.button());
    }

    @Override
    public final boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (PerformanceMonitorWindow.get().mouseDragged(mouseX, mouseY)) return true;
        return mouseDragged(WLInput.mouse(mouseX, mouseY, button), dragX, dragY);
    }

    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return super.method_25403(event.x(), event.y(), event.button(), dragX, dragY);
    }

    @Override
    public final boolean method_25406(double mouseX, double mouseY, int button) {
        if (PerformanceMonitorWindow.get().mouseReleased()) return true;
        return mouseReleased(WLInput.mouse(mouseX, mouseY, button));
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        return super.method_25406(event.x(), event.y(), event.button());
    }

    @Override
    public final boolean method_25404(int key, int scancode, int modifiers) {
        return keyPressed(new KeyEvent(key, scancode, modifiers));
    }

    public boolean keyPressed(KeyEvent event) {
        return super.method_25404(event.key(), event.scancode(), event.modifiers());
    }

    @Override
    public final boolean method_25400(char character, int modifiers) {
        return charTyped(new CharacterEvent(character, modifiers));
    }

    public boolean charTyped(CharacterEvent event) {
        return super.method_25400((char) event.codepoint(), event.modifiers());
    }
}
