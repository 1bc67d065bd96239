/*
 * Hooks class_310 to signal readiness after method_53465, the start and end of each method_1574
 * tick, and shutdown at the head of close. Where both the library and a public event are called,
 * the library's handler comes first.
 */
package main.walksy.lib.core.mixin.events;

import main.walksy.lib.api.event.WalksyLibEvents;
import main.walksy.lib.core.WalksyLib;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_310.class)
public class MinecraftMixin {
    @Inject(method = "method_53465", at = @At("TAIL"))
    private void walksylib$onClientReady(CallbackInfo callback) {
        WalksyLib.getInstance().onClientReady();
        // CLIENT_READY fires only after onClientReady has returned.
        WalksyLibEvents.CLIENT_READY.invoker().ready(class_310.class.cast(this));
    }

    @Inject(
            method = "method_1574",
            at = @At("HEAD")
    )
    public void onStartTick(CallbackInfo callback) {
        WalksyLibEvents.START_CLIENT_TICK.invoker().tick(class_310.class.cast(this));
    }

    @Inject(
            method = "method_1574",
            at = @At("TAIL")
    )
    public void onEndTick(CallbackInfo callback) {
        class_310 client = class_310.class.cast(this);
        // The same client reference goes to the library callback and to the END event.
        WalksyLib.getInstance().onClientTickEnd(client);
        WalksyLibEvents.END_CLIENT_TICK.invoker().tick(client);
    }

    @Inject(method = "close", at = @At("HEAD"))
    private void walksylib$onClientStopping(CallbackInfo callback) {
        // Runs before any of close's own steps.
        WalksyLib.getInstance().onClientStopping();
    }
}
