// Stand-in for Minecraft's class_437 (Screen): only the members WalksyLib calls.
// The stand-in game calls init, resize, render, input and close as Minecraft does.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

public abstract class class_437 extends class_362 implements class_4068 {
    protected final class_2561 field_22785; // title
    @Nullable
    protected class_310 field_22787; // client
    public int field_22789; // width
    public int field_22790; // height
    private final List<class_364> children = new ArrayList<>();
    private final List<class_4068> drawables = new ArrayList<>();
    private boolean screenInitialized;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    @Override
    public List<? extends class_364> method_25396() {
        return this.children;
    }

    // init: called by the client when the screen opens; builds the widgets once.
    public final void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22789 = width;
        this.field_22790 = height;
        if (!this.screenInitialized) {
            this.method_25426();
        }
        this.screenInitialized = true;
    }

    // resize: called by the client when the window changes size; rebuilds the widgets.
    public void method_25410(class_310 client, int width, int height) {
        this.field_22789 = width;
        this.field_22790 = height;
        this.method_41843();
    }

    // init: subclasses add their widgets here.
    protected void method_25426() {
    }

    // clearAndInit
    protected void method_41843() {
        this.children.clear();
        this.drawables.clear();
        this.method_25395(null);
        this.method_25426();
    }

    // addDrawableChild
    protected <T extends class_364 & class_4068 & class_6379> T method_37063(T child) {
        this.drawables.add(child);
        this.children.add(child);
        return child;
    }

    // remove
    protected void method_37066(class_364 child) {
        if (child instanceof class_4068 drawable) {
            this.drawables.remove(drawable);
        }
        this.children.remove(child);
    }

    // render: background, then every drawable child.
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        this.method_25420(context, mouseX, mouseY, delta);
        for (class_4068 drawable : this.drawables) {
            drawable.method_25394(context, mouseX, mouseY, delta);
        }
    }

    // renderBackground: panorama when no world is loaded, then the blur.
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        if (this.field_22787.field_1687 == null) {
            this.method_57728(context, delta);
        }
        this.method_57734();
    }

    // renderPanoramaBackground: the vanilla panorama is not drawn by the stand-in.
    protected void method_57728(class_332 context, float delta) {
    }

    // applyBlur: vanilla's blur pass is not run by the stand-in.
    protected void method_57734() {
        net.minecraft.client.main.Mixins.screenBlur();
    }

    // tick
    public void method_25393() {
    }

    // removed: called when the screen is replaced.
    public void method_25432() {
    }

    // shouldPause
    public boolean method_25421() {
        return true;
    }

    // shouldCloseOnEsc
    public boolean method_25422() {
        return true;
    }

    // close: back to the game.
    public void method_25419() {
        this.field_22787.method_1507(null);
    }

    // keyPressed: Escape closes the screen, other keys go to the focused child.
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && this.method_25422()) {
            this.method_25419();
            return true;
        }
        // Unlike vanilla, Tab and the arrow keys do not move focus between children here.
        return super.method_25404(keyCode, scanCode, modifiers);
    }
}
