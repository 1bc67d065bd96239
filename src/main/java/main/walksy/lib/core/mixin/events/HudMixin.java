/*
 * At the head of class_329's method_1753, opens a GUI frame for the context. It lets RENDER_HUD
 * listeners draw and then renders every HUD space, all through one graphics wrapper.
 */
package main.walksy.lib.core.mixin.events;

import main.walksy.lib.api.event.WalksyLibEvents;
import main.walksy.lib.core.WalksyLib;
import main.walksy.lib.core.render.GuiContext;
import main.walksy.lib.core.render.WLGraphics2D;

import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_329.class)
public abstract class HudMixin {
    @Inject(method = "method_1753", at = @At("HEAD"))
    private void onExtractRenderState(class_332 context, class_9779 tickCounter, CallbackInfo callback) {
        GuiContext.beginFrame(context);
        // The finally block ends the frame even when a listener or HUD space throws, so each
        // beginFrame is paired with an endFrame.
        try {
            WLGraphics2D graphics = GuiContext.graphics(context);
            WalksyLibEvents.RENDER_HUD.invoker().render(graphics, tickCounter);
            WalksyLib.getInstance().getHudSpaces().renderAll(graphics);
        } finally {
            GuiContext.endFrame();
        }
    }
}
