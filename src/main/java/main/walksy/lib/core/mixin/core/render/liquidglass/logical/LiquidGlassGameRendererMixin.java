/*
 * Brackets each pass of class_757's method_3192 with frame hooks. GPU and render-system frame
 * starts run at its head. The library's deferred GUI work is resolved and flushed right after the
 * second class_332.method_51452 call inside it.
 */
package main.walksy.lib.core.mixin.core.render.liquidglass.logical;

import main.walksy.lib.core.render.GuiContext;
import main.walksy.lib.core.render.WLRenderSystem;
import main.walksy.lib.core.render.gpu.WLGpu;
import main.walksy.lib.core.render.perf.OffscreenPanelWarmup;

import net.minecraft.class_757;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_757.class)
public abstract class LiquidGlassGameRendererMixin {
    @Inject(method = "method_3192", at = @At("HEAD"))
    private void walksylib$beginGuiFrame(class_9779 renderTickCounter, boolean updateLevel, CallbackInfo callback) {
        // Both frame starts run before any of method_3192's own drawing.
        WLGpu.beginFrame();
        WLRenderSystem.beginFrame();
    }

    @Inject(method = "method_3192", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_332;method_51452()V", ordinal = 1, shift = At.Shift.AFTER))
    private void walksylib$endGuiFrame(class_9779 renderTickCounter, boolean updateLevel, CallbackInfo callback) {
        // Contexts are resolved first, and only then are text, the top glass layer and dev output
        // flushed, in that sequence.
        GuiContext.resolveAll();
        WLRenderSystem.flushText();
        WLRenderSystem.renderGlassTop();
        WLRenderSystem.flushDev();

        // Pending panel warmup runs only after the frame's GUI output has been flushed.
        OffscreenPanelWarmup.runIfPending();
    }

}
