/*
 * Wraps class_746's method_5773 with start and end player-tick events, passing the player instance
 * itself.
 */
package main.walksy.lib.core.mixin.events;

import main.walksy.lib.api.event.WalksyLibEvents;
import main.walksy.lib.core.WalksyLib;

import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_746.class)
public class LocalPlayerMixin {
    @Inject(method = "method_5773", at = @At("HEAD"))
    public void onStartTick(CallbackInfo callback) {
        // The cast turns the mixin instance into the target type, which at runtime is the player
        // object.
        WalksyLibEvents.START_LOCAL_PLAYER_TICK.invoker().tick(class_746.class.cast(this));
    }

    @Inject(method = "method_5773", at = @At("TAIL"))
    public void onEndTick(CallbackInfo callback) {
        // The library updates before END listeners run, so they see state after this tick's
        // onLocalPlayerTick.
        WalksyLib.getInstance().onLocalPlayerTick();
        WalksyLibEvents.END_LOCAL_PLAYER_TICK.invoker().tick(class_746.class.cast(this));
    }
}
