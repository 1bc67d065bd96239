/*
 * Raises START and END receive events around each packet handled by class_2600's method_11072.
 * Only listeners whose method_52895 returns class_2598.field_11942 get these events. The start
 * hook sits just before the packet's method_11054 call and may cancel the whole method. The end
 * hook sits just after that call.
 */
package main.walksy.lib.core.mixin.events;

import main.walksy.lib.api.event.Cancellable;
import main.walksy.lib.api.event.WalksyLibEvents;

import net.minecraft.class_2547;
import net.minecraft.class_2596;
import net.minecraft.class_2598;
import net.minecraft.class_2600;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_2600.class)
public class PacketHandleMixin {
    @Inject(
            method = "method_11072",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_2596;method_11054(Lnet/minecraft/class_2547;)V"
            ),
            cancellable = true
    )
    private static void walksylib$onStartHandle(
            class_2547 listener,
            class_2596<?> packet,
            CallbackInfo callback
    ) {
        // Any other listener kind returns before an event is built, so neither START nor END fires
        // for it.
        if (listener.method_52895() != class_2598.field_11942) return;

        Cancellable cancellable = new Cancellable();
        WalksyLibEvents.START_RECEIVE_PACKET_MAIN.invoker().receive(packet, listener, cancellable);
        // Cancelling returns from method_11072 before method_11054 runs, so the packet is not
        // handled and the END hook is never reached.
        if (cancellable.isCancelled()) callback.cancel();
    }

    @Inject(
            method = "method_11072",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_2596;method_11054(Lnet/minecraft/class_2547;)V",
                    shift = At.Shift.AFTER
            )
    )
    private static void walksylib$onEndHandle(
            class_2547 listener,
            class_2596<?> packet,
            CallbackInfo callback
    ) {
        if (listener.method_52895() != class_2598.field_11942) return;

        // Reached only when the start hook did not cancel. A new Cancellable is passed but never
        // read.
        WalksyLibEvents.END_RECEIVE_PACKET_MAIN.invoker().receive(packet, listener, new Cancellable());
    }
}
