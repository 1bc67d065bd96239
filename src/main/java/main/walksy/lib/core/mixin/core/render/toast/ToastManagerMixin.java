/*
 * Before class_374's method_1996 runs, draws the library's toasts through the GUI graphics wrapper
 * for the same context.
 */
package main.walksy.lib.core.mixin.core.render.toast;

import java.util.BitSet;

import main.walksy.lib.core.render.GuiContext;
import main.walksy.lib.core.toast.ToastRenderer;

import net.minecraft.class_332;
import net.minecraft.class_374;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_374.class)
public abstract class ToastManagerMixin {
    @Shadow
    @Final
    private BitSet field_39931;

    @Inject(method = "method_1996", at = @At("HEAD"))
    private void walksylib$extractToasts(class_332 context, CallbackInfo callback) {
        // The offset is the bit length of field_39931 times 32. A highest set bit at index 2
        // (length 3) gives 96.0, and an empty bit set gives 0.
        ToastRenderer.render(GuiContext.graphics(context), field_39931.length() * 32.0F);
    }
}
