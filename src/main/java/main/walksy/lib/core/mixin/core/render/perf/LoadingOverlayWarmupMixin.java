/*
 * While field_17771 is not -1, pushes it forward by the panel warmup's deferred delay before each
 * method_25394 call. After each such call it asks the warmup to run.
 */
package main.walksy.lib.core.mixin.core.render.perf;

import main.walksy.lib.core.WalksyLib;

import net.minecraft.class_332;
import net.minecraft.class_425;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_425.class)
public abstract class LoadingOverlayWarmupMixin {
    @Shadow
    private long field_17771;

    @Inject(method = "method_25394", at = @At("HEAD"))
    private void walksylib$holdForWarmup(class_332 context, int mouseX, int mouseY, float delta, CallbackInfo callback) {
        // -1 is left untouched. Any other value is shifted by the deferred delay, so 5000 with a
        // delay of 200 becomes 5200.
        if (this.field_17771 != -1L) {
            this.field_17771 += WalksyLib.getInstance().getPanelWarmup().takeDeferredDelay();
        }
    }

    @Inject(method = "method_25394", at = @At("RETURN"))
    private void walksylib$requestWarmup(class_332 context, int mouseX, int mouseY, float delta, CallbackInfo callback) {
        // Requested at return, so it follows the target's own drawing for this call.
        if (this.field_17771 != -1L) WalksyLib.getInstance().getPanelWarmup().request();
    }
}
