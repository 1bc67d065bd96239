/*
 * Hooks the static method_10759 of class_2535 at its start and at its end, firing
 * START_RECEIVE_PACKET and END_RECEIVE_PACKET with the packet, its listener, a Cancellable and a
 * helper reference. Only the start hook reads its Cancellable: if a listener cancels it, the
 * method returns at once, so neither its body nor the end hook runs.
 */
package main.walksy.lib.core.mixin.events;

import main.walksy.lib.api.event.Cancellable;
import main.walksy.lib.api.event.WalksyLibEvents;

import net.minecraft.class_2535;
import net.minecraft.class_2547;
import net.minecraft.class_2596;
import net.minecraft.class_2600;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_2535.class)
public class ConnectionMixin {
    @Inject(method = "method_10759", at = @At("HEAD"), cancellable = true)
    private static <T extends class_2547> void onStartReceive(class_2596<T> packet, class_2547 listener, CallbackInfo callback) {
        // A new Cancellable per call keeps one packet's cancel from carrying over to the next.
        Cancellable cancellable = new Cancellable();
        WalksyLibEvents.START_RECEIVE_PACKET.invoker().receive(packet, listener, ConnectionMixin::ensureRunningOnSameThread, cancellable);

        if (cancellable.isCancelled()) callback.cancel();
    }

    @Inject(method = "method_10759", at = @At("TAIL"))
    private static <T extends class_2547> void onEndReceive(class_2596<T> packet, class_2547 listener, CallbackInfo callback) {
        WalksyLibEvents.END_RECEIVE_PACKET.invoker().receive(packet, listener, ConnectionMixin::ensureRunningOnSameThread, new Cancellable());
    }

    /**
     * Given to listeners as a method reference, so they can pass a packet and listener to
     * class_2600.method_11074 with a class_310 of their choosing.
     */
    @Unique
    private static <T extends class_2547> void ensureRunningOnSameThread(class_310 client, class_2596<?> packet, class_2547 listener) {
        class_2600.method_11074(packet, listener, client);
    }
}
