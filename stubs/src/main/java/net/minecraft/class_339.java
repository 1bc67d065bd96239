// Stand-in for Minecraft's class_339 (ClickableWidget): only the members WalksyLib calls.
package net.minecraft;

public abstract class class_339 implements class_4068, class_364, class_8021, class_6379 {
    protected int field_22758; // width
    protected int field_22759; // height
    private int x;
    private int y;
    private class_2561 message;
    protected boolean field_22762; // hovered
    public boolean field_22763 = true; // active
    public boolean field_22764 = true; // visible
    protected float field_22765 = 1.0F; // alpha
    private boolean focused;

    public class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.field_22758 = width;
        this.field_22759 = height;
        this.message = message;
    }

    // render: tracks hover (inside the widget and the current scissor), then draws the widget while visible.
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Vanilla also updates the widget's tooltip here after drawing it, but this stub has no
        // tooltip state and shows none.
        if (this.field_22764) {
            class_8030 clip = context.field_44659.field_43099.peekLast();
            boolean inClip = clip == null || mouseX >= clip.method_49620() && mouseY >= clip.method_49618()
                    && mouseX < clip.method_49620() + clip.comp_1196()
                    && mouseY < clip.method_49618() + clip.comp_1197();
            this.field_22762 = inClip && mouseX >= this.x && mouseY >= this.y
                    && mouseX < this.x + this.field_22758 && mouseY < this.y + this.field_22759;
            this.method_48579(context, mouseX, mouseY, delta);
        }
    }

    // renderWidget
    protected abstract void method_48579(class_332 context, int mouseX, int mouseY, float delta);

    // appendClickableNarrations
    protected abstract void method_47399(class_6382 builder);

    // mouseClicked: a left click inside an active, visible widget clicks it.
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (this.field_22763 && this.field_22764 && button == 0 && this.method_25405(mouseX, mouseY)) {
            // The stand-in game has no sound system to hand over.
            this.method_25354(null);
            this.method_25348(mouseX, mouseY);
            return true;
        }
        return false;
    }

    // onClick
    public void method_25348(double mouseX, double mouseY) {
    }

    // mouseReleased
    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (button == 0) {
            this.method_25357(mouseX, mouseY);
            return true;
        }
        return false;
    }

    // onRelease
    public void method_25357(double mouseX, double mouseY) {
    }

    // mouseDragged
    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (button == 0) {
            this.method_25349(mouseX, mouseY, deltaX, deltaY);
            return true;
        }
        return false;
    }

    // onDrag
    protected void method_25349(double mouseX, double mouseY, double deltaX, double deltaY) {
    }

    // isMouseOver
    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return this.field_22763 && this.field_22764 && mouseX >= this.x && mouseY >= this.y
                && mouseX < this.x + this.field_22758 && mouseY < this.y + this.field_22759;
    }

    // playDownSound: the stand-in plays no sounds.
    public void method_25354(class_1144 soundManager) {
    }

    // isHovered
    public boolean method_49606() {
        return this.field_22762;
    }

    // setAlpha
    public void method_25350(float alpha) {
        this.field_22765 = alpha;
    }

    // setMessage
    public void method_25355(class_2561 message) {
        this.message = message;
    }

    // getMessage
    public class_2561 method_25369() {
        return this.message;
    }

    // setWidth
    public void method_25358(int width) {
        this.field_22758 = width;
    }

    // setHeight
    public void method_53533(int height) {
        this.field_22759 = height;
    }

    @Override
    public void method_25365(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean method_25370() {
        return this.focused;
    }

    @Override
    public void method_46421(int x) {
        this.x = x;
    }

    @Override
    public void method_46419(int y) {
        this.y = y;
    }

    @Override
    public int method_46426() {
        return this.x;
    }

    @Override
    public int method_46427() {
        return this.y;
    }

    @Override
    public int method_25368() {
        return this.field_22758;
    }

    @Override
    public int method_25364() {
        return this.field_22759;
    }
}
