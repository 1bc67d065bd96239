/*
 * Raises join, leave and packet-receive events from class_634. Join fires after method_11120
 * finishes. Leave fires at the head of method_47658, and the library's own cleanup is handed to
 * the client's execute. Packets handled inside method_48294 get the same START and END receive
 * events as PacketHandleMixin, and the start listeners can skip the handling.
 */
package main.walksy.lib.core.mixin.events;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import main.walksy.lib.api.event.Cancellable;
import main.walksy.lib.api.event.WalksyLibEvents;
import main.walksy.lib.core.WalksyLib;

import net.minecraft.class_2547;
import net.minecraft.class_2596;
import net.minecraft.class_2678;
import net.minecraft.class_310;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_634.class)
public class ClientPlayNetworkMixin {
    @Inject(method = "method_11120", at = @At("TAIL"))
    private void walksylib$onJoinedServer(class_2678 packet, CallbackInfo callback) {
        // Listeners are notified before the library's own join handling.
        WalksyLibEvents.CLIENT_JOIN_SERVER.invoker().join(packet);
        WalksyLib.getInstance().onJoinedServer();
    }

    @Inject(method = "method_47658", at = @At("HEAD"))
    private void walksylib$onLeftServer(CallbackInfo callback) {
        WalksyLibEvents.CLIENT_LEFT_SERVER.invoker().leave();
        // onLeftServer is passed to the client's execute rather than called directly. The
        // CLIENT_LEFT_SERVER listeners above have already run inside this call.
        class_310.method_1551().execute(() -> WalksyLib.getInstance().onLeftServer());
    }

    @WrapOperation(method = "method_48294", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_2596;method_11054(Lnet/minecraft/class_2547;)V"))
    private void walksylib$onBundledPacket(
            class_2596<?> packet,
            class_2547 listener,
            Operation<Void> original
    ) {
        // Each packet gets a fresh Cancellable. If any start listener cancels it, neither the
        // wrapped call nor the END event happens.
        Cancellable cancellable = new Cancellable();
        WalksyLibEvents.START_RECEIVE_PACKET_MAIN.invoker().receive(packet, listener, cancellable);
        if (cancellable.isCancelled()) return;

        original.call(packet, listener);
        // The END event gets its own new Cancellable, and nothing reads it afterwards.
        WalksyLibEvents.END_RECEIVE_PACKET_MAIN.invoker().receive(packet, listener, new Cancellable());
    }
}
