/*
 * Reports key input to the library and then to KEY_INPUT listeners, just before method_1466 calls
 * class_9919.method_61939.
 */
package main.walksy.lib.core.mixin.events;

import main.walksy.lib.api.event.WalksyLibEvents;
import main.walksy.lib.core.WalksyLib;

import net.minecraft.class_309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_309.class)
public class KeyboardHandlerMixin {
    @Inject(method = "method_1466", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_9919;method_61939()V"))
    public void onKey(long windowHandle, int key, int scanCode, int action, int modifiers, CallbackInfo callback) {
        // The library's handler sees the key first. The modifiers go only to event listeners.
        WalksyLib.getInstance().onKeyInput(key, action, scanCode);
        WalksyLibEvents.KEY_INPUT.invoker().key(key, action, scanCode, modifiers);
    }
}
