package main.walksy.lib.core.gui.widget;

import main.walksy.lib.core.platform.WLInput;
import main.walksy.lib.core.platform.input.CharacterEvent;
import main.walksy.lib.core.platform.input.KeyEvent;
import main.walksy.lib.core.platform.input.MouseButtonEvent;
import main.walksy.lib.core.render.GuiContext;
import main.walksy.lib.core.render.WLGraphics2D;

import net.minecraft.class_1144;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6382;

import org.jetbrains.annotations.Nullable;

/**
 * Base for WL custom widgets. Bridges {@link #method_48579(class_332, int, int, float)} to
 * {@link #extract} with a {@link WLGraphics2D}. Input arrives as {@link MouseButtonEvent}/{@link KeyEvent}/
 * {@link CharacterEvent}, wrapped once here and delivered to overridable hooks.
 */
public abstract class WLWidget extends class_339 {

    /**
     * The last mouse event received, reused when vanilla calls back with the same coordinates
     * (see {@link #pending}).
     */
    @Nullable
    private MouseButtonEvent pendingEvent;
    private boolean pendingDoubleClick;

    public WLWidget(int x, int y, int width, int height) {
        this(x, y, width, height, class_2561.method_43473());
    }

    public WLWidget(int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    /** The widget's current alpha. */
    public float getAlpha() {
        return this.field_22765;
    }

    /** @implNote no-op. */
    @Override
    protected void method_47399(class_6382 output) {
    }

    /** @implNote no-op: no click sound is played. */
    @Override
    public void method_25354(class_1144 soundManager) {
    }

    /**
     * Vanilla-facing bridge: wrap the vanilla graphics in a {@link WLGraphics2D} and call
     * {@link #extract}.
     */
    @Override
    protected final void method_48579(class_332 extractor, int mouseX, int mouseY, float partialTick) {
        extract(GuiContext.graphics(extractor), mouseX, mouseY, partialTick);
    }

    /** Render hook for subclasses. */
    protected void extract(WLGraphics2D graphics, int mouseX, int mouseY, float partialTick) {
    }

    // ----- event-first input seam -----
    // Each vanilla hook below converts its arguments into an event and calls an overridable sibling.
    // Defaults delegate back to vanilla.

    @Override
    public final boolean method_25402(double mouseX, double mouseY, int button) {
        return mouseClicked(WLInput.mouse(mouseX, mouseY, button), WLInput.doubleClick());
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        this.pendingEvent = event;
        this.pendingDoubleClick = doubleClick;
        return super.method_25402(event.x(), event.y(), event.button());
    }

    @Override
    public final void method_25348(double mouseX, double mouseY) {
        onClick(pending(mouseX, mouseY), this.pendingDoubleClick);
    }

    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        super.method_25348(event.x(), event.y());
    }

    @Override
    public final boolean method_25406(double mouseX, double mouseY, int button) {
        return mouseReleased(WLInput.mouse(mouseX, mouseY, button));
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        this.pendingEvent = event;
        return super.method_25406(event.x(), event.y(), event.button());
    }

    @Override
    public final void method_25357(double mouseX, double mouseY) {
        onRelease(pending(mouseX, mouseY));
    }

    public void onRelease(MouseButtonEvent event) {
        super.method_25357(event.x(), event.y());
    }

    @Override
    public final boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return mouseDragged(WLInput.mouse(mouseX, mouseY, button), dragX, dragY);
    }

    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        this.pendingEvent = event;
        return super.method_25403(event.x(), event.y(), event.button(), dragX, dragY);
    }

    @Override
    protected final void method_25349(double mouseX, double mouseY, double dragX, double dragY) {
        onDrag(pending(mouseX, mouseY), dragX, dragY);
    }

    protected void onDrag(MouseButtonEvent event, double dragX, double dragY) {
        super.method_25349(event.x(), event.y(), dragX, dragY);
    }

    @Override
    public final boolean method_25404(int key, int scancode, int modifiers) {
        return keyPressed(new KeyEvent(key, scancode, modifiers));
    }

    public boolean keyPressed(KeyEvent event) {
        return super.method_25404(event.key(), event.scancode(), event.modifiers());
    }

    @Override
    public final boolean method_16803(int key, int scancode, int modifiers) {
        return keyReleased(new KeyEvent(key, scancode, modifiers));
    }

    public boolean keyReleased(KeyEvent event) {
        return super.method_16803(event.key(), event.scancode(), event.modifiers());
    }

    @Override
    public final boolean method_25400(char character, int modifiers) {
        return charTyped(new CharacterEvent(character, modifiers));
    }

    public boolean charTyped(CharacterEvent event) {
        return super.method_25400((char) event.codepoint(), event.modifiers());
    }

    /** The stashed event if it was at {@code (mouseX, mouseY)}, else a left-button event there from {@link WLInput#mouse}. */
    private MouseButtonEvent pending(double mouseX, double mouseY) {
        MouseButtonEvent e = this.pendingEvent;
        if (e != null && e.x() == mouseX && e.y() == mouseY) {
            return e;
        }
        return WLInput.mouse(mouseX, mouseY, 0);
    }
}
