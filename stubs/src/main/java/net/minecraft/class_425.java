// Stand-in for Minecraft's class_425 (SplashOverlay): only the members WalksyLib calls.
package net.minecraft;

public class class_425 extends class_4071 {
    // reloadCompleteTime: -1 until the resource reload finishes.
    private long field_17771 = -1L;

    // render: the stand-in has no resources to reload, so the first frame completes the reload.
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (this.field_17771 == -1L) {
            this.field_17771 = class_156.method_658();
        }
    }
}
