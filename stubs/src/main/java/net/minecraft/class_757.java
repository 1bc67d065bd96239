// Stand-in for Minecraft's class_757 (GameRenderer): the GUI part of a frame in vanilla's order (HUD, screen or
// overlay, toasts), with WalksyLib's hooks where its mixins inject. The world is not drawn.
package net.minecraft;

import net.minecraft.client.main.Mixins;

public class class_757 {
    private final class_310 client;

    public class_757(class_310 client) {
        this.client = client;
    }

    // render
    public void method_3192(class_9779 tickCounter, boolean tick) {
        Mixins.renderStart();
        class_332 context = new class_332(this.client, this.client.method_22940().method_23000());
        if (tick && this.client.field_1687 != null) {
            Mixins.renderHud(context, tickCounter);
            this.client.field_1705.method_1753(context, tickCounter);
            context.method_51452();
        }
        int mouseX = (int) this.client.field_1729.scaledX();
        int mouseY = (int) this.client.field_1729.scaledY();
        float delta = tickCounter.method_60637(false);
        if (this.client.method_18506() != null) this.client.method_18506().method_25394(context, mouseX, mouseY, delta);
        else if (this.client.field_1755 != null) this.client.field_1755.method_25394(context, mouseX, mouseY, delta);
        Mixins.renderToasts(this.client.toastManager, context);
        this.client.toastManager.method_1996(context);
        context.method_51452();
        Mixins.guiDrawn();
    }
}
