/*
 * Single-method listener for a packet on the main thread, given its listener and a Cancellable to
 * use.
 */
package main.walksy.lib.api.event.impl;

import main.walksy.lib.api.event.Cancellable;

import net.minecraft.class_2547;
import net.minecraft.class_2596;

@FunctionalInterface
public interface MainThreadPacketEvent {
    void receive(class_2596<?> packet, class_2547 listener, Cancellable cancellable);
}
